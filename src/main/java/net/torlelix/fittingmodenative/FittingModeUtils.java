/*
 * Holds static helpers for the fitting mode: rotating a bitmap and saving it as a JPEG, checking
 * free storage and the network, flags kept in the "preference_fitting_mode" shared preferences,
 * and migrating avatar data. Migration runs in stages. convertFromUnity reads a JSON
 * "character_info" array and writes a version 1 FittingProfile file into the character data
 * directory for each entry. importCharacterFiles then turns each version 1 CharacterData file in
 * that directory into an update of an existing avatar and rewrites the file as version 2.
 * createMissingAvatars adds a default avatar wherever a gender and age have none.
 */
package net.torlelix.fittingmodenative;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import net.torlelix.AppUtils;
import net.torlelix.AvatarHelper;
import net.torlelix.AvatarItem;
import net.torlelix.BodySizeData;
import net.torlelix.cache.AvatarManager;
import net.torlelix.fitting.data.ClothFileUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FittingModeUtils {
    private static final String logTag = FittingModeUtils.class.getSimpleName();

    /**
     * Plain mutable holder whose public fields are read and written directly through the single
     * static instance below; in this class only folderPath, fileName and version are assigned, by
     * setSettingsValues.
     */
    public static class SettingsState {
        public boolean enabled = true;
        /** AvatarFaceSettingActivity: confirm given points (true) or detect them from a photo (false). */
        public boolean useConfirmFlow = false;
        /** Detect the face points without the face setting screen. */
        public boolean asyncFaceDetection = false;
        public boolean useBackgroundImages = false;
        public boolean customFaceEnabled = true;
        public String folderPath = null;
        public String fileName = null;
        public int version = 0;
        public boolean loaded = false;
        public boolean useDefault = true;
        // 통계(로그) 서버 주소와 세션 ID: FittingActivity.SetStatisticsServerInfo, RemoteLogger
        public String serverUrl = null;
        public String sessionId = null;
    }

    /**
     * One shared, unsynchronized instance; every holder of this reference sees the values that
     * setSettingsValues writes into it.
     */
    public static SettingsState settings = new SettingsState();

    /**
     * TypedValue multiplies dp by the display density of the context's resources, so 16 dp at
     * density 2.0 gives 32.0 px.
     */
    public static float dpToPx(final Context context, final float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
                .getDisplayMetrics());
    }

    /**
     * Rotates around the bitmap's centre with filtering and returns the result. A null input or 0
     * degrees returns the argument as is. After a successful rotation the input is recycled, so
     * callers must use only the returned bitmap. For 90 or 270 degrees the output has width and
     * height swapped, because createBitmap sizes it to the rotated bounds.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees)
    {
        if (degrees == 0) {
            Log.e(logTag, "degrees is 0, return the original bitmap");
            return bitmap;
        }
        if (bitmap == null) {
            Log.e(logTag, "bitmap is null");
            return bitmap;
        }
        Matrix m = new Matrix();
        m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

        Bitmap rotated;
        try {
            rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            // createBitmap can return the source object itself; recycling it then would destroy
            // the very bitmap being returned.
            if (bitmap == rotated) {
                return bitmap;
            }

            bitmap.recycle();
        } catch (OutOfMemoryError e) {
            // The source has not been recycled at this point, so handing it back leaves the caller
            // with a usable, unrotated image.
            rotated = bitmap;
            Log.e(logTag, "[ERROR] :: GetRotatedBitmap(), Out of memory to rotate, return the original bitmap");
        }

        return rotated;
    }

    /**
     * Writes the bitmap as a quality 100 JPEG to fileDirectoryPath/fileName, creating missing
     * directories, and returns the File. A null bitmap returns null. The bitmap is recycled in the
     * finally block whether or not the write succeeds, so the caller gives up the bitmap by
     * calling this.
     */
    public static File saveBitmap(Bitmap bitmap, String fileDirectoryPath, String fileName) {
        Log.d(logTag, "SaveBitmapFile()+, fileDirectoryPath: " + fileDirectoryPath + ", fileName: " + fileName);

        if (bitmap == null)
            return null;

        File file = null;
        FileOutputStream fos = null;

        try {
            File dirs = new File(fileDirectoryPath);
            if (!dirs.exists())
                dirs.mkdirs();

            file = new File(dirs.getAbsolutePath(), fileName);

            fos = new FileOutputStream(file);

            fos.flush();

            // compress reports failure by returning false rather than throwing; converting that to
            // an IOException sends it into the catch below, which deletes the partly written file
            // and returns null.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos))
                throw new IOException("Failed to compress bitmap.");
        } catch (FileNotFoundException fnfe) {
            Log.e(logTag, "[ERROR] :: FileNotFoundException for saving bitmap.");
            fnfe.printStackTrace();
            if (file.exists()) {
                file.delete();
                file = null;
            }
        } catch (Exception e) {
            Log.e(logTag, "[ERROR] :: IOException for saving bitmap.");
            e.printStackTrace();
            if (file.exists()) {
                file.delete();
                file = null;
            }
        } finally {
            try {
                if (fos != null)
                    fos.close();

                // Reached on every path after the null check, so the bitmap is no longer usable
                // once this method returns.
                if (bitmap != null)
                    bitmap.recycle();
            } catch (IOException e) {
                Log.e(logTag, "[ERROR] :: failed to close FileOutputStream for saving bitmap.");
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Returns the bytes available to the app on the filesystem holding path, as available blocks
     * times block size; a null or nonexistent path gives 0. For example, 1000 free blocks of 4096
     * bytes give 4,096,000.
     */
    @SuppressLint("NewApi")
    private static long getAvailableBytesAt(String path) {
        long availableSpace = 0;
        if (path != null) {
            File dir = new File(path);
            if (dir.exists()) {
                StatFs stat = new StatFs(path);
                long blockSize = 0;
                long availableBlocks = 0;

                // API 18 added the long getters; older devices use the int ones, whose results are
                // widened to long when stored, so the multiplication below is done in long and
                // 4096-byte blocks cannot overflow it.
                if (Build.VERSION.SDK_INT >= 18) {
                    blockSize = stat.getBlockSizeLong();
                    availableBlocks = stat.getAvailableBlocksLong();
                } else {
                    blockSize = stat.getBlockSize();
                    availableBlocks = stat.getAvailableBlocks();
                }

                availableSpace = availableBlocks * blockSize;
            }
        }

        return availableSpace;
    }

    /**
     * Climbs to the nearest existing ancestor, so a path that has not been created yet reports the
     * free space of the volume it will land on. If no ancestor exists the result is 0, and the
     * recursion depth equals the number of missing levels.
     */
    public static long getAvailableBytes(File file) {
        long availableBytes = 0;
        if (file != null) {
            if (file.exists())
                availableBytes = getAvailableBytesAt(file.getAbsolutePath());
            else if (file.getParentFile() != null)
                availableBytes = getAvailableBytes(file.getParentFile());
        }

        return availableBytes;
    }

    /**
     * True only when there is an active network that is connected or connecting; no active network
     * gives false. getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Only stores the three values on the shared settings object; enabled, loaded and the other
     * fields are left as they are.
     */
    public static void setSettingsValues(String settingsFolderPath, String settingsFileName, int pluginDataVersion) {
        settings.folderPath = settingsFolderPath;
        settings.fileName = settingsFileName;
        settings.version = pluginDataVersion;
    }

    /**
     * An absent key reads as true, so conversion keeps being requested until
     * setAvatarConvertPending(false) is written; a null context gives false.
     */
    static boolean needsAvatarConvert(Context context) {
        boolean needs = false;
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("preference_fitting_mode", Context.MODE_PRIVATE);
            needs = pref.getBoolean("convert_avatar_value", true);
        }
        return needs;
    }

    /**
     * commit writes synchronously on the calling thread, and its success result is ignored; a null
     * context does nothing.
     */
    static void setAvatarConvertPending(Context context, boolean pending) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("preference_fitting_mode", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("convert_avatar_value", pending);
            edit.commit();
        }
    }

    /**
     * An absent key reads as false; a null context also gives false.
     */
    public static boolean isDetailedBodySizeMenu(Context context) {
        boolean isDetailed = false;
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("preference_fitting_mode", Context.MODE_PRIVATE);
            isDetailed = pref.getBoolean("BOOL_IsDetailedBodySizeSettingMenu", false);
        }
        return isDetailed;
    }

    /**
     * Same synchronous commit pattern as setAvatarConvertPending; a null context is a no-op.
     */
    public static void setDetailedBodySizeMenu(Context context, boolean isDetailed) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("preference_fitting_mode", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("BOOL_IsDetailedBodySizeSettingMenu", isDetailed);
            edit.commit();
        }
    }

    /**
     * Runs only while needsAvatarConvert is true. Each "character_info" entry becomes a saved
     * profile, and the pending flag is cleared only after every entry succeeds. A null object, a
     * missing key or a JSONException leaves the flag set, so a later call repeats the whole
     * conversion and saves earlier entries again.
     */
    public static void convertFromUnity(Context context, JSONObject jsonObj) {
        if (context != null) {
            if (needsAvatarConvert(context)) {
                Log.i(logTag, "Start convert from unity.");
                if (jsonObj != null) {
                    if (jsonObj.has("character_info")) {
                        try {
                            JSONArray charAry = jsonObj.getJSONArray("character_info");
                            int length = charAry.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject charObj = charAry.getJSONObject(i);
                                // Each entry needs integer gender, age and real_id; getInt throws
                                // JSONException otherwise, which stops the remaining entries and
                                // skips clearing the flag.
                                saveCharacterData(context, charObj.getInt("gender"), charObj.getInt("age"), charObj.getInt("real_id"));
                            }
                            setAvatarConvertPending(context, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e(logTag, "[WARNING] :: Invalid param - json object key.");
                    }
                } else {
                    Log.e(logTag, "[ERROR] :: Invalid param - json object.");
                }
            } else {
                Log.i(logTag, "Already complete convert from unity.");
            }
        } else {
            Log.e(logTag, "[ERROR] :: Invalid param - context.");
        }
    }

    /**
     * Reads old slider and default-face values from a separate preferences file, builds body size
     * data from them and saves a version 1 profile named for the gender and age. Any field without
     * usable old data keeps AvatarHelper.defaultValue.
     */
    private static void saveCharacterData(Context context, int gender, int age, int realId) {
        SharedPreferences pref = context.getSharedPreferences("net.torlelix.fitnshop.v2.playerprefs", Context.MODE_PRIVATE);

        float simpleHeight = AvatarHelper.defaultValue;
        float simpleWaist = AvatarHelper.defaultValue;
        float[] detailedParts = null;
        float detailedWaist = AvatarHelper.defaultValue;

        int defaultFace = findDefaultFaceId(context, pref, gender, age, realId);
        String prefKeySimplySlider = null;
        String prefKeyDetailSlider = null;
        String prefKeyDetailedParts = null;
        // Gender 2 selects the Man keys; every other value selects the Woman keys.
        if (gender == 2) {
            prefKeySimplySlider = "ManSimplySlider";
            prefKeyDetailSlider = "ManDetailSlider";
            prefKeyDetailedParts = "ManBodySize";
        } else {
            prefKeySimplySlider = "WomanSimplySlider";
            prefKeyDetailSlider = "WomanDetailSlider";
            prefKeyDetailedParts = "WomanBodySize";
        }

        // Nothing to migrate: no slider or body-size entry exists and the default face resolved
        // back to realId, so no profile file is written.
        if (!pref.contains(prefKeySimplySlider) && !pref.contains(prefKeyDetailSlider) && !pref.contains(prefKeyDetailedParts) && defaultFace == realId)
            return;

        if (pref.contains(prefKeySimplySlider)) {
            String value = pref.getString(prefKeySimplySlider, null);
            if (value != null) {
                // The decoded simple slider must have exactly three comma fields: index 1 is
                // height and index 2 is waist, for example "0,170.0,65.0" gives 170.0 and 65.0.
                // Any other count keeps the defaults. Float.parseFloat throws
                // NumberFormatException on a non-numeric field, and only JSONException is caught
                // by the caller.
                String[] body = decodeAndSplit(value, ",");
                if (body != null) {
                    if (body.length == 3) {
                        simpleHeight = Float.parseFloat(body[1]);
                        simpleWaist = Float.parseFloat(body[2]);
                    }
                }
            }
        }

        if (pref.contains(prefKeyDetailSlider)) {
            String value2 = pref.getString(prefKeyDetailSlider, null);
            if (value2 != null) {
                String[] body2 = decodeAndSplit(value2, ",");
                if (body2 != null) {
                    // Only a twelve-field detail slider is accepted, and only field 1 is taken, as
                    // the detailed waist.
                    if (body2.length == 12) {
                        detailedWaist = Float.parseFloat(body2[1]);
                    }
                }
            }
        }

        if (pref.contains(prefKeyDetailedParts)) {
            String value3 = pref.getString(prefKeyDetailedParts, null);
            if (value3 != null) {
                // Every comma field is parsed in order, so the array's length follows the stored
                // string rather than a fixed count.
                String[] body3 = decodeAndSplit(value3, ",");
                detailedParts = new float[body3.length];
                if (body3 != null) {
                    for (int i2 = 0; i2 < body3.length; i2++) {
                        detailedParts[i2] = Float.parseFloat(body3[i2]);
                    }
                }
            }
        }

        BodySizeData bodySize = AvatarHelper.createBodySizeData(context, gender, age, simpleHeight, simpleWaist, detailedParts, detailedWaist);

        FittingProfile profile = new FittingProfile();
        profile.gender = gender;
        profile.age = age;
        profile.realId = defaultFace;
        profile.hairType = AvatarHelper.getHairType(context, 0, gender, age);
        // Uses head type 2 when hasHeadType reports it for this gender and age, otherwise the
        // value getHeadType gives for 0.
        profile.headType = !AvatarHelper.hasHeadType(context, 2, gender, age) ? AvatarHelper.getHeadType(context, 0, gender, age) : 2;
        profile.bodyData = bodySize;
        File profileDir = AppUtils.getCharacterDataDir(context);
        // Version 1 is the value importCharacterFiles looks for when it later turns these files
        // into avatars.
        profile.saveToFile(new File(profileDir, AppUtils.getCharacterDataFileName(gender, age)), 1);
    }

    // Use the real id if the preference value does not match any face.
    private static int findDefaultFaceId(Context context, SharedPreferences pref, int gender, int age, int realId) {
        // Starts at realId and changes only when a matching face is found below. Gender 1 reads
        // the Woman key and every other value reads the Man key.
        int faceId = realId;
        String prefKeyDefaultFace = null;
        if (gender == 1) {
            prefKeyDefaultFace = "DefaultVideoWoman";
        } else {
            prefKeyDefaultFace = "DefaultVideoMan";
        }

        if (prefKeyDefaultFace != null && pref.contains(prefKeyDefaultFace)) {
            String filePathValue = pref.getString(prefKeyDefaultFace, null);
            if (filePathValue != null) {
                boolean isCustom = false;
                // A path containing "USER" counts as a custom face and must split into four
                // separator parts, for example "dir/USER/sub/pre_face01_post". Other paths must
                // split into three, for example "dir/sub/pre_face01_post". The last part is the
                // file name.
                if (filePathValue.contains("USER"))
                    isCustom = true;

                String[] value_ary = decodeAndSplit(filePathValue, File.separator);

                String fileName = null;

                if (value_ary != null) {
                    if (isCustom) {
                        if (value_ary.length == 4) {
                            fileName = value_ary[3];
                        } else {
                            Log.w(logTag, "File path is invalid : " + filePathValue);
                        }
                    } else {
                        if (value_ary.length == 3) {
                            fileName = value_ary[2];
                        } else {
                            Log.w(logTag, "File path is not invalid : " + filePathValue);
                        }
                    }

                    if (fileName != null) {
                        // The second underscore-separated part of the file name identifies the face.
                        String[] fileName_ary = fileName.split("_");
                        if (fileName_ary != null) {
                            if (fileName_ary.length == 3) {
                                String targetFileName = fileName_ary[1];

                                // Scans the gender's data items (category argument 2) in list
                                // order and stops at the first match. A custom face matches when
                                // the target is among the download item's fileNames; a built-in
                                // face matches when the item's name equals the target, "face01" in
                                // the examples above.
                                AvatarManager manager = AvatarManager.getInstance(context);
                                ArrayList<AvatarManager.DataItem> faces = manager.getDataItems(gender, 2);
                                for (AvatarManager.DataItem face : faces) {
                                    AvatarManager.DownloadItem item = manager.getDownloadItem(face.id);
                                    if (isCustom) {
                                        if (item.fileNames.contains(targetFileName)) {
                                            faceId = item.id;
                                            break;
                                        }
                                    } else {
                                        if (item.name.equals(targetFileName)) {
                                            faceId = item.id;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                Log.w(logTag, "File Name format is invalid : " + fileName);
                            }
                        }
                    }
                } else {
                    Log.w(logTag, "Preference value is invalid : " + filePathValue);
                }
            }
        }

        return faceId;
    }

    /**
     * Processes only CharacterData*.dat files whose stored version is 1. For each, it copies the
     * profile's fields onto the first avatar that getAvatars returns for the profile's gender and
     * age, and recreates that avatar's directory. It then copies custom head files, updates the
     * avatar in the manager and rewrites the file as version 2, so a later run skips it. get(0)
     * throws if that gender and age have no avatar.
     */
    public static void importCharacterFiles(Context context) {
        if (context != null) {
            File characterDir = AppUtils.getCharacterDataDir(context);
            if (characterDir.exists() && characterDir.isDirectory()) {
                File[] fileList = characterDir.listFiles();
                if (fileList != null) {
                    for (File f : fileList) {
                        if (f.getName().startsWith("CharacterData") && f.getName().endsWith(".dat")) {
                            if (FittingProfile.readVersion(context, f) == 1) {
                                FittingProfile profile = FittingProfile.loadProfileFile(context, f);

                                AvatarManager manager = AvatarManager.getInstance(context);
                                ArrayList<AvatarItem> avatars = manager.getAvatars(profile.gender, profile.age);
                                AvatarItem defaultAvatar = avatars.get(0);

                                defaultAvatar.gender = profile.gender;
                                defaultAvatar.age = profile.age;
                                defaultAvatar.type = "default";
                                defaultAvatar.hairType = profile.hairType;
                                defaultAvatar.headType = profile.headType;
                                defaultAvatar.useCustomFace = profile.customFace;
                                defaultAvatar.skinTone = profile.autoNormalizedColor;
                                defaultAvatar.hueRgbColor = profile.hueRgbColor;
                                defaultAvatar.bodySize = profile.bodyData;

                                File fittingModeDir = AppUtils.getDataDir(context);
                                String genderStr = (defaultAvatar.gender == 2) ? "Man" : "Woman";
                                // Resolves to <dataDir>/Man/Head for gender 2 and
                                // <dataDir>/Woman/Head for any other gender.
                                File headDataDir = new File(String.format("%s/%s", fittingModeDir.getAbsoluteFile(), genderStr), "Head");

                                // The avatar directory is wiped and recreated before the copy, so
                                // any earlier files of this avatar are gone even if copying fails.
                                File avatarDir = AppUtils.getAvatarDir(context, defaultAvatar.gender, defaultAvatar.age, defaultAvatar.type);
                                if (avatarDir.exists()) {
                                    AppUtils.deleteRecursively(avatarDir.getAbsolutePath());
                                }
                                avatarDir.mkdirs();

                                // Custom head files are copied flat into the avatar directory
                                // under their own names. If none are listed, or listing throws,
                                // useCustomFace is cleared so the stored avatar does not claim a
                                // custom face it has no files for.
                                if (defaultAvatar.useCustomFace) {
                                    String[] fileNames;
                                    try {
                                        fileNames = ClothFileUtil.listCustomFiles(headDataDir.getAbsolutePath());
                                        if (fileNames != null && fileNames.length > 0) {
                                            for (String fileName : fileNames) {
                                                if (fileName != null) {
                                                    File oldFile = new File(fileName);
                                                    File newFile = new File(avatarDir, oldFile.getName());
                                                    AppUtils.copyFile(oldFile.getAbsolutePath(), newFile.getAbsolutePath());
                                                }
                                            }
                                        } else {
                                            Log.e(logTag, "[ERROR] :: Not found custom face files.");
                                            defaultAvatar.useCustomFace = false;
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        defaultAvatar.useCustomFace = false;
                                    }
                                }

                                manager.updateAvatar(defaultAvatar);
                                // Storing the avatar id and raising the version to 2 together mark
                                // this file as imported.
                                profile.avatarId = defaultAvatar.id;
                                profile.saveToFile(f, 2);
                            } else {
                                Log.d(logTag, "Character data version is not 1.(" + f.getName() + ")");
                            }
                        } else {
                            Log.w(logTag, "[WARNING] :: Unknown file - " + f.getName() + ".");
                        }
                    }
                } else {
                    Log.e(logTag, "CharacterData file list is null.");
                }
            } else {
                Log.e(logTag, "[WARNING] :: Character data directory is not exist.");
            }
        } else {
            Log.e(logTag, "[ERROR] :: Invalid param.");
        }
    }

    /**
     * For each "character_info" entry, adds a default avatar only when the manager has none for
     * that gender and age; existing avatars are left untouched. A JSONException stops the
     * remaining entries, and entries already handled stay added.
     */
    public static void createMissingAvatars(Context context, JSONObject data) {
        if (context != null) {
            if (data != null) {
                if (data.has("character_info")) {
                    try {
                        JSONArray charAry = data.getJSONArray("character_info");
                        int length = charAry.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject charObj = charAry.getJSONObject(i);
                            int gender = charObj.getInt("gender");
                            int age = charObj.getInt("age");

                            AvatarManager manager = AvatarManager.getInstance(context);
                            ArrayList<AvatarItem> avatars = manager.getAvatars(gender, age);
                            if (avatars != null && !avatars.isEmpty()) {
                                Log.i(logTag, "Already exist avatar data. gender : " + gender + ", age : " + age);
                            } else {
                                AvatarItem avatar = createDefaultAvatar(context, gender, age);
                                manager.addAvatar(avatar);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(logTag, "[WARNING] :: Invalid param - json object key.");
                }
            } else {
                Log.e(logTag, "[ERROR] :: Invalid param - json object.");
            }
        } else {
            Log.e(logTag, "[ERROR] :: Invalid param - context.");
        }
    }

    /**
     * Builds an avatar with the same hair and head choice as saveCharacterData, default body
     * values, no custom face, skin tone 0 and hue -1. Its directory is recreated empty, and the
     * thumbnail path points to a file that does not exist yet.
     */
    private static AvatarItem createDefaultAvatar(final Context context, final int gender, final int age) {
        AvatarItem avatar = new AvatarItem();
        avatar.gender = gender;
        avatar.age = age;
        avatar.type = "default";
        avatar.hairType = AvatarHelper.getHairType(context, 0, gender, age);
        avatar.headType = !AvatarHelper.hasHeadType(context, 2, gender, age) ? AvatarHelper.getHeadType(context, 0, gender, age) : 2;
        avatar.useCustomFace = false;
        avatar.skinTone = 0.0F;
        avatar.hueRgbColor = -1;
        avatar.bodySize = AvatarHelper.createBodySizeData(context, gender, age,
                AvatarHelper.defaultValue, AvatarHelper.defaultValue, null, AvatarHelper.defaultValue);

        File avatarDir = AppUtils.getAvatarDir(context, avatar.gender, avatar.age, avatar.type);
        if (avatarDir.exists()) {
            AppUtils.deleteRecursively(avatarDir.getAbsolutePath());
        }
        avatarDir.mkdirs();
        avatar.thumbnailPath = new File(avatarDir, "thumbnail.png").getAbsolutePath(); // written on the avatar's first save
        return avatar;
    }

    /**
     * URL-decodes as UTF-8 before splitting, so an encoded separator counts: "1.0%2C2.0" becomes
     * ["1.0", "2.0"], and "+" turns into a space. A null source returns null. String.split drops
     * trailing empty fields, which lowers the length checks above.
     */
    private static String[] decodeAndSplit(String src, String regex) {
        String[] ret = null;
        if (src != null) {
            try {
                src = URLDecoder.decode(src, "UTF-8");
                if (src != null) {
                    ret = src.split(regex);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Uses integer division, so values are truncated and never exceed MB. For example, 5,000,000
     * bytes gives 4882 KB, which becomes 4 MB and "4MB"; 3 GiB gives "3072MB"; 500 bytes truncates
     * to 0 and is shown as "1KB".
     */
    public static String formatSize(long size) {
        String units = "KB";
        long t_size = size/ 1024;

        if (t_size >= 1024) {
            t_size = t_size / 1024;
            units = "MB";
        }

        if (t_size == 0)
            t_size = 1;

        return Long.toString(t_size) + units;
    }
}
