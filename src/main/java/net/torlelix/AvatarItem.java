package net.torlelix;

/**
 * One avatar row of AvatarManager. type names the avatar folder ("default" or a time stamp,
 * AppUtils.getAvatarDir).
 */
public class AvatarItem {
    public int id = -1;
    public int gender;
    public int age;
    public String type;
    public int hairType;
    public int headType;
    public boolean useCustomFace;
    /** Automatic skin colour value (the calibration view's auto value). */
    public float skinTone;
    public int hueRgbColor = -1;
    public BodySizeData bodySize;
    public boolean selected;
    public float progress;
    public int remoteId = -1;
    public String thumbnailPath;
    /** Body width and height for the fitting view (AvatarHelper.getBodyWidth/getBodyHeight); 0 is the default. */
    public int width, height;
    /** The avatar setting screen offers a reset. */
    public boolean resettable = true;
    /** The custom face in use, -1 for none. */
    public int faceId = -1;
}
