package net.torlelix.customface;

/**
 * Settings of the custom-face fit. Landmarks (image pixels) are compared with projected vertices
 * (viewport pixels), so imageSize and viewportSize are equal. meshType and meshStage pick the fit
 * stage used for the output (0 pose, 1 blend, 2 cluster shape). The feature centres are in model
 * units (cm) of the head meshes, whose face the model camera looks at from its own height (155
 * for adults, 93.5 for kids). The groups give, for each of the 21 landmarks, its vertex in the
 * base mesh: the face content lists the 21 landmark vertices first, in landmark order.
 */
public class FaceConstants {

    public static final int[] imageSize = {512, 512};
    public static final int[] viewportSize = {512, 512};

    public static int meshType = 2;
    public static int meshStage = 2;

    public static float morphWeight = 0.6f;
    public static float depthOffset = 0;

    public static final float[] KID_LEFT_EYE_CENTER = {2.8f, 95.5f, 8.0f};
    public static final float[] KID_RIGHT_EYE_CENTER = {-2.8f, 95.5f, 8.0f};
    public static final float[] KID_MOUTH_CENTER = {0.0f, 90.0f, 8.5f};
    public static final float[] KID_NOSE_CENTER = {0.0f, 93.0f, 9.5f};

    public static final float[] MALE_LEFT_EYE_CENTER = {3.3f, 158.0f, 10.0f};
    public static final float[] MALE_RIGHT_EYE_CENTER = {-3.3f, 158.0f, 10.0f};
    public static final float[] MALE_MOUTH_CENTER = {0.0f, 151.0f, 10.5f};
    public static final float[] MALE_NOSE_CENTER = {0.0f, 154.5f, 12.0f};

    public static final float[] FEMALE_LEFT_EYE_CENTER = {3.1f, 157.0f, 9.5f};
    public static final float[] FEMALE_RIGHT_EYE_CENTER = {-3.1f, 157.0f, 9.5f};
    public static final float[] FEMALE_MOUTH_CENTER = {0.0f, 150.5f, 10.0f};
    public static final float[] FEMALE_NOSE_CENTER = {0.0f, 154.0f, 11.5f};

    public static final int[] KID_GROUPS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    public static final int[] MALE_GROUPS = KID_GROUPS;
    public static final int[] FEMALE_GROUPS = KID_GROUPS;
}
