/*
 * Maps RGB channel floats to a hue fraction and back through Android's HSV helpers, scaling
 * degrees by 360.
 */
package net.torlelix.movie;

import android.graphics.Color;

/** Hue (0..1) to and from RGB channel values (0..255). */
public class ColorConverter {

    public static float rgbToHue(float[] rgb) {
        float[] hsv = new float[3];
        Color.RGBToHSV((int) rgb[0], (int) rgb[1], (int) rgb[2], hsv);
        return hsv[0] / 360.0f;
    }

    public static float[] hueToRgb(float hue) {
        // Full saturation and value, so only hue survives a round trip.
        int color = Color.HSVToColor(new float[] { hue * 360.0f, 1.0f, 1.0f });
        return new float[] { Color.red(color), Color.green(color), Color.blue(color) };
    }
}
