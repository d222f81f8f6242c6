package net.torlelix;

/**
 * Body measurements of an avatar as slider values (0..1). The profile files use the named fields;
 * the body-size setting view keys the same kind of values by menu key (bodySize0..bodySize14).
 */
public class BodySizeData {
    public float tall, upper, lower, shoulder, bust, cup, waist, hip;
    public float armLength, armThick, thighLength, thighThick, calfLength, headHeight;

    public float bodySize0, bodySize1, bodySize2, bodySize3, bodySize4, bodySize5, bodySize6;
    public float bodySize7, bodySize8, bodySize9, bodySize10, bodySize11, bodySize12, bodySize14;
    public float fixedSize;

    public BodySizeData() {
    }
}
