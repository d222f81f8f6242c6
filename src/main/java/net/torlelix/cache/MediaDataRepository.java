/*
 * Wraps AvatarManager to list, add and remove downloaded video records and avatar records, and
 * deletes the matching files under directories from AppUtils. Each public method checks the
 * manager first; when it is null it logs and returns null, -1 or nothing. Both removal methods
 * read the record before changing the store, because its gender, age and file names or type are
 * needed to build the paths to delete afterwards.
 */
package net.torlelix.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import net.torlelix.AppUtils;
import net.torlelix.AvatarHelper;
import net.torlelix.AvatarItem;

public class MediaDataRepository {

    public static final String TAG = MediaDataRepository.class.getSimpleName();

    private Context context;
    /**
     * Set once in the constructor; every method falls back to logging when it is null.
     */
    private AvatarManager dataManager;

    public MediaDataRepository(Context context) {
        this.context = context;
        dataManager = AvatarManager.getInstance(this.context);
    }

    /**
     * Returns the manager's list as is, or null without a manager, so callers must handle null
     * separately from an empty list.
     */
    public ArrayList<AvatarManager.DataItem> getAllRealVideoDataList() {
        Log.i(TAG, "GetAllRealVideoDataList()");
        ArrayList<AvatarManager.DataItem> dataItems = null;

        if (dataManager != null) {
            dataItems = dataManager.getDataItems();
        } else {
            Log.i(TAG, "GetAllRealVideoDataList(), mFXDataManager is null");
        }

        return dataItems;
    }

    public ArrayList<AvatarManager.DataItem> getRealVideoDataList(int gender, int age) {
        Log.i(TAG, "GetRealVideoDataList(), gender : " + gender + ", age : " + age);

        ArrayList<AvatarManager.DataItem> dataItems = null;

        if (dataManager != null) {
            dataItems = dataManager.getDataItems(gender, age);
        } else {
            Log.i(TAG, "GetRealVideoDataList(), mFXDataDBHelper is null");
        }

        return dataItems;
    }

    /**
     * With isGroup true the record stays and only its download state is set to "0"; otherwise the
     * record is removed. In both cases the main and resource files are then deleted.
     */
    public void removeRealVideoFile(int key, boolean isGroup) {
        Log.i(TAG, "RemoveRealVideoFile(), id : " + key + ", removeOnlyFile : " + isGroup);

        if (dataManager != null) {
            // Read before the update or removal so the folder and file names are still available
            // once the record is gone.
            AvatarManager.DownloadItem item = dataManager.getDownloadItem(key);

            boolean result = false;
            if (isGroup) {
                result = dataManager.updateDownloadState(key, "0");
            } else {
                result = dataManager.removeDownloadItem(key);
            }

            // Files are touched only when the store call succeeded and the item existed; the log
            // below covers both failure cases.
            if (result && item != null) {
                File folderFile = AppUtils.getCharacterDir(context, item.gender, item.age);
                File mainFile = new File(folderFile, item.mainFileName);
                File resourceFile = new File(folderFile, item.resourceFileName);

                // Delete results are ignored, so a file that cannot be deleted stays on disk
                // without any report.
                if (mainFile != null && mainFile.exists()) {
                    mainFile.delete();
                }

                if (resourceFile != null && resourceFile.exists()) {
                    resourceFile.delete();
                }
            } else {
                Log.i(TAG, "RemoveRealVideoFile(), realData is null");
            }
        } else {
            Log.i(TAG, "RemoveRealVideoFile(), mFXDataManager is null");
        }
    }

    public ArrayList<AvatarItem> getAllAvatarDataList() {
        Log.i(TAG, "GetAllAvatarDataList()");
        ArrayList<AvatarItem> avatarItems = null;

        if (dataManager != null) {
            avatarItems = dataManager.getAvatarItems();
        } else {
            Log.i(TAG, "GetAllAvatarDataList(), mFXDataManager is null");
        }

        return avatarItems;
    }

    /**
     * Returns null when there is no manager.
     */
    public ArrayList<AvatarItem> getAvatarDataList(int gender, int age) {
        Log.i(TAG, "GetAvatarDataList(), gender : " + gender + ", age : " + age);
        ArrayList<AvatarItem> avatarItems = null;

        if (dataManager != null) {
            avatarItems = dataManager.getAvatars(gender, age);
        } else {
            Log.i(TAG, "GetAvatarDataList(), mFXDataDBHelper is null");
        }

        return avatarItems;
    }

    /**
     * Returns the key from addAvatar, or -1 when there is no manager.
     */
    public int addAvatarData(int gender, int age, int hairType, int headType) {
        int key = -1;

        if (dataManager != null) {
            AvatarItem avatarData = new AvatarItem();
            avatarData.gender = gender;
            avatarData.age = age;
            // The creation time in milliseconds, as a string, names the avatar and its folder,
            // e.g. "1700000000000" gives that subfolder under the gender and age directory.
            avatarData.type = "" + System.currentTimeMillis();
            // Only the path is stored here; no thumbnail file is written.
            avatarData.thumbnailPath = new File(AppUtils.getAvatarDir(context, gender, age, avatarData.type), "thumbnail.png").getAbsolutePath();
            avatarData.hairType = hairType;
            avatarData.headType = headType;
            avatarData.selected = false;
            avatarData.progress = 0.0f;
            avatarData.remoteId = -1;
            avatarData.bodySize = AvatarHelper.createBodySizeData(context, gender, age,
                    AvatarHelper.defaultValue, AvatarHelper.defaultValue, null, AvatarHelper.defaultValue);
            key = dataManager.addAvatar(avatarData);
        } else {
            Log.i(TAG, "AddAvatarData(), mFXDataDBHelper is null");
        }

        return key;
    }

    public void removeAvatarData(int key) {
        Log.i(TAG, "RemoveAvatarData(), avatarId = " + key);

        if (dataManager != null) {
            // Fetched first because the folder path depends on gender, age and type, which are
            // lost once the record is removed.
            AvatarItem avatarData = dataManager.getAvatar(key);

            // The store removal runs before the null check, so the record is removed even when
            // getAvatar returned null; the folder is deleted only if both hold.
            if (dataManager.removeAvatarData(key) && avatarData != null) {
                File folderFile = AppUtils.getAvatarDir(context,
                        avatarData.gender, avatarData.age, avatarData.type);
                String folderPath = folderFile.getAbsolutePath();

                // remove the avatar folder
                AppUtils.deleteRecursively(folderPath);
            } else {
                Log.i(TAG, "RemoveAvatarData(), avatarData is null");
            }
        } else {
            Log.i(TAG, "RemoveAvatarData(), mFXDataManager is null");
        }
    }

}
