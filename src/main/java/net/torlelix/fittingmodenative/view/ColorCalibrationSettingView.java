/*
 * Shows two color calibration seek bars, a plain auto bar and a hue bar painted with colors from
 * ColorConverter, plus cancel and confirm buttons. Moves made by the user are turned into a
 * fraction of the bar's maximum and sent to the listener, tagged 10 for auto or 11 for hue, both
 * while dragging and when the drag ends. The hue bar snaps to its middle when the thumb comes near
 * it. getHueColor and getAutoValue read the positions back, setSeekBarProgress sets them from a
 * fraction, and release drops views, drawable and listener.
 */
package net.torlelix.fittingmodenative.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import net.torlelix.cache.NetworkUtil;
import net.torlelix.movie.ColorConverter;
import net.torlelix.resource.R;

public class ColorCalibrationSettingView extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {


    private final String tag = "ColorCalibrationSettingView";
    private final int maxProgress = 100;
    /**
     * Snap range for the hue bar, as a share of half the bar's width.
     */
    private final float stepSize = 0.1f;


    /**
     * Computed once, when the class is first loaded, from the hue ColorConverter gives for pure
     * white.
     */
    public final static float whiteHue = ColorConverter.rgbToHue(new float[] {255.0f, 255.0f, 255.0f});
    /**
     * Button ids sent to the listener: 0 for cancel, 1 for confirm.
     */
    private final int negativeType = 0;
    private final int positiveType = 1;
    private final int neutralType = 2;


    /**
     * type is 10 for the auto bar or 11 for the hue bar, and value is progress divided by the
     * bar's maximum.
     */
    public interface ColorCalibrationListener {
        void OnClickColorCalibrationSettingButton(int buttonId);
        void OnColorCalibrationProgressChanged(int type, float value);
        void OnColorCalibrationStopTracking(int type, float value);
    }

    private GradientDrawable hueGradient;
    private Button positiveButton;
    private Button negativeButton;
    private SeekBar autoSeekBar;
    private SeekBar hueSeekBar;

    private ColorCalibrationListener listener;

    public ColorCalibrationSettingView(Context context) {
        super(context);
        Log.d(tag, "ColorCalibrationSettingView()+");

        initialize(context);
    }

    private void initialize(Context context) {
        Log.d(tag, "Initialize()+");

        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.layout_color_calibration_setting_view, this);
        autoSeekBar = rootView.findViewById(R.id.color_calibration_setting_auto_seekbar);
        autoSeekBar.setOnSeekBarChangeListener(this);

        List<Integer> colors = new ArrayList<>();
        // Takes 101 samples at hues 0.00, 0.01 and so on up to 1.00; each channel is truncated to
        // an int before Color.argb packs it with full alpha.
        for (int i = 0; i <= 100; i++) {
            float v = (float) i / 100.0f;

            float[] newPixels = ColorConverter.hueToRgb(v);
            colors.add(Color.argb(0xFF, (int)newPixels[0], (int)newPixels[1], (int)newPixels[2]));
        }

        // GradientDrawable takes an int array, so the boxed list is copied into one.
        int i = 0;
        int[] hueColors = new int[colors.size()];

        for (Integer color : colors) {
            hueColors[i] = color;
            i++;
        }

        hueSeekBar = rootView.findViewById(R.id.color_calibration_setting_hue_seekbar);
        hueGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, hueColors);
        hueGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // Replacing the progress drawable makes the whole track show the hue gradient instead of
        // the default fill.
        hueSeekBar.setProgressDrawable(hueGradient);
        hueSeekBar.setOnSeekBarChangeListener(this);

        negativeButton = rootView.findViewById(R.id.button_negative);
        negativeButton.setText(getResources().getString(R.string.cancel));
        negativeButton.setOnClickListener(this);

        positiveButton = rootView.findViewById(R.id.button_positive);
        positiveButton.setText(getResources().getString(R.string.confirm));
        positiveButton.setOnClickListener(this);
    }

    /**
     * After this, getHueColor and getAutoValue fall back to a value of 0, and setSeekBarProgress
     * only logs an error.
     */
    public void release() {
        Log.d(tag, "Finalize()+");
        if (autoSeekBar != null) {
            autoSeekBar.setOnSeekBarChangeListener(null);
            autoSeekBar = null;
        }

        if (hueSeekBar != null) {
            hueSeekBar.setProgressDrawable(null);
            hueSeekBar.setOnSeekBarChangeListener(null);
            hueSeekBar = null;
        }

        if (hueGradient != null) {
            hueGradient.clearColorFilter();
            hueGradient = null;
        }

        if (positiveButton != null) {
            positiveButton.setOnClickListener(null);
            positiveButton = null;
        }

        if (negativeButton != null) {
            negativeButton.setOnClickListener(null);
             negativeButton = null;
        }

        listener = null;
    }

    /**
     * Progress 50 on a bar with maximum 100 gives hue 0.5; zero progress or a released bar gives
     * hue 0. The channels are truncated to ints before NetworkUtil packs them.
     */
    public int getHueColor() {

        float seekBarValue = 0.0f;
        if (hueSeekBar != null) {
            int currentProgress = hueSeekBar.getProgress();
           if (currentProgress > 0)
               seekBarValue = (float) currentProgress / hueSeekBar.getMax();
        }
        float[] newPixels = ColorConverter.hueToRgb(seekBarValue);

        int r = (int)newPixels[0];
        int g = (int)newPixels[1];
        int b = (int)newPixels[2];

        Log.d(tag, "[JE] GetCurrentHueRGBColor, seekBarValue: " + seekBarValue + ", r: " + r + ", g: " + g + ", b: " + b);
        return NetworkUtil.rgbToColor(r, g, b);
    }

    /**
     * Progress 25 on a bar with maximum 100 returns 0.25.
     */
    public float getAutoValue() {
        float seekBarValue = 0.0f;
        if (autoSeekBar != null) {
            int currentProgress = autoSeekBar.getProgress();
            if (currentProgress > 0)
                seekBarValue = (float)currentProgress / autoSeekBar.getMax();
        }
        Log.d(tag, "[JE] GetCurrentAutoValue, seekBarValue: " + seekBarValue);
        return seekBarValue;
    }

    // Seek bar types: 10 is the auto seek bar, 11 is the hue seek bar
    public void setSeekBarProgress(int seekBarType, float currentValue) {
        Log.d(tag, "SetColorCalibrationSeekBarProgress()+, seekBarType: " + seekBarType + ", currentValue: " + currentValue);

        // The product is truncated: maximum 100 and value 0.337 give progress 33. A change made
        // this way reaches onProgressChanged with fromUser false, so the listener is not called.
        if (seekBarType == 10 && autoSeekBar != null) {
            autoSeekBar.setProgress((int)((float)autoSeekBar.getMax() * currentValue));
        } else if (seekBarType == 11 && hueSeekBar != null) {
            hueSeekBar.setProgress((int)((float)hueSeekBar.getMax() * currentValue));
        } else  {
            Log.e(tag, "wrong seekbarType");
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only user drags are reported, which also skips the call caused by the snap below.
        if (seekBar != null && fromUser) {
            int method = 10;
            int max = seekBar.getMax();
            int seekBarId = seekBar.getId();

            if (seekBarId == R.id.color_calibration_setting_auto_seekbar) {
                // do nothing :)

            } else if (seekBarId == R.id.color_calibration_setting_hue_seekbar) {
                method = 11;

                // snap to the center when the thumb is close enough to it
                float width = seekBar.getWidth();
                // Width 600, maximum 100 and progress 45 give 270 pixels; half the width is 300,
                // the difference is 30 and the threshold is 30, so the bar snaps to 50.
                float currentProgressInPixels = ((width / seekBar.getMax()) * progress);
                float halfWidth = width / 2.0f;
                float differenceBetweenWidth = Math.abs(halfWidth - currentProgressInPixels);
                float thresholdDifferenceBetweenWidth = halfWidth * stepSize;
                if (differenceBetweenWidth <= thresholdDifferenceBetweenWidth) {
                    // Integer division: a maximum of 101 snaps to 50.
                    seekBar.setProgress(max / 2);
                    Log.i(tag, "set progress to center");
                }
            } else {
                Log.e(tag, "wrong seekbarType");
                return;
            }

            if (listener != null) {
                float progressValue = 0.0f;
                // Reads the bar again instead of using the progress argument, so a snapped value
                // is reported rather than the raw drag position.
                float currentProgress = seekBar.getProgress();
                if (currentProgress > 0)
                    progressValue = currentProgress / max;

                listener.OnColorCalibrationProgressChanged(method, progressValue);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d(tag, "onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d(tag, "onStopTrackingTouch");

        if (seekBar != null) {
            int method = 10;
            int seekBarId = seekBar.getId();

            if (seekBarId == R.id.color_calibration_setting_auto_seekbar) {
                // do nothing :)
            } else if (seekBarId == R.id.color_calibration_setting_hue_seekbar) {
                method = 11;
            } else {
                Log.e(tag, "wrong seekbarType");
                return;
            }

            if (listener != null) {
                float progressValue = 0.0f;
                float currentProgress = seekBar.getProgress();
                if (currentProgress > 0)
                    progressValue = currentProgress / seekBar.getMax();

                listener.OnColorCalibrationStopTracking(method, progressValue);
            }
        }
    }

    /**
     * Only the two buttons are handled; any other view is logged and ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int index = -1;
            int id = v.getId();

            if (id == R.id.button_negative)
                index = negativeType;
            else if (id == R.id.button_positive)
                index = positiveType;
            else {
                Log.e(tag, "wrong click");
                return;
            }

            if (listener != null)
                listener.OnClickColorCalibrationSettingButton(index);
        }
    }

    public void setListener(ColorCalibrationListener colorCalibrationListener) {
        listener = colorCalibrationListener;
    }
}
