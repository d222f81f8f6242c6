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
}
