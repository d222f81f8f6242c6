package net.torlelix.loader;

/**
 * The tracked face pose that AvatarCamera follows in REAL (mirror) mode. This host has no face
 * tracker, so the state stays 0 (not tracking) and no face position is known; AvatarCamera then
 * keeps its own view.
 */
public class FaceTracker {

    public float[] offset3D = {0.0f, 0.0f, 0.0f};

    private int trackingState = 0;
    private float[] translation = new float[3];
    private float[] rotation = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    private float[] projection = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    private float[] facePosition = null;

    FaceTracker() {
    }

    /**
     * 1 while a face is tracked.
     */
    public int getTrackingState() {
        return trackingState;
    }

    /**
     * Metres, camera space.
     */
    public float[] getTranslation() {
        return translation;
    }

    /**
     * Row-major 3x3.
     */
    public float[] getRotation() {
        return rotation;
    }

    /**
     * Row-major 4x4, for a 608x1080 camera image.
     */
    public float[] getProjection() {
        return projection;
    }

    /**
     * Null while no face was found.
     */
    public float[] getFacePosition() {
        return facePosition;
    }
}
