package net.torlelix;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Avatar catalogue over the unzipped content (AppUtils.getDataDir): hair and head types are the
 * numbers of the "Type&lt;n&gt;" folders under {Man|Woman}[Kids]/Hair and .../Head, each with its
 * thumb.png and thumb_selected.png. Body sizes are slider values 0..1; defaultValue marks a value
 * that is not given.
 */
public class AvatarHelper {

    public static final float defaultValue = -1.0f;

    private static final float DEFAULT_SIZE = 0.5f;

    private static final HashMap<String, ArrayList<Integer>> typeCache = new HashMap<>();

    public static synchronized void clearCache() {
        typeCache.clear();
    }

    private static synchronized ArrayList<Integer> getTypes(Context context, String part, int gender, int age) {
        String key = part + gender + "_" + age;
        ArrayList<Integer> types = typeCache.get(key);
        if (types == null) {
            types = new ArrayList<>();
            String genderDir = (gender == 2 ? "Man" : "Woman") + (age == 1 ? "Kids" : "");
            File[] dirs = new File(new File(AppUtils.getDataDir(context), genderDir), part).listFiles();
            if (dirs != null) {
                for (File dir : dirs) {
                    if (dir.isDirectory() && dir.getName().matches("Type\\d+")) {
                        types.add(Integer.parseInt(dir.getName().substring(4)));
                    }
                }
            }
            Collections.sort(types);
            typeCache.put(key, types);
        }
        return types;
    }

    /** The hair type at index in the catalogue; index itself when there is no such entry. */
    public static int getHairType(Context context, int index, int gender, int age) {
        ArrayList<Integer> types = getTypes(context, "Hair", gender, age);
        return index >= 0 && index < types.size() ? types.get(index) : index;
    }

    public static int getHeadType(Context context, int index, int gender, int age) {
        ArrayList<Integer> types = getTypes(context, "Head", gender, age);
        return index >= 0 && index < types.size() ? types.get(index) : index;
    }

    public static boolean hasHeadType(Context context, int type, int gender, int age) {
        return getTypes(context, "Head", gender, age).contains(type);
    }

    public static boolean isValidHairType(Context context, int type, int gender, int age) {
        return getTypes(context, "Hair", gender, age).contains(type);
    }

    /** Index of a head type in the catalogue, -1 when absent. */
    public static int getHeadIndexByType(Context context, int type, int gender, int age) {
        return getTypes(context, "Head", gender, age).indexOf(type);
    }

    public static int getHairIndexByType(Context context, int type, int gender, int age) {
        return getTypes(context, "Hair", gender, age).indexOf(type);
    }

    /** An item of the setting lists: thumb.png and thumb_selected.png of a Type folder. */
    public static class AvatarItem {
        public String imagePath;
        public String selectedImagePath;
        public String name;
    }

    private static ArrayList<AvatarItem> getItems(Context context, String part, int gender, int age) {
        ArrayList<AvatarItem> items = new ArrayList<>();
        String genderDir = (gender == 2 ? "Man" : "Woman") + (age == 1 ? "Kids" : "");
        File partDir = new File(new File(AppUtils.getDataDir(context), genderDir), part);
        for (int type : getTypes(context, part, gender, age)) {
            File dir = new File(partDir, "Type" + type);
            AvatarItem item = new AvatarItem();
            item.imagePath = new File(dir, "thumb.png").getAbsolutePath();
            item.selectedImagePath = new File(dir, "thumb_selected.png").getAbsolutePath();
            item.name = dir.getName();
            items.add(item);
        }
        return items;
    }

    /** The head (face) types of a gender and age, labelled, with their selected images. */
    public static ArrayList<AvatarItem> getSelectableItems(Context context, int gender, int age) {
        return getItems(context, "Head", gender, age);
    }

    /** The hair types of a gender and age as images. */
    public static ArrayList<AvatarItem> getImageItems(Context context, int gender, int age) {
        return getItems(context, "Hair", gender, age);
    }

    /**
     * Body sizes at their defaults, then the given values: simpleHeight sets tall, the detailed
     * waist (or else the simple waist) sets waist, detailedParts fills the fields in profile order.
     */
    public static BodySizeData createBodySizeData(Context context, int gender, int age, float simpleHeight,
                                                  float simpleWaist, float[] detailedParts, float detailedWaist) {
        float[] v = new float[14];
        for (int i = 0; i < v.length; i++) {
            v[i] = DEFAULT_SIZE;
        }
        if (detailedParts != null) {
            for (int i = 0; i < detailedParts.length && i < v.length; i++) {
                v[i] = detailedParts[i];
            }
        }
        if (simpleHeight != defaultValue) {
            v[0] = simpleHeight;
        }
        if (detailedWaist != defaultValue) {
            v[6] = detailedWaist;
        } else if (simpleWaist != defaultValue) {
            v[6] = simpleWaist;
        }
        BodySizeData data = new BodySizeData();
        data.tall = v[0]; data.upper = v[1]; data.lower = v[2]; data.shoulder = v[3];
        data.bust = v[4]; data.cup = v[5]; data.waist = v[6]; data.hip = v[7];
        data.armLength = v[8]; data.armThick = v[9]; data.thighLength = v[10];
        data.thighThick = v[11]; data.calfLength = v[12]; data.headHeight = v[13];
        data.bodySize0 = data.bodySize1 = data.bodySize2 = data.bodySize3 = data.bodySize4 = DEFAULT_SIZE;
        data.bodySize5 = data.bodySize6 = data.bodySize7 = data.bodySize8 = data.bodySize9 = DEFAULT_SIZE;
        data.bodySize10 = data.bodySize11 = data.bodySize12 = data.bodySize14 = DEFAULT_SIZE;
        return data;
    }

    public static double getMinValue(Context context, int gender, int age, int key) {
        return 0.0;
    }

    public static double getMaxValue(Context context, int gender, int age, int key) {
        return 1.0;
    }

    public static double getBodySizeValue(Context context, int gender, int age, int key) {
        return DEFAULT_SIZE;
    }

    /** A slider value as shown to the user (percent of the range). */
    public static float convertToDisplayValue(Context context, float value, int key, int gender, int age) {
        return value * 100.0f;
    }
}
