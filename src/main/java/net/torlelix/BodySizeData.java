package net.torlelix;

/**
 * Body measurements of an avatar, keyed by the body-size setting view's menu keys
 * (bodySize0..bodySize14; the fitting view's body-size key k is bodySize&lt;k&gt;). The profile
 * files' keys that mean the same measure read and write these fields (FittingProfile); thighLength
 * and calfLength are the profile's measures that no menu key sets.
 */
public class BodySizeData {
    public float thighLength, calfLength;

    public float bodySize0, bodySize1, bodySize2, bodySize3, bodySize4, bodySize5, bodySize6;
    public float bodySize7, bodySize8, bodySize9, bodySize10, bodySize11, bodySize12, bodySize14;
    public float fixedSize;

    public BodySizeData() {
    }

    /** The menu keys' values by key (0..14; key 13 has none and reads 0). */
    public float[] getValues() {
        return new float[] {bodySize0, bodySize1, bodySize2, bodySize3, bodySize4, bodySize5, bodySize6, bodySize7,
            bodySize8, bodySize9, bodySize10, bodySize11, bodySize12, 0, bodySize14};
    }

    public void setValues(float[] v) {
        bodySize0 = v[0]; bodySize1 = v[1]; bodySize2 = v[2]; bodySize3 = v[3]; bodySize4 = v[4]; bodySize5 = v[5];
        bodySize6 = v[6]; bodySize7 = v[7]; bodySize8 = v[8]; bodySize9 = v[9]; bodySize10 = v[10]; bodySize11 = v[11];
        bodySize12 = v[12]; bodySize14 = v[14];
    }
}
