/*
 * Stores one user's fitting-mode profile and saves it to, or loads it from, a file made of a
 * 256-byte binary header followed by JSON text. The header holds the format version and the byte
 * length of the JSON. Version 1 files keep the general fields, the look settings and the body
 * sizes. Version 2 files keep only age, gender, ID and avatar number, and the avatar item is
 * looked up again on load. Saving goes through buildJson and a FileHeader into a temporary file
 * that then replaces the target. Loading reads the header first, checks the version, then passes
 * the JSON that follows it to fromJson.
 */
package net.torlelix.fittingmodenative;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import net.torlelix.cache.AvatarManager;
import net.torlelix.BodySizeData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents all data of fitting mode.
 * The data can be saved and loaded using android device's internal file system.
 *
 */
public class FittingProfile {
    /**
     * Tag for every log line in this class, including the error messages and the load and save
     * timing lines.
     */
    private final static String logTag = FittingProfile.class.getSimpleName();

    /*      load/save profile file format
    profile file
      -'header' (256 bytes) : version(4bytes), datalength(8bytes), reserved(244bytes)
      -'data' (string) : json string data * file schemes are difference for version 1 / version 2
    */

    // GENERAL
    /** user's age*/
    int age = -1;
    /** user's gender*/
    int gender = -1;
    /** user's ID*/
    int realId = -1;

    // AVATAR
    /** current avatar number*/
    int avatarId = -1;
    /** current hair type*/
    int hairType = 0;
    /** current head(hat) type*/
    int headType = 2;
    /** the flag of custom face*/
    boolean customFace = false;
    /** skin color automatically*/
    float autoNormalizedColor = 0.0f;
    /** skin color directly*/
    int hueRgbColor = 0xffffffff;
    /** body length data*/
    BodySizeData bodyData = null;
    /** This value is not saved, the object is retrieved by querying with the saved avatar id.*/
    net.torlelix.AvatarItem avatar = null;

    /*****************************************************************************************************
     * load file version
     */
    static int readVersion(Context context, File profileFile){
        // Only the header is read, so the JSON is not parsed. If the file is missing or cannot be
        // read, the header fields keep their default of 0, which matches neither file version.
        FileHeader header = new FileHeader(profileFile);
        return header.version;
    }



    /*****************************************************************************************************
     * load file
     */
    static FittingProfile loadAvatarFile(Context context, File profileFile){

        Log.d(logTag, "LoadFromFile()+");
        long startTime = System.currentTimeMillis();
        // result stays null unless fromJson succeeds. Every failure path logs or prints its error
        // and returns null rather than throwing.
        FittingProfile result = null;
        byte[] tmpBuffer = null;
        int readLen = -1;
        if (profileFile != null) {
            if (profileFile.exists() && profileFile.isFile()) {

                FileInputStream fis = null;

                FileHeader header = new FileHeader(profileFile);
                // Accepts only version 2 files with a positive data length. A version 1 file, or a
                // header that could not be read (version 0), ends in the "wrong file" log.
                if(header.version == FileVersion.AvatarProfile && header.dataLength > 0) {
                    // The buffer is sized from the header's length, not from the file size. If the
                    // body is longer, put throws BufferOverflowException, which the catch below
                    // turns into a null result. For example, a header claiming 100 bytes followed
                    // by 120 bytes of JSON overflows on the first chunk of 120.
                    ByteBuffer allocate = ByteBuffer.allocate((int)header.dataLength);
                    try {
                        tmpBuffer = new byte[1024];
                        fis = new FileInputStream(profileFile);
                        // Skips the 256 header bytes so that only JSON bytes reach the buffer.
                        fis.skip(FileHeader.headerSize);
                        while( (readLen = fis.read(tmpBuffer)) != -1){
                            allocate.put(tmpBuffer, 0, readLen);
                        }
                        // Decodes the whole backing array with the platform default charset, the
                        // same charset getBytes uses when saving. If the body is shorter than
                        // dataLength, the end of the array is left as zero bytes.
                        String content = new String(allocate.array());
                        result = fromJson(context, content, header.version);
                        long endTime = System.currentTimeMillis();
                        Log.e(logTag, "[L] loading time : "+(endTime-startTime));
                    }catch (Exception e){
                        e.printStackTrace();
                    }finally {
                        if(fis != null){
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }else{
                    Log.e(logTag, "ERROR :: wrong file");
                }

            } else {
                Log.e(logTag, "ERROR :: not found file or wrong file");
            }
        }else{
            Log.e(logTag, "ERROR :: param error.");
        }

        return result;
    }

    /**
     * Public twin of loadAvatarFile for version 1 files. The steps are the same, with the same
     * null result on any failure, but the version 1 branch of fromJson also fills the body sizes
     * and look settings.
     */
    public static FittingProfile loadProfileFile(Context context, File profileFile){

        Log.d(logTag, "LoadFromFile()+");
        long startTime = System.currentTimeMillis();
        FittingProfile result = null;
        byte[] tmpBuffer = null;
        int readLen = -1;
        if (profileFile != null) {
            if (profileFile.exists() && profileFile.isFile()) {

                FileInputStream fis = null;

                FileHeader header = new FileHeader(profileFile);
                // A version 2 file is rejected here even though loadAvatarFile would accept it.
                if(header.version == FileVersion.Profile && header.dataLength > 0){

                    ByteBuffer allocate = ByteBuffer.allocate((int)header.dataLength);

                    try {
                        tmpBuffer = new byte[1024];
                        fis = new FileInputStream(profileFile);
                        fis.skip(FileHeader.headerSize);
                        while( (readLen = fis.read(tmpBuffer)) != -1){
                            allocate.put(tmpBuffer, 0, readLen);
                        }
                        String content = new String(allocate.array());
                        result = fromJson(context, content, header.version);
                        long endTime = System.currentTimeMillis();
                        Log.e(logTag, "[L] loading time : "+(endTime-startTime));
                    }catch (Exception e){
                        e.printStackTrace();
                    }finally {
                        if(fis != null){
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }else{
                    Log.e(logTag, "ERROR :: wrong file");
                }

            } else {
                Log.e(logTag, "ERROR :: not found file or wrong file");
            }
        }else{
            Log.e(logTag, "ERROR :: param error.");
        }
        return result;
    }



    /*****************************************************************************************************
     * save file
     */
    /** Save current saved FittingProfile data.*/
    boolean saveToFile(File profileFile, int writeVersion){
        Log.d(logTag, "SaveToFile()+");
        long startTime = System.currentTimeMillis();
        boolean res = false;

        if (profileFile != null) {
            // The temporary file is created in the target's directory, so that directory has to
            // exist before the stream is opened.
            File dataPath = profileFile.getParentFile();
            if (!dataPath.exists()) {
                dataPath.mkdirs();
            }
            File tmpEncFile = null;
            FileOutputStream fos = null;
            // For version 1 this is null when bodyData has not been set, which ends in the "data
            // is wrong" log.
            String content = buildJson(writeVersion);

            if(content != null && content.length() > 0){
                // the target file is replaced only when the whole content was written
                boolean written = false;
                try {
                    // The header records the byte count of the encoded text, not content.length().
                    // The two differ when a character needs several bytes. The loader sizes its
                    // buffer from this count.
                    byte[] contentData = content.getBytes();
                    FileHeader header = new FileHeader(writeVersion, contentData.length);
                    final String tempFilePostfix = "_tmp";
                    // The profile is written to a sibling file named after the target plus "_tmp".
                    // A write that fails partway therefore never touches the existing profile.
                    tmpEncFile = new File(dataPath, profileFile.getName()+tempFilePostfix);
                    fos = new FileOutputStream(tmpEncFile);
                    fos.write(header.toBytes());
                    fos.write(contentData);
                    // Set only after both the header and the JSON have been written. The finally
                    // block uses it to decide whether to replace the target.
                    written = true;
                } catch (IOException e) {
                    // A failed write removes the partial temporary file. The old profile stays as
                    // it was and the method returns false.
                    if(tmpEncFile!=null && tmpEncFile.exists()){
                        tmpEncFile.delete();
                    }
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            // The stream is closed before the rename, so all bytes are in the
                            // temporary file when it takes the target's name.
                            fos.close();
                            if (written) {
                                // The old file is deleted first so that renameTo can move the
                                // temporary file onto the target's name.
                                if (profileFile.exists()) {
                                    profileFile.delete();
                                }
                                tmpEncFile.renameTo(profileFile);
                                long endTime = System.currentTimeMillis();
                                Log.e(logTag, "[L] save time : "+(endTime-startTime));
                                // res is set after the renameTo call; its boolean result is not
                                // checked.
                                res = true;
                            }
                        } catch (IOException e) {
                            if(tmpEncFile!=null && tmpEncFile.exists()){
                                tmpEncFile.delete();
                            }
                            e.printStackTrace();
                        }
                    }
                }
            }else{
                Log.e(logTag, "ERROR :: data is wrong.");
            }
        }
        return res;
    }
    /** Save avatar profile (version 2).*/
    boolean saveAvatarFile(Context context, File profileFile){
        Log.d(logTag, "SaveDataFiles()+");
        long startTime = System.currentTimeMillis();
        boolean res = false;

        if (profileFile != null) {
            File dataPath = profileFile.getParentFile();
            if (!dataPath.exists()) {
                dataPath.mkdirs();
            }
            File tmpEncFile = null;
            FileOutputStream fos = null;
            String content = buildJson(FileVersion.AvatarProfile);

            if(content != null && content.length() > 0){
                // the target file is replaced only when the whole content was written
                boolean written = false;
                try {
                    byte[] contentData = content.getBytes();
                    FileHeader header = new FileHeader(FileVersion.AvatarProfile, contentData.length);
                    final String tempFilePostfix = "_tmp";
                    tmpEncFile = new File(dataPath, profileFile.getName()+tempFilePostfix);
                    fos = new FileOutputStream(tmpEncFile);
                    fos.write(header.toBytes());
                    fos.write(contentData);
                    written = true;
                } catch (IOException e) {
                    if(tmpEncFile!=null && tmpEncFile.exists()){
                        tmpEncFile.delete();
                    }
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                            if (written) {
                                if (profileFile.exists()) {
                                    profileFile.delete();
                                }
                                tmpEncFile.renameTo(profileFile);
                                long endTime = System.currentTimeMillis();
                                Log.e(logTag, "[L] save time : "+(endTime-startTime));
                                res = true;
                            }
                        } catch (IOException e) {
                            if(tmpEncFile!=null && tmpEncFile.exists()){
                                tmpEncFile.delete();
                            }
                            e.printStackTrace();
                        }
                    }
                }
            }else{
                Log.e(logTag, "ERROR :: data is wrong.");
            }
        }

        return res;
    }


    /*****************************************************************************************************
     * util
     */
    private static FittingProfile fromJson(Context context, String content, int version){
        Log.d(logTag, "GenerateData()+");
        if(content != null){
            try {
                FittingProfile profile = new FittingProfile();
                JSONObject json = null;
                // There is no default case. A version other than 1 or 2 returns a profile that
                // holds only the field initial values; the two load methods pass only 1 or 2.
                switch(version){

                    case FileVersion.Profile:
                        profile.bodyData = new BodySizeData();
                        json = new JSONObject(content);
                        profile.age = json.getInt("age");
                        profile.gender = json.getInt("gender");
                        profile.hairType = json.getInt("hair_type");
                        profile.headType = json.getInt("head_type");
                        profile.realId = json.getInt("real_id");
                        profile.customFace = json.getBoolean("is_custom_face");
                        // buildJson stores this value as a JSON number. getString on Android's
                        // JSONObject returns the number's text, which Float.valueOf then parses.
                        profile.autoNormalizedColor = Float.valueOf(json.getString("auto_normalized_color"));
                        profile.hueRgbColor = json.getInt("hue_rgb_color");
                        JSONObject body = json.getJSONObject("body_data");
                        // Body sizes are stored as strings, so each is parsed with Float.valueOf.
                        // A non-numeric string throws NumberFormatException, which is not caught
                        // here and reaches the caller. Each key is read into the body-size menu
                        // key of the same measure (BodySizeData).
                        profile.bodyData.bodySize0 = Float.valueOf(body.getString("body_tall"));
                        profile.bodyData.bodySize5 = Float.valueOf(body.getString("body_upper"));
                        profile.bodyData.bodySize14 = Float.valueOf(body.getString("body_lower"));
                        profile.bodyData.bodySize1 = Float.valueOf(body.getString("body_shoulder"));
                        profile.bodyData.bodySize2 = Float.valueOf(body.getString("body_bust"));
                        profile.bodyData.bodySize8 = Float.valueOf(body.getString("body_cup"));
                        profile.bodyData.bodySize6 = Float.valueOf(body.getString("body_waist"));
                        profile.bodyData.bodySize3 = Float.valueOf(body.getString("body_hip"));
                        profile.bodyData.bodySize9 = Float.valueOf(body.getString("body_arm_length"));
                        profile.bodyData.bodySize7 = Float.valueOf(body.getString("body_arm_thick"));
                        profile.bodyData.thighLength = Float.valueOf(body.getString("body_thigh_length"));
                        profile.bodyData.bodySize10 = Float.valueOf(body.getString("body_thigh_thick"));
                        profile.bodyData.calfLength = Float.valueOf(body.getString("body_calf_length"));
                        profile.bodyData.bodySize4 = Float.valueOf(body.getString("body_head_height"));
                        break;

                    case FileVersion.AvatarProfile:
                        // Version 2 files carry no body sizes, so bodyData is a freshly
                        // constructed BodySizeData rather than null.
                        profile.bodyData = new BodySizeData();
                        json = new JSONObject(content);

                        profile.age = json.getInt("age");
                        profile.gender = json.getInt("gender");
                        profile.realId = json.getInt("real_id");
                        profile.avatarId = json.getInt("avatar_id");
                        // The avatar object is not in the file. It is looked up from the saved
                        // avatar_id each time the profile is loaded.
                        profile.avatar = AvatarManager.getInstance(context).getAvatar(profile.avatarId);
                        break;
                }

                return profile;
            } catch (JSONException e) {
                Log.e(logTag, "ERROR :: JSON format exception");
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Serialises the fields with the key set of writeVersion. These keys must stay identical to
     * the ones fromJson reads, or the saved files will not load again.
     */
    private String buildJson(int writeVersion){
        Log.d(logTag, "GenerateContentsData()+");
        JSONObject rootObject = null;
        JSONObject tmpObject = null;
        switch(writeVersion){
            case FileVersion.Profile:
                try {
                    // Version 1 needs body data. Without it rootObject stays null and this method
                    // returns null.
                    if(bodyData != null){
                        rootObject = new JSONObject();
                        rootObject.put("age", age);
                        rootObject.put("gender", gender);
                        rootObject.put("hair_type", hairType);
                        rootObject.put("head_type", headType);
                        rootObject.put("real_id", realId);
                        rootObject.put("is_custom_face", customFace);
                        rootObject.put("auto_normalized_color", autoNormalizedColor);
                        rootObject.put("hue_rgb_color", hueRgbColor);
                        tmpObject = new JSONObject();
                        // Body sizes are written as strings with String.valueOf, which matches the
                        // Float.valueOf(getString(...)) parsing in fromJson. For example, 170.5f
                        // is written as "170.5".
                        tmpObject.put("body_tall", String.valueOf(bodyData.bodySize0));
                        tmpObject.put("body_upper", String.valueOf(bodyData.bodySize5));
                        tmpObject.put("body_lower", String.valueOf(bodyData.bodySize14));
                        tmpObject.put("body_shoulder", String.valueOf(bodyData.bodySize1));
                        tmpObject.put("body_bust", String.valueOf(bodyData.bodySize2));
                        tmpObject.put("body_cup", String.valueOf(bodyData.bodySize8));
                        tmpObject.put("body_waist", String.valueOf(bodyData.bodySize6));
                        tmpObject.put("body_hip", String.valueOf(bodyData.bodySize3));
                        tmpObject.put("body_arm_length", String.valueOf(bodyData.bodySize9));
                        tmpObject.put("body_arm_thick", String.valueOf(bodyData.bodySize7));
                        tmpObject.put("body_thigh_length", String.valueOf(bodyData.thighLength));
                        tmpObject.put("body_thigh_thick", String.valueOf(bodyData.bodySize10));
                        tmpObject.put("body_calf_length", String.valueOf(bodyData.calfLength));
                        tmpObject.put("body_head_height", String.valueOf(bodyData.bodySize4));

                        rootObject.put("body_data", tmpObject);
                    }
                } catch (JSONException e) {
                    rootObject = null;
                    e.printStackTrace();
                }
                break;

            case FileVersion.AvatarProfile:
                try {
                    // The version 2 schema keeps only identity and avatar number. bodyData is not
                    // needed here and may be null.
                    rootObject = new JSONObject();
                    rootObject.put("age", age);
                    rootObject.put("gender", gender);
                    rootObject.put("real_id", realId);
                    rootObject.put("avatar_id", avatarId);
                } catch (JSONException e) {
                    rootObject = null;
                    e.printStackTrace();
                }
                break;
        }

        // Returns null for an unknown version, for a version 1 profile without bodyData, or when a
        // put fails.
        return rootObject!=null? rootObject.toString() : null;
    }

    //*****************************************************************************************************
    /** file version*/
    private static class FileVersion{
        /** Profile Version 1*/
        private static final int Profile = 1;
        /** for Avatar Version 2 */
        private static final int AvatarProfile = 2;
    }

    //*****************************************************************************************************
    /** It is used to store binary version information and an reserved.*/
    private static class FileHeader{
        /**
         * The fixed header length. The load methods skip this many bytes before reading the JSON,
         * and toBytes always returns an array of this size.
         */
        private static final int headerSize = 256;
        /**
         * The format version, stored as a 4-byte int at the start of the file.
         */
        int version;
        /**
         * The JSON byte length, stored as an 8-byte long right after the version. The load methods
         * require it to be positive and cast it to int to size their buffer.
         */
        long dataLength;

        /**
         * Used when saving, with the version and the encoded byte length of the JSON about to be
         * written.
         */
        private FileHeader(int version, long dataLength){
            this.version = version;
            this.dataLength = dataLength;
        }
        /**
         * Used when loading. It reads the first 256 bytes and decodes them in ByteBuffer's default
         * big-endian order, an int and then a long, ignoring the reserved bytes. A null, missing
         * or unreadable file leaves version and dataLength at 0.
         */
        private FileHeader(File f){
            byte[] tmp = new byte[headerSize];
            FileInputStream fis = null;

            if (f != null) {
                if (f.exists() && f.isFile()) {
                    try {
                        fis = new FileInputStream(f);
                        // For a file shorter than the header, the bytes not read stay zero in tmp.
                        // A very short file may therefore decode as version 0 or as length 0, and
                        // the loaders reject either.
                        fis.read(tmp);
                        ByteBuffer byteBuffer = ByteBuffer.wrap(tmp);
                        version = byteBuffer.getInt();
                        dataLength = byteBuffer.getLong();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns 256 bytes: the version in bytes 0 to 3, the length in bytes 4 to 11, and zeros
         * in the reserved rest. They are written big-endian, the same order the reading
         * constructor decodes.
         */
        private byte[] toBytes(){
            ByteBuffer buffer = ByteBuffer.allocate(headerSize);
            buffer.putInt(version);
            buffer.putLong(dataLength);
            return  buffer.array();
        }
    }



    //*****************************************************************************************************
    // functions
    public void selectAvatar(Context context, int index){
        // The lookup result replaces the avatar, and avatarId is taken from the returned item's
        // id. The id that later gets saved is the item's own id, not the index passed in.
        this.avatar = AvatarManager.getInstance(context).getAvatar(index);
        this.avatarId = this.avatar.id;
    }





}
