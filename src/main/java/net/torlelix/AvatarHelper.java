package net.torlelix;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Avatar catalogue over the unzipped content (AppUtils.getDataDir): hair and head types are the
 * numbers of the "Type&lt;n&gt;" folders under {Man|Woman}[Kids]/Hair and .../Head, each with its
 * thumb.png and thumb_selected.png. Body sizes are slider values in each menu key's range
 * (getMinValue..getMaxValue); defaultValue marks a value that is not given.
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
     * Body sizes at their defaults, then the given slider values (0..1 of each key's range):
     * simpleHeight sets the height (key 0), the detailed waist (or else the simple waist) the waist
     * (key 6), detailedParts the keys in order.
     */
    public static BodySizeData createBodySizeData(Context context, int gender, int age, float simpleHeight,
                                                  float simpleWaist, float[] detailedParts, float detailedWaist) {
        float[] v = new float[15];
        for (int k = 0; k < v.length; k++) {
            float slider = DEFAULT_SIZE;
            if (detailedParts != null && k < detailedParts.length) {
                slider = detailedParts[k];
            }
            if (k == 0 && simpleHeight != defaultValue) {
                slider = simpleHeight;
            }
            if (k == 6 && detailedWaist != defaultValue) {
                slider = detailedWaist;
            } else if (k == 6 && simpleWaist != defaultValue) {
                slider = simpleWaist;
            }
            double min = getMinValue(context, gender, age, k);
            v[k] = (float) (min + slider * (getMaxValue(context, gender, age, k) - min));
        }
        BodySizeData data = new BodySizeData();
        data.setValues(v);
        data.thighLength = data.calfLength = DEFAULT_SIZE;
        return data;
    }

    /**
     * Slider range of a body-size menu key: the height in cm, the easy menu's chest and waist in
     * size steps (0 XXS to 6 XXL), the others 0..1.
     */
    public static double getMinValue(Context context, int gender, int age, int key) {
        return key == 0 ? 140.0 : 0.0;
    }

    public static double getMaxValue(Context context, int gender, int age, int key) {
        return key == 0 ? 200.0 : (key == 5 || key == 6) ? 6.0 : 1.0;
    }

    /** A key's default: the middle of its range. */
    public static double getBodySizeValue(Context context, int gender, int age, int key) {
        return (getMinValue(context, gender, age, key) + getMaxValue(context, gender, age, key)) / 2.0;
    }

    /** A slider value as shown to the user in cm: the height as it is, the others as percent of the range. */
    public static float convertToDisplayValue(Context context, float value, int key, int gender, int age) {
        return key == 0 ? value : (float) ((value - getMinValue(context, gender, age, key))
                / (getMaxValue(context, gender, age, key) - getMinValue(context, gender, age, key)) * 100.0);
    }

    /** Body-size threshold the fitting activity reports when it has no fitting view. */
    public static final double DEFAULT_THRESHOLD = 0.0;

    /** The body width handed to the fitting view: the avatar's own, or 1 when it has none. */
    public static int getBodyWidth(Context context, int width, int gender, int age) {
        return width > 0 ? width : 1;
    }

    public static int getBodyHeight(Context context, int height, int gender, int age) {
        return height > 0 ? height : 1;
    }

    /** A head mesh the custom face is fitted to; type is the n of Mesh_Type_n_Custom (ClothFileUtil). */
    public static class MeshInfo {
        public int type;
    }

    /** Number of head meshes a custom face has (Mesh_Type_1..3_Custom). */
    public static int getTypeCount(Context context, int gender, int age) {
        return 3;
    }

    public static MeshInfo getMeshInfo(Context context, int index, int gender, int age) {
        MeshInfo info = new MeshInfo();
        info.type = index + 1;
        return info;
    }
}
