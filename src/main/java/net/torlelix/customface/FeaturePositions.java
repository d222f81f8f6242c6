package net.torlelix.customface;

import android.graphics.Bitmap;

/**
 * The 21 face landmarks (x, y pairs in pixels of the cropped face photo) found for the photo the
 * custom face is made from, and that photo. The landmarks are shared: CustomFaceMesh reads the
 * latest ones.
 */
public class FeaturePositions {

    private static float[] featurePositions = null;

    private final Bitmap cropBitmap;

    /**
     * landmarks holds 42 values, x then y of each landmark.
     */
    public FeaturePositions(Bitmap cropBitmap, int[] landmarks) {
        this.cropBitmap = cropBitmap;
        float[] positions = null;
        if (landmarks != null && landmarks.length >= 42) {
            positions = new float[42];
            for (int i = 0; i < 42; i++) positions[i] = landmarks[i];
        }
        featurePositions = positions;
    }

    /**
     * Null until landmarks were given.
     */
    public static float[] getFeaturePositions() {
        return featurePositions;
    }

    public Bitmap getCropBitmap() {
        return cropBitmap;
    }
}
