/*
 * Reads the binary asset files of a character renderer into memory structures and GL textures.
 * Most readers load a whole file into one little-endian ByteBuffer and walk it section by section,
 * so every field must be consumed in order even when its value is dropped, and one misread shifts
 * every later read. Package files go through loadPackageBin, whose byte arrays feed bitmap
 * decoding and fillSkinnedMesh. Skeletons are built by filling a list of placeholder joints,
 * naming and linking them with loadBones or loadHairBones, then attaching keyframes. Bone names
 * become numeric ids through boneNameToId, and computeSkinPartWeights classifies skinned vertices
 * against fixed joints of a skeleton.
 */
package net.torlelix.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Holds only static methods; the public constructor makes an instance with no state, and every
 * method can be called through the class.
 */
public class NativeImporter{

	/**
	 * Log tag shared by every message in this class; the trailing colon and space are part of the
	 * tag string Android prints.
	 */
	private static final String TAG = "FXNativeImporter : ";
	public NativeImporter() {}

    /**
     * Result of loadPackageBin. Each byte array is the raw payload of one record type from a
     * package file (1 mesh, 2 texture, 3 mask, 4 extra) and stays null when no record of that type
     * exists. The two bitmaps are filled later by loadPackageTextures, and the version pair is
     * copied from the package header.
     */
    public static class PackageData {
        public byte[] textureData;
        public byte[] meshData;
        public byte[] maskData;
        public byte[] extraData;
        /**
         * Decoded from textureData and possibly downsampled; maskTexture is forced to the same
         * width and height as texture.
         */
        public Bitmap texture;
        public Bitmap maskTexture;
        public int majorVersion, minorVersion;
    }

	/**
	 * Decodes a package's texture record into data.texture, downsampled by a power of two when its
	 * longer side exceeds TEXTURE_SIZE, and decodes the optional mask record to match it. The
	 * package is read from disk here through loadPackageBin, so the returned PackageData also
	 * carries the raw mesh and extra payloads for later use.
	 */
	public static PackageData loadPackageTextures(String file_location, int TEXTURE_SIZE) {
        // Generates one texture name and deletes it at once; no name from it is kept or returned.
        // Like all GL calls here, this needs a current GL context on the calling thread.
        int[] unused_texture = new int[1];
        GLES20.glGenTextures(1, unused_texture, 0);
        GLES20.glDeleteTextures(1, unused_texture, 0);

        Bitmap bitmap;

        // inSampleSize 1 decodes at full size first; the size of that bitmap decides whether a
        // second, smaller decode is needed.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferQualityOverSpeed = true;
        options.inScaled = true;
        options.inSampleSize = 1;
        PackageData data = loadPackageBin(file_location);
        bitmap = BitmapFactory.decodeByteArray(data.textureData, 0, data.textureData.length, options);
        data.texture = bitmap;

        // The sampling rate is the smallest power of two, at least 2, for which the longer side
        // divided by it is no more than TEXTURE_SIZE. Example: 3000 px with TEXTURE_SIZE 1024
        // tries 2 (1500 is over 1024), then 4 (750 fits), so the image is decoded again with
        // inSampleSize 4.
        int max_texture = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (max_texture > TEXTURE_SIZE) {
            int samplingRate = 2;

            while (TEXTURE_SIZE < max_texture / samplingRate) {
                samplingRate *= 2;
            }

            // The full-size bitmap is released before the second decode so the two never sit in
            // memory together, and data.texture is cleared so it never points at a recycled
            // bitmap.
            bitmap.recycle();
            bitmap = null;
            data.texture = null;

            options.inScaled = true;
            options.inSampleSize = samplingRate;
            Log.i(TAG, "SamplingRate is modified to : " + samplingRate);

            // Decodes the same byte array again; BitmapFactory shrinks each side by inSampleSize
            // while decoding.
            bitmap = BitmapFactory.decodeByteArray(data.textureData, 0, data.textureData.length, options);
            data.texture = bitmap;
        }

        // The mask decode reuses options, so it gets the same inSampleSize as the texture. If its
        // size still differs, for example a 512x512 mask against a 1024x1024 texture, it is
        // stretched to the texture size without filtering and the unscaled mask is recycled.
        if (data.maskData != null) {
            bitmap = BitmapFactory.decodeByteArray(data.maskData, 0, data.maskData.length, options);
            data.maskTexture = bitmap;

            if ((data.texture.getWidth() != data.maskTexture.getWidth()) || (data.texture.getHeight() != data.maskTexture.getHeight())) {
                Bitmap bitmap_scale = Bitmap.createScaledBitmap(bitmap, data.texture.getWidth(), data.texture.getHeight(), false);
                bitmap.recycle();
                bitmap = null;

                data.maskTexture = bitmap_scale;
            }
        }

        return data;
	}

	/**
	 * Creates a GL_TEXTURE_2D from bitmap and returns its texture name. A bitmap whose longer side
	 * exceeds TEXTURE_SIZE is first shrunk by the same power-of-two rule as loadPackageTextures,
	 * and in that case the caller's bitmap is recycled, so it must not be used after the call.
	 * Example: 2048x1024 with TEXTURE_SIZE 512 gives rate 4 (1024 is over 512, 512 is not) and
	 * uploads 512x256.
	 */
	public static int uploadScaledTexture(Bitmap bitmap, int TEXTURE_SIZE) {

		int max_texture = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (max_texture > TEXTURE_SIZE) {
			int samplingRate = 2;
			
			while (TEXTURE_SIZE < max_texture / samplingRate) {
				samplingRate *= 2;
			}
			
			// Each side uses integer division, so odd sizes lose the remainder: 1001 px at rate 2
			// becomes 500.
			Bitmap bitmap_scale = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / samplingRate, bitmap.getHeight() / samplingRate, false);
			bitmap.recycle();
			bitmap = null;
			bitmap = bitmap_scale;
		}
		
		int[] texture_temp = new int[1] ;
		GLES20.glGenTextures(1, texture_temp, 0);
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_temp[0]);

        // Nearest filtering for both min and mag, and only level 0 is uploaded. Switching the min
        // filter to a mipmap mode without also uploading mipmaps would leave the texture
        // incomplete in GLES 2.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST );
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST );

        // GLUtils takes format and type from the bitmap's config and uploads it as mip level 0 of
        // the bound texture.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        
        // Unbinding keeps later texture calls on this unit from changing the new texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        
        Log.i(TAG, "Texture is generated : " + texture_temp[0] );
        
        return texture_temp[0];
    }

    /**
     * Creates a texture name on the external OES target with linear filtering, the target that
     * SurfaceTexture writes into. The texture is still bound to that target when the method
     * returns.
     */
    public static int createVideoTexture() {
        int[] texture_temp = new int[1];

        GLES20.glGenTextures(1, texture_temp, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture_temp[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );

        // glGenTextures writes the name into a Java int; a name that reads as negative is replaced
        // by -1 and logged, so callers test for -1.
        if (texture_temp[0] < 0) {
            texture_temp[0] = -1;
            Log.e(TAG, "Generating video texture is failed");
        }

        return texture_temp[0];
    }
	
	/**
	 * Builds a Skeleton from two files: the bone file read by loadBones (names, parents, rest
	 * pose) and the keyframe file read by loadAnimationKeys. mapping[i] gives the list slot for
	 * the i-th bone in file order, so the list has mapping.length slots and every mapping value
	 * must be below that length.
	 */
	public static Skeleton loadSkeleton(String file_location_names, String file_location_data, int skeleton_id, int[] mapping){
        Skeleton skeleton = new Skeleton();
        ArrayList<Joint> bones = new ArrayList<Joint>();

        // Every slot starts as this same placeholder Joint so that bones.set(index, ...) in
        // loadBones has a slot to replace; slots that no file bone maps to keep sharing this one
        // object.
        Joint sample = new Joint();

        for(int i = 0 ; i < mapping.length ; i ++) {
            bones.add(sample);
        }

        // Order matters: loadBones replaces the placeholders with the joints that
        // loadAnimationKeys then adds keyframes to. Swapped, keyframes would land on the shared
        // placeholder. Both readers log or print I/O failures and return, so a missing file still
        // yields a Skeleton.
        loadBones(bones, file_location_names, mapping);
        loadAnimationKeys(bones, file_location_data, mapping);
        skeleton.setJoints(bones);
        skeleton.setSkeletonId(skeleton_id);

        return skeleton;
    }

    /**
     * Same pattern for hair: the size of boneName sets the number of slots, and loadHairBones
     * fills them with only the joints whose names contain zHairAni, reading both the bone file and
     * the keyframe file itself.
     */
    public static Skeleton loadHairSkeleton(String file_location_names, String file_location_data, int skeleton_id, ArrayList<String> boneName){
        Skeleton skeleton = new Skeleton();
        ArrayList<Joint> bones = new ArrayList<Joint>();

        Joint sample = new Joint();

        for(int i = 0 ; i < boneName.size() ; i ++) {
            bones.add(sample);
        }

        loadHairBones(bones, file_location_names, file_location_data, boneName);


        skeleton.setJoints(bones);
        skeleton.setSkeletonId(skeleton_id);

        return skeleton;
    }
	
    /**
     * Wraps readMeshData; the returned MeshData holds whatever setters ran before an I/O failure,
     * since readMeshData prints such errors instead of throwing them.
     */
    public static MeshData loadMesh(String file_location, int LOD, Skeleton skeleton, boolean isBodyPart) {
    	MeshData meshData = new MeshData();

        readMeshData(meshData, file_location, LOD, skeleton, isBodyPart);

    	return meshData;
    }

    /**
     * Wraps fillSkinnedMesh. file_location names a package file whose mesh record is parsed, while
     * skinnableIndex, skinnableUV and alpha from the caller drive the per-vertex classification in
     * computeSkinPartWeights.
     */
    public static Mesh createSkinnedMesh(ArrayList<Joint> bones, String file_location, Skeleton skeleton, int[] skinnableIndex, float[] skinnableVertices, short[] skinnableIndices, float[] skinnableUV, Bitmap alpha, AvatarTypes.ClothingType clothingType) {
    	Mesh mesh = new Mesh();
    	fillSkinnedMesh(mesh, bones, file_location, skeleton, skinnableIndex, skinnableVertices, skinnableIndices, skinnableUV, alpha, clothingType);
    	return mesh;
    }
    
    /**
     * Wraps fillBlendTargetMesh on a mesh-layout file; that method decides which sections end up
     * in the target.
     */
    public static BlendTargetMesh loadBlendTargetMesh(String file_location) {
    	BlendTargetMesh meshData = new BlendTargetMesh();

        fillBlendTargetMesh(meshData, file_location);
    	
    	return meshData;
    }
    
    /**
     * Loads a blend target from a bone-layout file, putting each bone's triple at the slot mapping
     * gives it. A null mapping is only logged; the load still runs, and for a file with any bones
     * the first mapping lookup throws, which fillBlendTargetMeshWithIds catches and logs.
     */
    public static BlendTargetMesh loadBlendTargetMeshWithIds(String file_location, int[] mapping) {
    	BlendTargetMesh meshData = new BlendTargetMesh();
    	
    	if (mapping == null) {
            Log.e(TAG, "Converting Table is required when loading bone blend targets. convertingTable : " + mapping);
        }
    	
    	fillBlendTargetMeshWithIds(meshData, file_location, mapping);

    	return meshData;
    }

    /**
     * Decodes an image file and, when its longer side exceeds TEXTURE_SIZE, decodes it again at a
     * power-of-two inSampleSize by the same rule as loadPackageTextures, so the file is read twice
     * in that case. A file BitmapFactory cannot decode gives a null bitmap, and getWidth then
     * throws to the caller.
     */
    public static Bitmap loadScaledBitmap(String file_location, int TEXTURE_SIZE) {
        Bitmap bitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        options.inSampleSize = 1;
        bitmap = BitmapFactory.decodeFile(file_location, options);

        int max_texture = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (max_texture > TEXTURE_SIZE) {
            int samplingRate = 2;

            while (TEXTURE_SIZE < max_texture / samplingRate) {
                samplingRate *= 2;
            }

            bitmap.recycle();
            bitmap = null;

            options.inScaled = true;
            options.inSampleSize = samplingRate;
            Log.i(TAG, "SamplingRate is modified to : " + samplingRate);

            bitmap = BitmapFactory.decodeFile(file_location, options);
        }

        return bitmap;
    }

    /**
     * Reads the name list of a bone file and converts each name with boneNameToId, returning ids
     * in file order; names missing from that table come back as -1. Layout: a little-endian int
     * count, then per bone an int byte length followed by that many name bytes. Any failure
     * returns null.
     */
    public static int[] loadBoneIds(String file_location) {

        FileInputStream file_inputstream = null;
        FileChannel file_channel = null;
        ByteBuffer data_buffer = null;

        try {
            File file = new File(file_location);
            file_inputstream = new FileInputStream(file);
            file_channel = file_inputstream.getChannel();
            // Reads the whole file into one heap buffer sized from File.length and marks it
            // little-endian; rewind moves the position back to 0 after read left it at the end.
            // Every file reader in this class uses this pattern.
            data_buffer = ByteBuffer.allocate((int) file.length());
            data_buffer.order(ByteOrder.LITTLE_ENDIAN);
            file_channel.read(data_buffer);
            data_buffer.rewind();

            int totalNumBones = data_buffer.getInt();
            int[] boneIds = new int[totalNumBones];

            for (int i = 0; i < totalNumBones; i++) {
                int stringLength = data_buffer.getInt();
                byte[] stringData = new byte[stringLength];
                data_buffer.get(stringData);
                // new String(bytes) uses the platform default charset, and names must match
                // boneNameToId's strings exactly, case included.
                boneIds[i] = boneNameToId(new String(stringData));
            }

            return boneIds;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - File not found");

        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - Load io xxception");
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - Out of memory");

        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - Error unknow");
        } finally {
            try {
                if (file_channel != null) {
                    file_channel.close();
                }
                if (file_inputstream != null) {
                    file_inputstream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "BoneLoader - Load io xxception");
                // This return runs inside finally, so when closing fails it replaces the boneIds
                // result of the try block with null.
                return null;
            }
        }

        return null;
    }

	/**
	 * Fills bones from a bone file laid out as: int count; count length-prefixed names; count
	 * length-prefixed parent names; then four blocks of count float triples in the order read
	 * below. Bone i in file order goes to slot mapping[i]. Reading is strictly sequential, so
	 * every block is consumed in full. Any exception is logged and ends the load, leaving bones
	 * filled only up to that point.
	 */
	public static void loadBones(ArrayList<Joint> bones, String file_location, int[] mapping) {

        FileInputStream file_inputstream = null;
        FileChannel file_channel = null;
        ByteBuffer data_buffer = null;

        try {
            File file = new File(file_location);
            file_inputstream = new FileInputStream(file);
            file_channel = file_inputstream.getChannel();
            data_buffer = ByteBuffer.allocate((int) file.length());
            data_buffer.order(ByteOrder.LITTLE_ENDIAN);
            file_channel.read(data_buffer);
            data_buffer.rewind();

            int totalNumBones = data_buffer.getInt();

// LOAD BONE NAME
            for (int i = 0; i < totalNumBones; i++) {
                // A fresh Joint per bone replaces the placeholder. All names are placed before any
                // parent is looked up, so a parent may come later in the file than its child.
                Joint bone = new Joint();

                int stringLength = data_buffer.getInt();
                byte[] stringData = new byte[stringLength];
                data_buffer.get(stringData);
                bone.setName(new String(stringData));

                int index = mapping[i];

                bones.set(index, bone);
            }

// LOAD PARENT NAME
            for (int i = 0; i < totalNumBones; i++) {
                int index = mapping[i];

                int stringLength = data_buffer.getInt();
                byte[] stringData = new byte[stringLength];
                data_buffer.get(stringData);

                // findBoneIndex scans the whole list, placeholders included, and returns the first
                // slot with a matching name; no match gives -1, which marks the bone as a root.
                // Example: with mapping {2,0,1} and bone 1's parent named like bone 0, the joint
                // in slot 0 gets parent index 2 and slot 2 records child 0.
                int parent_index = findBoneIndex(bones, new String(stringData));

                bones.get(index).setJointIndex(parent_index);
                if (parent_index != -1) {

                    bones.get(parent_index).addIndex(index);
                } else {
                    Log.i(TAG, "Find Root : " + index);
                }
            }

            // First triple per bone: stored unchanged with setScale and also turned by
            // eulerToQuaternion, which reads it as X, Y, Z angles in degrees, into the quaternion
            // for setOrientation.
            for (int i = 0; i < totalNumBones; i++) {
                int index = mapping[i];

                float[] scale = new float[3];
                scale[0] = data_buffer.getFloat();
                scale[1] = data_buffer.getFloat();
                scale[2] = data_buffer.getFloat();

                bones.get(index).setScale(scale);

                final Quaternion orientation = eulerToQuaternion(scale);

                bones.get(index).setOrientation(orientation);
            }

            // Second triple per bone, stored unchanged with setAngles; fillBlendTargetMeshWithIds
            // keeps exactly this block.
            for (int i = 0; i < totalNumBones; i++) {
                int index = mapping[i];

                float[] angle = new float[3];
                angle[0] = data_buffer.getFloat();
                angle[1] = data_buffer.getFloat();
                angle[2] = data_buffer.getFloat();

                bones.get(index).setAngles(angle);

            }

            // Third triple per bone: stored as the position and, through eulerToQuaternion, also
            // converted into the quaternion passed to setRotation.
            for (int i = 0; i < totalNumBones; i++) {
                int index = mapping[i];

                float[] rotation = new float[3];
                rotation[0] = data_buffer.getFloat();
                rotation[1] = data_buffer.getFloat();
                rotation[2] = data_buffer.getFloat();

                bones.get(index).setPosition(rotation);

                final Quaternion absOrientation = eulerToQuaternion(rotation);

                bones.get(index).setRotation(absOrientation);
            }

            // Fourth and last triple block, the pivot; it is cloned before being stored.
            for (int i = 0; i < totalNumBones; i++) {
                int index = mapping[i];

                float[] rotation = new float[3];
                rotation[0] = data_buffer.getFloat();
                rotation[1] = data_buffer.getFloat();
                rotation[2] = data_buffer.getFloat();

                Joint bone = bones.get(index);
                bone.setPivot(rotation.clone());

            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - File not found");

        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - Load io xxception");
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - Out of memory");

        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - Error unknow");
        } finally {
            try {
                if (file_channel != null) {
                    file_channel.close();
                }
                if (file_inputstream != null) {
                    file_inputstream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "BoneLoader - Load io xxception");
            }
        }


    }

    /**
     * Reads only the name list of a bone file, in the loadBones layout, and returns in file order
     * the names that contain zHairAni anywhere, case-sensitively. Returns an empty list when
     * nothing matches and null on any failure, including a failure to close the file.
     */
    public static ArrayList<String> findHairAniNames(String txt_location) {

        FileInputStream file_inputstream = null;
        FileChannel file_channel = null;
        ByteBuffer data_buffer = null;
        ArrayList<String> boneNames = new ArrayList<String>();

        try {
            File file = new File(txt_location);
            file_inputstream = new FileInputStream(file);
            file_channel = file_inputstream.getChannel();
            data_buffer = ByteBuffer.allocate((int) file.length());
            data_buffer.order(ByteOrder.LITTLE_ENDIAN);
            file_channel.read(data_buffer);
            data_buffer.rewind();

            int totalNumBones = data_buffer.getInt();

// LOAD BONE NAME
            for (int i = 0; i < totalNumBones; i++) {


                int stringLength = data_buffer.getInt();
                byte[] stringData = new byte[stringLength];
                data_buffer.get(stringData);
                String name = new String(stringData);

                if( name.contains("zHairAni")) {
                    boneNames.add(name);
                }
            }

            return boneNames;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - File not found");

        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - Load io xxception");
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - Out of memory");

        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - Error unknow");
        } finally {
            try {
                if (file_channel != null) {
                    file_channel.close();
                }
                if (file_inputstream != null) {
                    file_inputstream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "BoneLoader - Load io xxception");
                return null;
            }
        }


        return null;
    }

    /**
     * Loads hair joints from a bone file and then their keyframes from an animation file, keeping
     * only bones whose names contain zHairAni. Matching bones fill bones from slot 0 in file
     * order, so the list needs at least as many slots as there are matches; spare slots keep the
     * placeholder. Slots are found again by name through findBoneIndex rather than by a mapping,
     * so two hair bones with the same name both resolve to the first.
     */
    public static void loadHairBones(ArrayList<Joint> bones, String txt_location, String file_location, ArrayList<String> boneNames) {

        FileInputStream file_inputstream = null;
        FileInputStream file_inputstream1 = null;
        FileChannel file_channel = null;
        FileChannel file_channel1 = null;
        ByteBuffer data_buffer = null;
        ArrayList<String> boneName = new ArrayList<String>();

        try{
            File file = new File(txt_location);
            file_inputstream = new FileInputStream(file);
            file_channel = file_inputstream.getChannel();
            data_buffer = ByteBuffer.allocate((int) file.length());
            data_buffer.order(ByteOrder.LITTLE_ENDIAN);
            file_channel.read(data_buffer);
            data_buffer.rewind();

            int totalNumBones = data_buffer.getInt();

//LOAD BONE NAME
            int count = 0 ;
            for (int i = 0; i < totalNumBones; i++) {

                int stringLength = data_buffer.getInt();

                byte[] stringData = new byte[stringLength];
                data_buffer.get(stringData);
                // Every name is kept, matching or not, so boneName.get(i) lines up with the i-th
                // entry of each later block and with joint i of the animation file.
                boneName.add(i, new String(stringData));

                if(boneName.get(i).contains("zHairAni") ) {

                    Joint bone = new Joint();
                    bone.setName(boneName.get(i));
                    bones.set(count++, bone);
                }
            }

//LOAD PARENT NAME
            for (int i = 0; i < totalNumBones; i++) {

                int stringLength = data_buffer.getInt();

                byte[] stringData = new byte[stringLength];
                data_buffer.get(stringData);
                String bonePName =  new String(stringData);

                // The parent name is always read to keep the buffer aligned, but linking happens
                // only for hair bones. A parent outside the hair set is not in bones, so
                // findBoneIndex returns -1 and the bone is logged as a root.
                if( boneName.get(i).contains("zHairAni"))
                {
                    int current_index = findBoneIndex(bones, boneName.get(i));
                    int parent_index = findBoneIndex(bones, bonePName);

                    bones.get(current_index).setJointIndex(parent_index);
                    if (parent_index != -1) {

                        bones.get(parent_index).addIndex(current_index);
                    }else {
                        Log.i(TAG, "Find Root : " + current_index);
                    }
                }

            }

//LOAD BONE SCALE
            for (int i = 0; i < totalNumBones; i++) {

                // As in loadBones, the four triple blocks are read for every bone; entries of
                // non-hair bones are read and dropped so the next block starts at the right
                // offset.
                float[] scale = new float[3];
                scale[0] = data_buffer.getFloat();
                scale[1] = data_buffer.getFloat();
                scale[2] = data_buffer.getFloat();

                if( boneName.get(i).contains("zHairAni")) {

                    int index = findBoneIndex(bones, boneName.get(i));                    bones.get(index).setScale(scale);

                    final Quaternion orientation = eulerToQuaternion(scale);

                    bones.get(index).setOrientation(orientation);
                }
            }

//LOAD BONE ANGLE
            for (int i = 0; i < totalNumBones; i++) {

                float[] angle = new float[3];
                angle[0] = data_buffer.getFloat();
                angle[1] = data_buffer.getFloat();
                angle[2] = data_buffer.getFloat();

                if( boneName.get(i).contains("zHairAni"))
                {
                    int index = findBoneIndex(bones, boneName.get(i));
                    bones.get(index).setAngles(angle);
                }
            }
// LOAD BONE POS
            for (int i = 0; i < totalNumBones; i++) {

                float[] rotation = new float[3];
                rotation[0] = data_buffer.getFloat();
                rotation[1] = data_buffer.getFloat();
                rotation[2] = data_buffer.getFloat();

                if( boneName.get(i).contains("zHairAni"))
                {
                    int index = findBoneIndex(bones, boneName.get(i));

                    bones.get(index).setPosition(rotation);
                    final Quaternion absOrientation = eulerToQuaternion(rotation);
                    bones.get(index).setRotation(absOrientation);
                }
            }
//LOAD PIVOT
            for (int i = 0; i < totalNumBones; i++) {

                float[] rotation = new float[3];
                rotation[0] = data_buffer.getFloat();
                rotation[1] = data_buffer.getFloat();
                rotation[2] = data_buffer.getFloat();



                if( boneName.get(i).contains("zHairAni"))
                {
                    int index = findBoneIndex(bones, boneName.get(i));
                    bones.get(index).setPivot(rotation.clone());
                }
            }



//LOAD BONE ANIMATION
            File file2 = new File(file_location);
            // Second file, animation data: int joint count, int keyframe count, one float time per
            // keyframe, then three blocks (stored below as scales, rotations, angles), each with
            // one float triple per joint per keyframe, keyframe-major. data_buffer is reused for
            // it; this stream and channel are closed separately in finally.
            file_inputstream1 = new FileInputStream(file2);
            file_channel1 = file_inputstream1.getChannel();
            data_buffer = ByteBuffer.allocate((int) file2.length());
            data_buffer.order(ByteOrder.LITTLE_ENDIAN);
            file_channel1.read(data_buffer);
            data_buffer.rewind();

            int numJoints = data_buffer.getInt();
            int numKeyFrames = data_buffer.getInt();

            float[] frameRates = new float[numKeyFrames];
            float[] scales = new float[numKeyFrames * numJoints * 3];
            float[] angles = new float[numKeyFrames * numJoints * 3];
            float[] rotations = new float[numKeyFrames * numJoints * 3];

            for (int i = 0; i < numKeyFrames; i++) {
                frameRates[i] = data_buffer.getFloat();
            }

            // The triple for joint i of keyframe y starts at y * numJoints * 3 + i * 3. Example:
            // with 10 joints, keyframe 2, joint 4 fills indices 72 to 74.
            for (int y = 0; y < numKeyFrames; y++) {
                int offset = y * numJoints * 3;

                for (int i = 0; i < numJoints; i++) {
                    scales[offset + i * 3 + 0] = data_buffer.getFloat();
                    scales[offset + i * 3 + 1] = data_buffer.getFloat();
                    scales[offset + i * 3 + 2] = data_buffer.getFloat();
                }
            }

            for (int y = 0; y < numKeyFrames; y++) {
                int offset = y * numJoints * 3;

                for (int i = 0; i < numJoints; i++) {
                    rotations[offset + i * 3 + 0] = data_buffer.getFloat();
                    rotations[offset + i * 3 + 1] = data_buffer.getFloat();
                    rotations[offset + i * 3 + 2] = data_buffer.getFloat();
                }
            }

            for (int y = 0; y < numKeyFrames; y++) {
                int offset = y * numJoints * 3;

                for (int i = 0; i < numJoints; i++) {
                    angles[offset + i * 3 + 0] = data_buffer.getFloat();
                    angles[offset + i * 3 + 1] = data_buffer.getFloat();
                    angles[offset + i * 3 + 2] = data_buffer.getFloat();
                }
            }


            float[] f_angles = new float[3];
            float[] f_rotations = new float[3];
            float[] f_scales = new float[3];

            // Joint k of the animation file is matched to the k-th name of the bone file, so both
            // files must list joints in the same order, and an animation with more joints than the
            // bone file makes boneName.get(k) throw, which the catch turns into a log. The first
            // block goes through eulerToQuaternion and the second is passed to the keyframe as a
            // triple.
            for (int i = 0; i < numKeyFrames; i++) {
                final float currentTime = frameRates[i];
                int offset = i * numJoints * 3;

                for (int k = 0; k < numJoints; k++) {

                    f_angles[0] = angles[k * 3 + offset + 0];
                    f_angles[1] = angles[k * 3 + offset + 1];
                    f_angles[2] = angles[k * 3 + offset + 2];

                    f_rotations[0] = rotations[k * 3 + offset + 0];
                    f_rotations[1] = rotations[k * 3 + offset + 1];
                    f_rotations[2] = rotations[k * 3 + offset + 2];

                    f_scales[0] = scales[k * 3 + offset + 0];
                    f_scales[1] = scales[k * 3 + offset + 1];
                    f_scales[2] = scales[k * 3 + offset + 2];

                    final Quaternion qOrientation = eulerToQuaternion(f_scales);

                    Keyframe keyFrame = new Keyframe(i, currentTime, qOrientation, f_rotations);
                    if( boneName.get(k).contains("zHairAni"))
                    {
                        int index = findBoneIndex(bones, boneName.get(k));
                        bones.get(index).addKeyframe(keyFrame);
                    }
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - File not found");

        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - Load io xxception");
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - Out of memory");

        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - Error unknow");
        } finally {
            try {
                if (file_channel != null) file_channel.close();
                if (file_inputstream != null) file_inputstream.close();

                if (file_channel1 != null) file_channel1.close();
                if (file_inputstream1 != null) file_inputstream1.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "BoneLoader - Load io xxception");
            }
        }

    }

	/**
	 * Adds keyframes from an animation file, in the layout of loadHairBones' second file, placing
	 * joint k at slot mapping[k]; loadBones must already have filled those slots. Only
	 * FileNotFoundException and IOException are caught here, so a short file, a mapping shorter
	 * than the joint count or an out-of-range slot throws to the caller, unlike loadBones, which
	 * catches every Exception.
	 */
	public static void loadAnimationKeys(ArrayList<Joint> bones, String file_location, int[] mapping ) {

        FileInputStream file_inputstream = null;
        FileChannel file_channel = null;
        ByteBuffer data_buffer = null;
        try {
            File file = new File(file_location);
            file_inputstream = new FileInputStream(file);
            file_channel = file_inputstream.getChannel();
            data_buffer = ByteBuffer.allocate((int) file.length());
            data_buffer.order(ByteOrder.LITTLE_ENDIAN);
            file_channel.read(data_buffer);
            data_buffer.rewind();

            int numJoints = data_buffer.getInt();
            int numKeyFrames = data_buffer.getInt();

            // frameRates holds one float per keyframe, which becomes that keyframe's time value.
            float[] frameRates = new float[numKeyFrames];
            float[] scales = new float[numKeyFrames * numJoints * 3];
            float[] angles = new float[numKeyFrames * numJoints * 3];
            float[] rotations = new float[numKeyFrames * numJoints * 3];

            for (int i = 0; i < numKeyFrames; i++) {
                frameRates[i] = data_buffer.getFloat();
            }

            for (int y = 0; y < numKeyFrames; y++) {
                int offset = y * numJoints * 3;

                for (int i = 0; i < numJoints; i++) {
                    scales[offset + i * 3 + 0] = data_buffer.getFloat();
                    scales[offset + i * 3 + 1] = data_buffer.getFloat();
                    scales[offset + i * 3 + 2] = data_buffer.getFloat();
                }
            }

            for (int y = 0; y < numKeyFrames; y++) {
                int offset = y * numJoints * 3;

                for (int i = 0; i < numJoints; i++) {
                    rotations[offset + i * 3 + 0] = data_buffer.getFloat();
                    rotations[offset + i * 3 + 1] = data_buffer.getFloat();
                    rotations[offset + i * 3 + 2] = data_buffer.getFloat();
                }
            }

            for (int y = 0; y < numKeyFrames; y++) {
                int offset = y * numJoints * 3;

                for (int i = 0; i < numJoints; i++) {
                    angles[offset + i * 3 + 0] = data_buffer.getFloat();
                    angles[offset + i * 3 + 1] = data_buffer.getFloat();
                    angles[offset + i * 3 + 2] = data_buffer.getFloat();
                }
            }

            float[] f_scales = new float[3];
            float[] f_rotations = new float[3];
            float[] f_angles = new float[3];



            // Per keyframe, each joint's first-block triple becomes the orientation quaternion
            // through eulerToQuaternion (degrees) and its second-block triple is passed as is.
            // Keyframes are added in file order, so each joint receives them in ascending keyframe
            // index.
            for (int i = 0; i < numKeyFrames; i++) {
                final float currentTime = frameRates[i];
                int offset = i * numJoints * 3;

                for (int k = 0; k < numJoints; k++) {
                    int index = mapping[k];

                    f_scales[0] = scales[k * 3 + offset + 0];
                    f_scales[1] = scales[k * 3 + offset + 1];
                    f_scales[2] = scales[k * 3 + offset + 2];

                    f_rotations[0] = rotations[k * 3 + offset + 0];
                    f_rotations[1] = rotations[k * 3 + offset + 1];
                    f_rotations[2] = rotations[k * 3 + offset + 2];

                    f_angles[0] = angles[k * 3 + offset + 0];
                    f_angles[1] = angles[k * 3 + offset + 1];
                    f_angles[2] = angles[k * 3 + offset + 2];

                    final Quaternion qOrientation = eulerToQuaternion(f_scales);

                    Keyframe keyFrame = new Keyframe(i, currentTime, qOrientation, f_rotations);

                    bones.get(index).addKeyframe(keyFrame);


                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (file_channel != null) {
                    file_channel.close();
                }
                if (file_inputstream != null) {
                    file_inputstream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "AnimationLoader - Load io xxception");
            }
        }

    }

	/**
	 * Parses a mesh file into meshData. After an int flag word and an int vertex count, sections
	 * follow in bit order and only when their bit is set: bit 0 normals, 1 positions, 2 UVs, 3
	 * indices, 4 converting table, 5 bone names with four bone ids and four weights per vertex, 6
	 * offset triples. A bit that is set without its section in the file misreads everything after
	 * it.
	 */
	public static void readMeshData(MeshData meshData, String file_location, int LOD, Skeleton skeleton, boolean isBodyPart) {

        FileChannel fin = null;
        FileInputStream file_inputstream = null;

        try {
            File file = new File(file_location);
            // vertex count of the skinning data, set by the converting table and bone weight sections
            int skinVertexCount = 0;
            file_inputstream = new FileInputStream(file);
            fin = file_inputstream.getChannel();
            ByteBuffer data_buffer = ByteBuffer.allocate((int) file.length());
            data_buffer.order(ByteOrder.LITTLE_ENDIAN);
            fin.read(data_buffer) ;
            data_buffer.rewind();

            int flag = data_buffer.getInt();
            boolean version_2 = false;

            // Bit 0 gates only the normals; the vertex count follows the flag word whether or not
            // it is set.
            if (((flag & (1 << 0)) != 0)) version_2 = true;

            int vertexCount = data_buffer.getInt();

            ArrayList<String> boneNames = new ArrayList<String>();
            float[] offsets2D_temp = null;

    		/*
    		 * Normal Data 
    		 */

            float[] normals = null;
            if (version_2) {
                normals = new float[vertexCount * 3];

                for (int idx_v = 0; idx_v < vertexCount; idx_v++) {

                    // X is negated on read, for normals here and for the offset triples later;
                    // positions and UVs keep their stored values.
                    normals[idx_v * 3 + 0] = -data_buffer.getFloat();
                    normals[idx_v * 3 + 1] = data_buffer.getFloat();
                    normals[idx_v * 3 + 2] = data_buffer.getFloat();

                }
            }

    		/*
    		 * Mesh Position Data 
    		 */

            float[] skinnableVertices = null;
            if (((flag & (1 << 1)) != 0))
            {
                skinnableVertices = new float[vertexCount * 3];

                // Positions are a flat vertexCount * 3 array and UVs a vertexCount * 2 array, read
                // without any per-vertex grouping.
                for (int i = 0; i < skinnableVertices.length; i++) {
                    skinnableVertices[i] = data_buffer.getFloat();
                }
            }

    		/*
    		 * Mesh UV Data 
    		 */

            float[] uvs = null;
            if (((flag & (1 << 2)) != 0))
            {
                uvs = new float[vertexCount * 2];

                for (int i = 0; i < uvs.length; i++) {
                    uvs[i] = data_buffer.getFloat();
                }
            }

    		/*
    		 * Index Data 
    		 */

            short[] skinnableIndices = null;
            if (((flag & (1 << 3)) != 0))
            {
                int indexCount = data_buffer.getInt();
                skinnableIndices = new short[indexCount];

                for (int i = 0; i < skinnableIndices.length; i++) {
                    // Each index is stored as a 4-byte int and narrowed to short, so only values
                    // up to 32767 come through unchanged; 40000 would become -25536.
                    skinnableIndices[i] = Integer.valueOf(data_buffer.getInt()).shortValue();
                }
            }

    		/*
    		 * ConvertingTable Data 
    		 */

            int[] skinnableIndex = null;
            // One int per skinned vertex; computeSkinPartWeights uses each entry as triangleIndex
            // to pick that vertex's triple from the bit 6 offsets. Its length sets
            // skinVertexCount, which the branch without a bone section relies on.
            if (((flag & (1 << 4)) != 0))
            {
                skinVertexCount = data_buffer.getInt();

                skinnableIndex = new int[skinVertexCount];

                for (int i = 0; i < skinnableIndex.length; i++) {
                    skinnableIndex[i] = data_buffer.getInt();
                }
            }

            float[] alphas = null;
            float[] jointWeights = null;
            if (((flag & (1 << 5)) != 0))
            {

                int[] ids_temp;
                int[] name_index;

                int totalBoneNumber = data_buffer.getInt();

                // ids_temp maps a file-local bone slot to a global id and has a fixed 300 entries,
                // so a mesh can list at most 300 bones. The name_index ints come before the names
                // in the file.
                ids_temp = new int[300];
                name_index = new int[totalBoneNumber];

                for (int i = 0; i < totalBoneNumber; i++) {
                    name_index[i] = data_buffer.getInt();
                }

                for (int i = 0; i < totalBoneNumber; i++) {
                    int stringLength = data_buffer.getInt();
                    byte[] stringData = new byte[stringLength];
                    data_buffer.get(stringData);
                    String boneName = new String(stringData);

                    // Body parts resolve names through boneNameToId's fixed table, where unknown
                    // names give -1. Other parts use the slot of the joint with the same name in
                    // the parent skeleton's joint list or, when there is no parent, the file's own
                    // bone order.
                    if (isBodyPart)
                    {
                        ids_temp[i] = NativeImporter.boneNameToId(boneName);
                    }
                    else
                    {

                        if(skeleton.getParent() != null)
                        {
                            ids_temp[i] = NativeImporter.findBoneIndex(skeleton.getParent().getJoints(), boneName) ;
                        }
                        else
                        {
                            ids_temp[i] = i;
                        }
                    }
                    boneNames.add(boneName);
                }


                // The bone section carries its own vertex count, which overrides the one from the
                // converting table.
                skinVertexCount = data_buffer.getInt();

                final int fourBoneWeights = 4;

                alphas = new float[skinVertexCount * fourBoneWeights];
                jointWeights = new float[skinVertexCount * fourBoneWeights];

                for (int idx_v = 0; idx_v < skinVertexCount; idx_v++) {

                    for (int idx_f = idx_v * fourBoneWeights; idx_f < (idx_v + 1) * fourBoneWeights; idx_f++) {
                        int id = data_buffer.getInt();

                        // Ids of 300 or more are logged and replaced by the value in ids_temp[0],
                        // which is then itself used as the index. Example: if ids_temp[0] is 65,
                        // an id of 400 becomes 65 and the slot takes ids_temp[65].
                        if(id >= ids_temp.length)
                        {
                            Log.e(TAG, "ID is not valid!! id : " + id);
                            id = ids_temp[0];
                        }
                        // Stored as a float: the global id minus LOD, clamped at 0. Example: id 75
                        // with LOD 2 gives 73, and id 1 with LOD 2 gives -1, stored as 0. An
                        // unknown name's -1 likewise ends as 0 for any LOD of 0 or more.
                        alphas[idx_f] = ids_temp[id]  - LOD;
                        if (alphas[idx_f] < 0)
                            alphas[idx_f] = 0;
                    }

                    // The four weights follow the four ids of the same vertex and are stored as
                    // read, with no normalising.
                    for (int idx_f = idx_v * fourBoneWeights; idx_f < (idx_v + 1) * fourBoneWeights; idx_f++) {
                        jointWeights[idx_f] = data_buffer.getFloat();
                    }
                }

            }
            else
            {
                // bind every vertex to the hair_root joint (id 108)
                int[] hair_root_id = new int[300];

                for (int i = 0; i < 133; i++) {
                    hair_root_id[i] = NativeImporter.boneNameToId("hair_root");
                }

                // Without a bone section, skinVertexCount is the converting-table length, or 0
                // when bit 4 is also absent, which leaves both arrays empty. Every slot gets id
                // 108 minus LOD with weight 1, so each vertex is bound four times to the same
                // joint.
                final int fourBoneWeights = 4;
                alphas = new float[skinVertexCount * fourBoneWeights];
                jointWeights = new float[skinVertexCount * fourBoneWeights];

                for (int idx_v = 0; idx_v < skinVertexCount; idx_v++) {

                    for (int idx_f = idx_v * fourBoneWeights; idx_f < (idx_v + 1) * fourBoneWeights; idx_f++) {
                        alphas[idx_f] = 108  - LOD;
                        if (alphas[idx_f] < 0)
                            alphas[idx_f] = 0;
                    }

                    for (int idx_f = idx_v * fourBoneWeights; idx_f < (idx_v + 1) * fourBoneWeights; idx_f++) {
                        jointWeights[idx_f] = 1;
                    }
                }
            }

            float[] offsets2D = null;
            float[] boundMinimum = new float[3];


            // Each bound starts at 100000 and stays there when bit 6 is absent or no skeleton is
            // given; only computeSkinPartWeights replaces it.
            float VERY_LARGE_VALUE = 100000;
            boundMinimum[0] = VERY_LARGE_VALUE;
            boundMinimum[1] = VERY_LARGE_VALUE;
            boundMinimum[2] = VERY_LARGE_VALUE;

            if (((flag & (1 << 6)) != 0))
            {
                // The offset triple count is stored on its own, apart from vertexCount; X is
                // negated as with normals.
                final int offsetNumber2D_ = data_buffer.getInt();

                offsets2D_temp = new float[offsetNumber2D_ * 3];
                for (int i = 0; i < offsetNumber2D_; i++) {
                    offsets2D_temp[i * 3 + 0] = -data_buffer.getFloat();
                    offsets2D_temp[i * 3 + 1] = data_buffer.getFloat();
                    offsets2D_temp[i * 3 + 2] = data_buffer.getFloat();
                }


                // Auto weight calculation
                offsets2D = new float[skinVertexCount * 2];

                // offsets2D holds two floats per skinned vertex and is filled in place by
                // computeSkinPartWeights, which also returns the new bounds. No UVs or mask are
                // passed here, so every vertex counts toward the minimum distances.
                if (skeleton != null) {
                    boundMinimum = computeSkinPartWeights(skeleton, offsets2D_temp, skinnableIndex, alphas, offsets2D, skinnableIndices, null, null);
                } else {
                    // Without a skeleton the array keeps Java's default zeros; this loop writes
                    // zeros over its first skinVertexCount entries.
                    for (int i = 0; i < skinVertexCount; i++) {
                        offsets2D[i] = 0;
                    }
                }
            }

            // Index data is required: without bit 3, skinnableIndices is null, and this line
            // throws to the caller, since only I/O exceptions are caught here.
            meshData.setIndexCount(skinnableIndices.length);
            meshData.setVertexCount(vertexCount);

            meshData.setBoundX(boundMinimum[0]);
            meshData.setBoundY(boundMinimum[1]);
            meshData.setBoundZ(boundMinimum[2]);

            meshData.setNormals(normals);
            // setBoneIds receives the converting table (null without bit 4) and setBoneIndices the
            // LOD-adjusted ids built above.
            meshData.setBoneIds(skinnableIndex);

            meshData.setUvs(uvs);
            meshData.setBoneWeights(jointWeights);
            meshData.setBoneIndices(alphas);

            meshData.setPositions(skinnableVertices);
            meshData.setIndices(skinnableIndices);
            meshData.setOffsets2D(offsets2D);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
                if (file_inputstream != null) {
                    file_inputstream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "MeshLoader - Load io xxception");
            }
        }
    }

    /**
     * Distance from pointPos to the infinite line through lineStart and lineEnd, using X and Y
     * only; Z of every argument is ignored. Example: line (0,0) to (10,0) and point (5,3) give |0
     * - 30 + 0 - 0| / 10 = 3. Identical endpoints make the denominator 0, which yields NaN or
     * infinity, not an exception.
     */
    public static float pointLineDistance(float[] lineStart, float[] lineEnd, float[] pointPos) {
        double numerator = Math.abs((lineEnd[1] - lineStart[1]) * pointPos[0] - (lineEnd[0] - lineStart[0]) * pointPos[1] + lineEnd[0] * lineStart[1] - lineEnd[1] * lineStart[0]);
        double denominator = Math.sqrt((lineEnd[1] - lineStart[1]) * (lineEnd[1] - lineStart[1]) + (lineEnd[0] - lineStart[0]) * (lineEnd[0] - lineStart[0]));

        return (float) (numerator / denominator);
    }

    /**
     * Classifies each skinned vertex as left arm, right arm, neck, below the hip line or none, and
     * writes two floats per vertex into calculatedOffset2D: a code or distance in slot 0 and the
     * vertex X in slot 1. Positions come from normalVerts at triangleIndex[i] * 3, and
     * jointsWeights holds four bone ids per vertex as the callers build them. Returns {larger of
     * the smallest left and right arm distances, smallest height above the hip point, absolute
     * left collar X}, counting only vertices that pass the mask test.
     */
    public static float[] computeSkinPartWeights(Skeleton skeleton, float[] normalVerts, int[] triangleIndex, float[] jointsWeights, float[] calculatedOffset2D, short[] vertexIndexes, float[] skinnableUV, Bitmap alpha) {

        float VERY_LARGE_VALUE = 100000;
        float leftDistanceOffset = VERY_LARGE_VALUE;
        float rightDistanceOffset = VERY_LARGE_VALUE;
        float bottomDistanceOffset = VERY_LARGE_VALUE;
        float[] headPositionTemp = new float[3];
        int[] mask = null;
        int mask_width = 0;
        int mask_height = 0;

        if (alpha != null)
        {
            // The mask's width and height set the pixel grid used to sample each vertex's UV
            // below; with a mask, skinnableUV must hold two floats per vertex.
            mask = new int[alpha.getWidth() * alpha.getHeight()];
            alpha.getPixels(mask, 0, alpha.getWidth(), 0, 0, alpha.getWidth(), alpha.getHeight());

            mask_width = alpha.getWidth();
            mask_height = alpha.getHeight();
        }

        // Seven reference points are read from the skeleton by fixed bone id; the local names say
        // which body point each is taken to be, and the thresholds below (18, 9 and the 0.8
        // factors) are in the units of the mesh positions.
        float[] headPosition = skeleton.getBonePosition(75);
        float[] neckPosition = skeleton.getBonePosition(65);
        float[] leftCollar = skeleton.getBonePosition(70);
        float[] rightCollar = skeleton.getBonePosition(71);
        float[] leftElbow = skeleton.getBonePosition(10);
        float[] rightElbow = skeleton.getBonePosition(34);
        float[] hipCorePos = skeleton.getBonePosition(50);

        final float pointOfNoReturn = 0.8f;
        // Half the horizontal collar span scaled by 0.8: collars at X 20 and -20 give 40 / 2 * 0.8
        // = 16. Vertices in the second neck test must have an absolute X under this.
        float distanceFromLeftToRightCollar = Math.abs(leftCollar[0]-rightCollar[0])/2*pointOfNoReturn;

        for (int i = 0; i < calculatedOffset2D.length / 2; i++)
        {

            AvatarTypes.BodyPart bodyPart = AvatarTypes.BodyPart.PART_NONE;
            // hasAlphaValue stays true when no mask is given, so then every vertex may lower the
            // minima.
            boolean hasAlphaValue = true;

            if (alpha != null)
            {
                float alphaValue = 0;

                // The mask is sampled at (u * width, (1 - v) * height). With a 512-pixel mask, uv
                // (0.25, 0.75) reads pixel (128, 128). Only the low byte of the ARGB colour (the
                // blue channel) is used. Any value under 255 keeps the vertex out of the minimum
                // distances below, but it is still classified. A u of 1.0 or a v of 0 is clamped
                // to the last column or row.
                int alpha_colour = alpha.getPixel(Math.min((int)(skinnableUV[i * 2 + 0] * mask_width), mask_width - 1), Math.min((int)((1.0f - skinnableUV[i * 2 + 1]) * mask_height), mask_height - 1)) & 0x000000ff;
                alphaValue = (float)alpha_colour / 255.0f;
                if (alphaValue < 1.0f)
                {
                    hasAlphaValue = false;
                }
            }

            // checking if arms or hands
            boolean isHand = false;
            boolean isUpperArm = false;
            boolean isShoulderL = false;
            boolean isHand2 = false;
            boolean isUpperArm2 = false;
            boolean isShoulderR = false;

            // Any of the four bone ids can mark an arm: 70, 0 or 2 to 23 for the left side and 71,
            // 24 or 26 to 47 for the right. A vertex with ids from both sides ends as RIGHT_ARM
            // because that test runs second; ids 1 and 25 mark neither side.
            for ( int j = 0; j < 4; j++)
            {
                int jointIndex = (int)jointsWeights[i * 4 + j];
                // Left
                if (jointIndex == 70)
                {
                    isShoulderL = true;
                }
                if (jointIndex == 0)
                {
                    isHand = true;
                }
                if ( jointIndex >= 2 && jointIndex <= 23 )
                {
                    isUpperArm = true;
                }

                // Right
                if (jointIndex == 71)
                {
                    isShoulderR = true;
                }
                if (jointIndex == 24)
                {
                    isHand2 = true;
                }
                if ( jointIndex >= 26 && jointIndex <= 47 )
                {
                    isUpperArm2 = true;
                }

            }

            if(isShoulderL==true || isHand==true || isUpperArm==true)
            {
                bodyPart = AvatarTypes.BodyPart.LEFT_ARM;
            }
            if(isShoulderR==true || isHand2==true || isUpperArm2==true)
            {
                bodyPart = AvatarTypes.BodyPart.RIGHT_ARM;
            }

            // Distance to the head point drives the two neck tests. The first needs a distance
            // under 18 and an absolute X under half the X gap between left collar and head. The
            // second needs a distance from 18 up to 0.8 of the Y gap between head and neck points,
            // Z above 0, and absolute X under the collar range. Either one sets NECK, even for a
            // vertex already marked as an arm.
            headPositionTemp[0] = normalVerts[triangleIndex[i] * 3 + 0] - headPosition[0];
            headPositionTemp[1] = normalVerts[triangleIndex[i] * 3 + 1] - headPosition[1];
            headPositionTemp[2] = normalVerts[triangleIndex[i] * 3 + 2] - headPosition[2];

            float distanceHeadToVertex = vectorLength(headPositionTemp);
            // checking if neck
            if(distanceHeadToVertex<18 && Math.abs(normalVerts[triangleIndex[i] * 3 + 0])<Math.abs(leftCollar[0]-headPosition[0])/2)
            {
                bodyPart=AvatarTypes.BodyPart.NECK;
            } else if(distanceHeadToVertex>=18 && distanceHeadToVertex<(headPosition[1]-neckPosition[1])*0.80f && normalVerts[triangleIndex[i] * 3 + 2]>0 && Math.abs(normalVerts[triangleIndex[i] * 3 + 0])<distanceFromLeftToRightCollar)
            {
                bodyPart=AvatarTypes.BodyPart.NECK;
            }

            // checking if below the hip center
            if(bodyPart != AvatarTypes.BodyPart.LEFT_ARM && bodyPart != AvatarTypes.BodyPart.RIGHT_ARM)
            {
                headPositionTemp[0] = normalVerts[triangleIndex[i] * 3 + 0];
                headPositionTemp[1] = normalVerts[triangleIndex[i] * 3 + 1];
                headPositionTemp[2] = normalVerts[triangleIndex[i] * 3 + 2];

                if(headPositionTemp[1] < neckPosition[1])
                {
                    bodyPart = AvatarTypes.BodyPart.UNDER_HIP_CENTER;
                }
            }

            // Slot 0 codes: 200 for none or for an arm vertex farther than 9 from its arm line,
            // the distance to the elbow point for an arm vertex within 9, 210 for neck, and 230
            // plus the clamped height above the hip point for lower vertices. Example: a lower
            // vertex at Y 60 with the hip point at Y 50 gets 240; at Y 40 it gets 230.
            switch (bodyPart) {
                case PART_NONE:
                    calculatedOffset2D[i * 2 + 0] = 200;
                    calculatedOffset2D[i * 2 + 1] = normalVerts[triangleIndex[i] * 3 + 0];
                    break;
                case LEFT_ARM:
                    headPositionTemp[0] = normalVerts[triangleIndex[i] * 3 + 0];
                    headPositionTemp[1] = normalVerts[triangleIndex[i] * 3 + 1];
                    headPositionTemp[2] = normalVerts[triangleIndex[i] * 3 + 2];
                    // The arm line runs through the elbow and collar points in X and Y only, via
                    // pointLineDistance. Only vertices within 9 of it get a real distance, and
                    // only those that pass the mask test can lower leftDistanceOffset.
                    float distanceFromArm = pointLineDistance(leftElbow, leftCollar, headPositionTemp);
                    if (distanceFromArm<9)
                    {
                        headPositionTemp[0] = normalVerts[triangleIndex[i] * 3 + 0] - leftElbow[0];
                        headPositionTemp[1] = normalVerts[triangleIndex[i] * 3 + 1] - leftElbow[1];
                        headPositionTemp[2] = normalVerts[triangleIndex[i] * 3 + 2] - leftElbow[2];

                        float distanceFromPoint = vectorLength(headPositionTemp);
                        calculatedOffset2D[i * 2 + 0] = distanceFromPoint;
                        calculatedOffset2D[i * 2 + 1] = normalVerts[triangleIndex[i] * 3 + 0];
                        if(distanceFromPoint<leftDistanceOffset && hasAlphaValue)
                            leftDistanceOffset = distanceFromPoint;
                    }
                    else
                    {
                        calculatedOffset2D[i * 2 + 0] = 200;
                        calculatedOffset2D[i * 2 + 1] = normalVerts[triangleIndex[i] * 3 + 0];
                    }
                    break;
                case RIGHT_ARM:
                    headPositionTemp[0] = normalVerts[triangleIndex[i] * 3 + 0];
                    headPositionTemp[1] = normalVerts[triangleIndex[i] * 3 + 1];
                    headPositionTemp[2] = normalVerts[triangleIndex[i] * 3 + 2];
                    // Mirrors the left-arm case with the right-side points, lowering
                    // rightDistanceOffset instead.
                    float distanceFromArm2 = pointLineDistance(rightElbow, rightCollar, headPositionTemp);

                    if (distanceFromArm2<9)
                    {
                        headPositionTemp[0] = normalVerts[triangleIndex[i] * 3 + 0] - rightElbow[0];
                        headPositionTemp[1] = normalVerts[triangleIndex[i] * 3 + 1] - rightElbow[1];
                        headPositionTemp[2] = normalVerts[triangleIndex[i] * 3 + 2] - rightElbow[2];

                        float distanceFromPoint = vectorLength(headPositionTemp);
                        calculatedOffset2D[i * 2 + 0] = distanceFromPoint;
                        calculatedOffset2D[i * 2 + 1] = normalVerts[triangleIndex[i] * 3 + 0];
                        if(distanceFromPoint<rightDistanceOffset && hasAlphaValue)
                            rightDistanceOffset = distanceFromPoint;
                    }
                    else
                    {
                        calculatedOffset2D[i * 2 + 0] = 200;
                        calculatedOffset2D[i * 2 + 1] = normalVerts[triangleIndex[i] * 3 + 0];
                    }
                    break;
                case NECK:
                    calculatedOffset2D[i * 2 + 0] = 210;
                    calculatedOffset2D[i * 2 + 1] = normalVerts[triangleIndex[i] * 3 + 0];
                    break;
                case UNDER_HIP_CENTER:
                    float hipHeight = normalVerts[triangleIndex[i] * 3 + 1] - hipCorePos[1];
                    if (hipHeight<0)
                        hipHeight = 0;

                    calculatedOffset2D[i * 2 + 0] = hipHeight+230;
                    calculatedOffset2D[i * 2 + 1] = normalVerts[triangleIndex[i] * 3 + 0];
                    if(hipHeight<bottomDistanceOffset && hasAlphaValue)
                        bottomDistanceOffset = hipHeight;
                    break;
                default:
                    break;
            }
        }

        float[] bound_min = new float[3];
        // Bound X takes the larger of the two arm minima, so if either arm had no qualifying
        // vertex its minimum stays 100000 and becomes the result. Bound Y stays 100000 when no
        // lower vertex passed the mask test.
        float leastLeftRight = Math.max(leftDistanceOffset, rightDistanceOffset);
        bound_min[0] = leastLeftRight;
        bound_min[1] = bottomDistanceOffset;
        bound_min[2] = 0.0f;

        // Bound Z is the absolute X of the left collar point and does not depend on the vertices.
        float neckRange = Math.abs(leftCollar[0]);
        bound_min[2]+= neckRange;

        return bound_min;
    }

    /**
     * Reads a mesh-layout file but gives the target only the bit 6 offset triples (X negated) as
     * positions and their count as the vertex count. Unlike readMeshData, no vertex count follows
     * the flag word and sections 0 to 2 are not read, so the index section, when bit 3 is set,
     * starts right after the flag. The index and bone sections are parsed only to move past them.
     * With bit 2 set, an empty normals array goes to setOffsets.
     */
    public static void fillBlendTargetMesh(BlendTargetMesh blendTargetMesh, String file_location) {

    	FileChannel fin = null;
        FileInputStream file_inputstream = null;

        try {
            File file = new File(file_location);
            file_inputstream = new FileInputStream(file);
            fin = file_inputstream.getChannel();
            ByteBuffer data_buffer = ByteBuffer.allocate((int) file.length());
            data_buffer.order(ByteOrder.LITTLE_ENDIAN);
            fin.read(data_buffer) ;
            data_buffer.rewind();

            int flag = data_buffer.getInt();

            boolean version_2 = false;

            if (((flag & (1 << 0)) != 0)) version_2 = true;

            ArrayList<String> boneNames = new ArrayList<String>();
            float[] normals = ((flag & (1 << 2)) != 0) ? new float[0] : null;

            /*
             * Index Data
             */
            if (((flag & (1 << 3)) != 0))
            {
                int indexCount = data_buffer.getInt();
                short[] indices = new short[indexCount];

                for (int idx_i = 0; idx_i < indexCount; idx_i++) {
                    indices[idx_i] = Integer.valueOf(data_buffer.getInt()).shortValue();
                }
            }

            if (((flag & (1 << 5)) != 0))
            {

                int totalBoneNumber = data_buffer.getInt();
                int[] name_index = new int[totalBoneNumber];

                for (int i = 0; i < totalBoneNumber; i++) {
                    name_index[i] = data_buffer.getInt();
                }

                for (int i = 0; i < totalBoneNumber; i++) {
                    int stringLength = data_buffer.getInt();
                    byte[] stringData = new byte[stringLength];
                    data_buffer.get(stringData);

                    boneNames.add(new String(stringData));
                }

                int totalVerticesForBone = data_buffer.getInt();

                final int fourBoneWeights = 4;

                int[] ids_temp_chest = new int[totalVerticesForBone * fourBoneWeights];
                float[] jointWeights = new float[totalVerticesForBone * fourBoneWeights];

                for (int idx_v = 0; idx_v < totalVerticesForBone; idx_v++) {
                    for (int idx_f = idx_v * fourBoneWeights; idx_f < (idx_v + 1) * fourBoneWeights; idx_f++) {

                        int id = data_buffer.getInt();
                        // Ids at or beyond the file's bone count become 0 here.
                        if (id >= totalBoneNumber) {
                            id = 0;
                        }

                        ids_temp_chest[idx_f] = id;
                    }

                    for (int idx_f = idx_v * fourBoneWeights; idx_f < (idx_v + 1) * fourBoneWeights; idx_f++) {
                        jointWeights[idx_f] = data_buffer.getFloat();

                    }
                }
            }


            float[] offsets = null;
            int offsetNumber2D;

            if (((flag & (1 << 6)) != 0)) {
                offsetNumber2D = data_buffer.getInt();
                offsets = new float[offsetNumber2D * 3];

                for (int i = 0; i < offsetNumber2D; i++) {
                    offsets[i * 3 + 0] =  -data_buffer.getFloat();
                    offsets[i * 3 + 1] = data_buffer.getFloat();
                    offsets[i * 3 + 2] = data_buffer.getFloat();
                }
            } else {
                // Without bit 6 the target gets vertex count 0 and null positions.
                offsetNumber2D = 0;
            }


            blendTargetMesh.setVertexCount(offsetNumber2D);
            blendTargetMesh.setPositions(offsets);
            if (((flag & (1 << 2)) != 0)) {
                blendTargetMesh.setOffsets(normals);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
                if (file_inputstream != null) {
                    file_inputstream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "BlendTargetMeshLoader - Load io xxception");
            }
        }

    }

    /**
     * Reads a bone-layout file (the loadBones format) and keeps only the second triple block, the
     * one loadBones stores with setAngles, putting bone i's triple at offsets[mapping[i] * 3]. The
     * other blocks are read and dropped so the buffer stays aligned. offsets has totalNumBones
     * triples, so each mapping value must be below totalNumBones; slots no bone maps to stay 0.
     * Any exception is logged and leaves the target unset.
     */
    public static void fillBlendTargetMeshWithIds(BlendTargetMesh blendTargetMesh, String file_location, int[] mapping) {

    	FileInputStream file_inputstream = null;
        FileChannel file_channel = null;
        ByteBuffer data_buffer = null;

        try {
            File file = new File(file_location);
            file_inputstream = new FileInputStream(file);
            file_channel = file_inputstream.getChannel();
            data_buffer = ByteBuffer.allocate((int) file.length());
            data_buffer.order(ByteOrder.LITTLE_ENDIAN);
            file_channel.read(data_buffer);
            data_buffer.rewind();

            int totalNumBones = data_buffer.getInt();

// SKIP BONE NAMES
            for (int i = 0; i < totalNumBones; i++) {
                int stringLength = data_buffer.getInt();
                byte[] stringData = new byte[stringLength];
                data_buffer.get(stringData);
            }

            for (int i = 0; i < totalNumBones; i++) {
                int stringLength = data_buffer.getInt();
                byte[] stringData = new byte[stringLength];
                data_buffer.get(stringData);

            }

            for (int i = 0; i < totalNumBones; i++) {

                float[] scale = new float[3];
                scale[0] = data_buffer.getFloat();
                scale[1] = data_buffer.getFloat();
                scale[2] = data_buffer.getFloat();

            }

            float[] offsets = new float[totalNumBones * 3];

            for (int i = 0; i < totalNumBones; i++) {
                int index = mapping[i];

                offsets[index * 3 + 0] =  data_buffer.getFloat();
                offsets[index * 3 + 1] = data_buffer.getFloat();
                offsets[index * 3 + 2] = data_buffer.getFloat();
            }

            for (int i = 0; i < totalNumBones; i++) {

                float[] rotation = new float[3];
                rotation[0] = data_buffer.getFloat();
                rotation[1] = data_buffer.getFloat();
                rotation[2] = data_buffer.getFloat();
            }

            for (int i = 0; i < totalNumBones; i++) {
                float[] rotation = new float[3];
                rotation[0] = data_buffer.getFloat();
                rotation[1] = data_buffer.getFloat();
                rotation[2] = data_buffer.getFloat();
            }

            blendTargetMesh.setVertexCount(totalNumBones);
            blendTargetMesh.setPositions(offsets);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - File not found");

        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - Load io xxception");
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - Out of memory");

        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "BoneLoader - Error unknow");
        } finally {
            try {
                if (file_channel != null) {
                    file_channel.close();
                }
                if (file_inputstream != null) {
                    file_inputstream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "BoneLoader - Load io xxception");
            }
        }

    }

    /**
     * Loads a captured motion file into skeleton: body parameters, then per-frame positions and
     * orientations of tracked joints that become keyframes on mapped bones. If bytes 1 and 2 are
     * 'F' and 'X' the file is read in the versioned layout; otherwise it is read from byte 0 in
     * the older layout and the animation version is set to 0. Only I/O exceptions are caught, so a
     * truncated file throws to the caller.
     */
    public static void loadCustomAnimation(Skeleton skeleton, String file_location) {

        FileInputStream file_inputstream = null;
        FileChannel file_channel = null;
        ByteBuffer data_buffer = null;

        try {
            File file = new File(file_location);
            byte[] head = new byte[2];
            file_inputstream = new FileInputStream(file);
            file_channel = file_inputstream.getChannel();
            data_buffer = ByteBuffer.allocate((int) file.length());

            data_buffer.order(ByteOrder.LITTLE_ENDIAN);
            file_channel.read(data_buffer);
            data_buffer.rewind();
            // Byte 0 is skipped before the two marker bytes are compared; the older layout begins
            // its parameter count at byte 0, which the rewind below returns to.
            data_buffer.get(new byte[1]);
            data_buffer.get(head);

            if (head[0] == 'F' && head[1] == 'X') {
                int version = data_buffer.getInt();
                Log.i(TAG, "[c] Custom Animation version " + version);
                skeleton.setAnimationVersion(version);

                int parameterCount = data_buffer.getInt();
                float[] parameters = new float[parameterCount];
                for (int i = 0; i < parameterCount; i++) {
                    parameters[i] = data_buffer.getFloat();
                }

                // Parameters already set in skeleton.customParameters take precedence: a clone
                // becomes both the current and default parameters, and the file's values are read
                // only to move past them.
                if (skeleton.customParameters != null) {
                    float[] values = skeleton.customParameters.clone();
                    skeleton.setParameters(values);
                    skeleton.setDefaultParameters(values);
                } else {
                    float[] values = new float[26];
                    // A 16-value list is widened to 26: values 0 to 13 are copied, slots 14, 16,
                    // 18 and 20 take value 14, slots 22 and 24 take value 15, and each odd slot
                    // from 15 to 25 is 0. Lists of any other length are used as read.
                    if (parameterCount == 16) {
                        // expand the 16-value layout to 26 values
                        for (int i = 0; i < 14; i++) {
                            values[i] = parameters[i];
                        }
                        float first = parameters[14];
                        float second = parameters[15];
                        values[14] = first;
                        values[15] = 0.0f;
                        values[16] = first;
                        values[17] = 0.0f;
                        values[18] = first;
                        values[19] = 0.0f;
                        values[20] = first;
                        values[21] = 0.0f;
                        values[22] = second;
                        values[23] = 0.0f;
                        values[24] = second;
                        values[25] = 0.0f;
                    } else {
                        values = parameters.clone();
                    }
                    // Value 4 is lowered by 0.05 when positive, so 0.30 becomes 0.25; at 0 or
                    // below it is left alone. A list of fewer than five values makes this index
                    // throw.
                    if (values != null && values[4] > 0.0f) {
                        values[4] -= 0.05f;
                    }
                    skeleton.setParameters(values);
                    skeleton.setDefaultParameters(values);
                }

                // The A-pose count is only logged when it differs; 25 triples are read regardless,
                // so a file with another count is misread from here on.
                if (data_buffer.getInt() != 75) {
                    Log.e(TAG, "[c] APOSE joint count didn't match");
                }
                float[] aPose = new float[75];
                for (int i = 0; i < 25; i++) {
                    aPose[i * 3 + 0] = data_buffer.getFloat();
                    aPose[i * 3 + 1] = data_buffer.getFloat();
                    aPose[i * 3 + 2] = data_buffer.getFloat();
                }

                // Four float lists follow, each prefixed by its own count, and are handed to the
                // skeleton in file order.
                int firstCount = data_buffer.getInt();
                float[] firstValues = new float[firstCount];
                for (int i = 0; i < firstCount; i++) {
                    firstValues[i] = data_buffer.getFloat();
                }
                skeleton.setFirstValues(firstValues);

                int secondCount = data_buffer.getInt();
                float[] secondValues = new float[secondCount];
                for (int i = 0; i < secondCount; i++) {
                    secondValues[i] = data_buffer.getFloat();
                }
                skeleton.setSecondValues(secondValues);

                int thirdCount = data_buffer.getInt();
                float[] thirdValues = new float[thirdCount];
                for (int i = 0; i < thirdCount; i++) {
                    thirdValues[i] = data_buffer.getFloat();
                }
                skeleton.setThirdValues(thirdValues);

                int fourthCount = data_buffer.getInt();
                float[] fourthValues = new float[fourthCount];
                for (int i = 0; i < fourthCount; i++) {
                    fourthValues[i] = data_buffer.getFloat();
                }
                skeleton.setFourthValues(fourthValues);

                int frameCount = data_buffer.getInt();
                for (int frame = 0; frame < frameCount; frame++) {
                    // Keyframe times are fixed at 30 per second from the frame index, so frame 45
                    // gets 1.5. The float at the start of each frame is read and discarded.
                    float currentTime = frame / 30.0f;
                    data_buffer.getFloat();

                    if (data_buffer.getInt() != 75) {
                        Log.e(TAG, "[c] jointPosCount count didn't match");
                    }
                    float[] jointPositions = new float[75];
                    for (int i = 0; i < 25; i++) {
                        jointPositions[i * 3 + 0] = data_buffer.getFloat();
                        jointPositions[i * 3 + 1] = data_buffer.getFloat();
                        jointPositions[i * 3 + 2] = data_buffer.getFloat();
                    }

                    // Each frame holds 25 position triples and 25 orientation quadruples; as with
                    // the A-pose, a different stored count is only logged and exactly 25 entries
                    // are read. Tracking states are read by their stored count.
                    if (data_buffer.getInt() != 100) {
                        Log.e(TAG, "[c] jointOrientCount count didn't match");
                    }
                    float[] jointOrientations = new float[100];
                    for (int i = 0; i < 25; i++) {
                        jointOrientations[i * 4 + 0] = data_buffer.getFloat();
                        jointOrientations[i * 4 + 1] = data_buffer.getFloat();
                        jointOrientations[i * 4 + 2] = data_buffer.getFloat();
                        jointOrientations[i * 4 + 3] = data_buffer.getFloat();
                    }

                    int trackingStateCount = data_buffer.getInt();
                    if (trackingStateCount != 25) {
                        Log.e(TAG, "[c] trackingStateCount count didn't match");
                    }
                    int[] trackingStates = new int[trackingStateCount];
                    for (int i = 0; i < trackingStateCount; i++) {
                        trackingStates[i] = data_buffer.getInt();
                    }

                    // Only the first 21 tracked joints are applied; trackingJointToBoneId maps
                    // each of 0 to 20 to a bone, so the -1 check never skips any of them.
                    for (int k = 0; k < 21; k++) {
                        int boneId = trackingJointToBoneId(k);
                        if (boneId != -1) {
                            float offsetY;
                            if (boneId != 70 && boneId != 71) {
                                offsetY = 0.0f;
                            } else {
                                // Shoulder bones 70 and 71 get a Y offset set once: the first time
                                // tracked joint 20's Y (index 61) is more than 0.5 above the
                                // shoulder's Y after scaling by 100. Example: 1.50 and 1.40 give
                                // 150 - 140 - 0.5 = 9.5. The result is always above 0, so once set
                                // it is never recomputed.
                                if (skeleton.shoulderOffsetY == 0.0f && jointPositions[61] * 100.0f > jointPositions[k * 3 + 1] * 100.0f + 0.5f) {
                                    skeleton.shoulderOffsetY = jointPositions[61] * 100.0f - jointPositions[k * 3 + 1] * 100.0f - 0.5f;
                                }
                                offsetY = skeleton.shoulderOffsetY;
                            }
                            float offsetZ = 0.0f;
                            float offsetX;
                            // The listed bone ids are exactly those of tracked joints 1 to 11 and
                            // 20, which take upperBodyOffsetX; tracked joints 0 and 12 to 19 take
                            // lowerBodyOffsetX and a Z offset of -5.
                            if (boneId != 61 && boneId != 72 && boneId != 89 && boneId != 75 && boneId != 70
                                    && boneId != 0 && boneId != 2 && boneId != 3 && boneId != 71 && boneId != 24
                                    && boneId != 26 && boneId != 27) {
                                offsetX = skeleton.lowerBodyOffsetX;
                                offsetZ = -5.0f;
                            } else {
                                offsetX = skeleton.upperBodyOffsetX;
                            }
                            // Positions are scaled by 100 and Z is negated before the offsets are
                            // added; the orientation quadruple goes into the Quaternion
                            // constructor in stored order.
                            float[] position = {offsetX + jointPositions[k * 3 + 0] * 100.0f,
                                    offsetY + jointPositions[k * 3 + 1] * 100.0f,
                                    offsetZ + -jointPositions[k * 3 + 2] * 100.0f};
                            float[] orientation = {jointOrientations[k * 4 + 0], jointOrientations[k * 4 + 1],
                                    jointOrientations[k * 4 + 2], jointOrientations[k * 4 + 3]};
                            Quaternion rotation = new Quaternion(orientation[0], orientation[1], orientation[2], orientation[3]);
                            // This layout passes 0 as the keyframe's tracking-state argument,
                            // while the older layout below passes the joint's stored state. Each
                            // keyframe also enables its joint.
                            Keyframe keyFrame = new Keyframe(frame, currentTime, null, rotation, position, null, 0, 1);
                            skeleton.getJoint(boneId).addKeyframe(keyFrame);
                            skeleton.getJoint(boneId).setEnabled(true);
                        }
                    }
                }
            } else {
                Log.e(TAG, "[c] No head FX! old version");
                skeleton.setAnimationVersion(0);
                data_buffer.rewind();

                int parameterCount = data_buffer.getInt();
                float[] parameters = new float[parameterCount];
                for (int i = 0; i < parameterCount; i++) {
                    parameters[i] = data_buffer.getFloat();
                }

                if (skeleton.customParameters != null) {
                    float[] values = skeleton.customParameters.clone();
                    skeleton.setParameters(values);
                    skeleton.setDefaultParameters(values);
                } else {
                    float[] values = new float[26];
                    if (parameterCount == 16) {
                        // expand the 16-value layout to 26 values
                        for (int i = 0; i < 14; i++) {
                            values[i] = parameters[i];
                        }
                        float first = parameters[14];
                        float second = parameters[15];
                        values[14] = first;
                        values[15] = 0.0f;
                        values[16] = first;
                        values[17] = 0.0f;
                        values[18] = first;
                        values[19] = 0.0f;
                        values[20] = first;
                        values[21] = 0.0f;
                        values[22] = second;
                        values[23] = 0.0f;
                        values[24] = second;
                        values[25] = 0.0f;
                    } else {
                        values = parameters.clone();
                    }
                    if (values != null && values[4] > 0.0f) {
                        values[4] -= 0.05f;
                    }
                    skeleton.setParameters(values);
                    skeleton.setDefaultParameters(values);
                }

                // Older layout: a one-byte name length, signed, so at most 127, then the name.
                // Only when the name is APose do a count and that many triples follow; otherwise
                // the next bytes are read as the root position.
                byte[] nameLength = new byte[1];
                data_buffer.get(nameLength);
                byte[] nameData = new byte[nameLength[0]];
                data_buffer.get(nameData);
                if (new String(nameData).equals("APose")) {
                    int aPoseCount = data_buffer.getInt();
                    float[] aPose = new float[aPoseCount * 3];
                    for (int i = 0; i < aPoseCount; i++) {
                        aPose[i * 3 + 0] = data_buffer.getFloat();
                        aPose[i * 3 + 1] = data_buffer.getFloat();
                        aPose[i * 3 + 2] = data_buffer.getFloat();
                    }
                }

                // Java evaluates array initialisers left to right, so the three floats are X, Y
                // and Z in file order.
                skeleton.setRootPosition(new float[]{data_buffer.getFloat(), data_buffer.getFloat(), data_buffer.getFloat()});

                float[] firstFramePosition = new float[3];
                int frame = 0;
                // Frames run until the buffer is exhausted, and a partial last frame throws
                // BufferUnderflowException. Each frame needs at least 21 joints, since joints 0 to
                // 20 are read below.
                while (data_buffer.remaining() > 0) {
                    data_buffer.getFloat();
                    float currentTime = frame / 30.0f;
                    int jointCount = data_buffer.getInt();
                    float[] jointPositions = new float[jointCount * 3];
                    float[] jointOrientations = new float[jointCount * 4];
                    int[] trackingStates = new int[jointCount];

                    for (int i = 0; i < jointCount; i++) {
                        jointPositions[i * 3 + 0] = data_buffer.getFloat();
                        jointPositions[i * 3 + 1] = data_buffer.getFloat();
                        jointPositions[i * 3 + 2] = data_buffer.getFloat();
                    }

                    if (frame == 0) {
                        firstFramePosition[0] = jointPositions[60] * 100.0f;
                        firstFramePosition[1] = jointPositions[61] * 100.0f;
                        firstFramePosition[2] = jointPositions[62] * 100.0f;
                    }

                    for (int i = 0; i < jointCount; i++) {
                        jointOrientations[i * 4 + 0] = data_buffer.getFloat();
                        jointOrientations[i * 4 + 1] = data_buffer.getFloat();
                        jointOrientations[i * 4 + 2] = data_buffer.getFloat();
                        jointOrientations[i * 4 + 3] = data_buffer.getFloat();
                    }

                    for (int i = 0; i < jointCount; i++) {
                        trackingStates[i] = data_buffer.getInt();
                    }

                    for (int k = 0; k < 21; k++) {
                        int boneId = trackingJointToBoneId(k);
                        if (boneId != -1) {
                            // Unlike the versioned layout, the shoulder Y offset is used as
                            // already stored on the skeleton and is not computed here.
                            float offsetY = boneId != 70 && boneId != 71 ? 0.0f : skeleton.shoulderOffsetY;
                            float offsetZ = 0.0f;
                            float offsetX;
                            if (boneId != 61 && boneId != 72 && boneId != 89 && boneId != 75 && boneId != 70
                                    && boneId != 0 && boneId != 2 && boneId != 3 && boneId != 71 && boneId != 24
                                    && boneId != 26 && boneId != 27) {
                                offsetX = skeleton.lowerBodyOffsetX;
                                offsetZ = -5.0f;
                            } else {
                                offsetX = skeleton.upperBodyOffsetX;
                            }
                            float[] position = {offsetX + jointPositions[k * 3 + 0] * 100.0f,
                                    offsetY + jointPositions[k * 3 + 1] * 100.0f,
                                    offsetZ + -jointPositions[k * 3 + 2] * 100.0f};
                            float[] orientation = {jointOrientations[k * 4 + 0], jointOrientations[k * 4 + 1],
                                    jointOrientations[k * 4 + 2], jointOrientations[k * 4 + 3]};
                            Quaternion rotation = new Quaternion(orientation[0], orientation[1], orientation[2], orientation[3]);
                            Keyframe keyFrame = new Keyframe(frame, currentTime, null, rotation, position, null, trackingStates[k], 1);
                            skeleton.getJoint(boneId).addKeyframe(keyFrame);
                            skeleton.getJoint(boneId).setEnabled(true);
                        }
                    }
                    frame++;
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // clear only resets the buffer's position and limit; its memory goes once the buffer
            // is unreachable.
            if (data_buffer != null) {
                data_buffer.clear();
            }
            try {
                if (file_channel != null) {
                    file_channel.close();
                }
                if (file_inputstream != null) {
                    file_inputstream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "AnimationLoader - Load io xxception");
            }
        }
    }

    /**
     * Fills mesh from the mesh record of a package file. This layout differs from readMeshData:
     * the vertex count sits at the start of the first present section among bits 0 to 2, not after
     * the flag word. Positions, indices and the converting table are parsed only to reach later
     * sections. The mesh gets the bit 6 triples as positions, the output of computeSkinPartWeights
     * as offsets2D and bounds, and UVs when bit 2 is set; the caller's skinnableIndex, skinnableUV
     * and alpha drive that classification.
     */
    public static void fillSkinnedMesh(Mesh mesh, ArrayList<Joint> bones, String txt_location, Skeleton skeleton, int[] skinnableIndex, float[] skinnableVertices, short[] skinnableIndices, float[] skinnableUV, Bitmap alpha, AvatarTypes.ClothingType clothingType) {

        int vertexCount = 0;
        int totalVerticesForBone = 0;

    	// loadPackageBin reopens and parses the whole package, and its mesh payload is wrapped
    	// without copying.
    	byte[] meshData = loadPackageBin(txt_location).meshData;

    	ByteBuffer data_buffer = ByteBuffer.wrap(meshData);
    	data_buffer.order(ByteOrder.LITTLE_ENDIAN);
    	
        data_buffer.rewind();

        int flag = data_buffer.getInt();

        boolean version_2 = false;

        if (((flag & (1 << 0)) != 0)) version_2 = true;

        ArrayList<String> boneNames = new ArrayList<String>();
        float[] offsets2D = null;

        /*
         * Normal Data
         */

        float[] normals = null;

        if (((flag & (1 << 0)) != 0))
        {
            vertexCount = data_buffer.getInt();
            normals = new float[vertexCount * 3];

            for (int idx_v = 0; idx_v < vertexCount; idx_v++) {

                normals[idx_v * 3 + 0] = -data_buffer.getFloat();
                normals[idx_v * 3 + 1] = data_buffer.getFloat();
                normals[idx_v * 3 + 2] = data_buffer.getFloat();

            }
        }

        /*
         * Vertex Position Data
         */
        if (((flag & (1 << 1)) != 0))
        {
            // vertexCount is read only once: by the normals section when present, otherwise by the
            // first of the position or UV sections.
            if( vertexCount == 0 ) {
                vertexCount = data_buffer.getInt();
            }

            float[] positions = new float[vertexCount*3];

            for (int idx_v = 0; idx_v < vertexCount; idx_v++) {

                positions[idx_v * 3 + 0] = data_buffer.getFloat();
                positions[idx_v * 3 + 1] = data_buffer.getFloat();
                positions[idx_v * 3 + 2] = data_buffer.getFloat();

            }
        }

        float[] uvs = null;
        /*
         * Vertex UV Data
         */
        if (((flag & (1 << 2)) != 0))
        {
            if( vertexCount == 0 ) {
                vertexCount = data_buffer.getInt();
            }

            uvs = new float[vertexCount * 2];

            for (int idx_v = 0; idx_v < vertexCount; idx_v++) {

                uvs[idx_v * 2 + 0] = data_buffer.getFloat();
                uvs[idx_v * 2 + 1] = data_buffer.getFloat();

            }
        }

        int indexCount;
        /*
         * Index Data
         */
        if (((flag & (1 << 3)) != 0))
        {
            indexCount = data_buffer.getInt();
            short[] indices = new short[indexCount];

            for (int idx_i = 0; idx_i < indexCount; idx_i++) {
                indices[idx_i] = Integer.valueOf(data_buffer.getInt()).shortValue();
            }
        }

        int convertingTableSize;

        /*
         * ConvertingTable Data
         */
        if (((flag & (1 << 4)) != 0))
        {
            convertingTableSize = data_buffer.getInt();
            int[] convertingTable = new int[convertingTableSize];
            for (int i = 0; i < convertingTableSize; i++) {
                convertingTable[i] = data_buffer.getInt();
            }
        }

        float[] alphas = null;
        float[] jointWeights = null;

        if (((flag & (1 << 5)) != 0))
        {

            int[] ids_temp;
            int totalBoneNumber = data_buffer.getInt();
            ids_temp = new int[300];
            int[] name_index = new int[totalBoneNumber];

            for (int i = 0; i < totalBoneNumber; i++) {
                name_index[i] = data_buffer.getInt();
            }

            for (int i = 0; i < totalBoneNumber; i++) {
                int stringLength = data_buffer.getInt();
                byte[] stringData = new byte[stringLength];
                data_buffer.get(stringData);

                String name = new String(stringData);

                ids_temp[i] = boneNameToId(name);
                boneNames.add(name);
            }

            totalVerticesForBone = data_buffer.getInt();

            final int fourBoneWeights = 4;

            alphas = new float[totalVerticesForBone * fourBoneWeights];
            jointWeights = new float[totalVerticesForBone * fourBoneWeights];

            for (int idx_v = 0; idx_v < totalVerticesForBone; idx_v++) {

                for (int idx_f = idx_v * fourBoneWeights; idx_f < (idx_v + 1) * fourBoneWeights; idx_f++) {
                    int id = data_buffer.getInt();
                    // Same out-of-range rule as readMeshData: ids of 300 or more are replaced by
                    // ids_temp[0], which is then used as the index. No LOD is subtracted here, so
                    // slots hold the raw boneNameToId values.
                    if (id >= ids_temp.length) {
                        Log.e(TAG, "ID is not valid!! id : " + id);
                        id = ids_temp[0];
                    }

                    alphas[idx_f] = ids_temp[id];
                }

                for (int idx_f = idx_v * fourBoneWeights; idx_f < (idx_v + 1) * fourBoneWeights; idx_f++) {
                    jointWeights[idx_f] = data_buffer.getFloat();

                }
            }
        }

        float VERY_LARGE_VALUE = 100000;
        float[] boundMinimum = new float[3];
        boundMinimum[0] = VERY_LARGE_VALUE;
        boundMinimum[1] = VERY_LARGE_VALUE;
        boundMinimum[2] = VERY_LARGE_VALUE;

        float offsets2D_temp[] = null;

        if (((flag & (1 << 6)) != 0))
        {
            final int offsetNumber2D = data_buffer.getInt();

            offsets2D_temp = new float[offsetNumber2D * 3];
            for (int i = 0; i < offsetNumber2D; i++) {
                offsets2D_temp[i * 3 + 0] = -data_buffer.getFloat();
                offsets2D_temp[i * 3 + 1] = data_buffer.getFloat();
                offsets2D_temp[i * 3 + 2] = data_buffer.getFloat();
            }


            // offsets2D is sized from the bone section's vertex count, which stays 0 without bit
            // 5.
            offsets2D = new float[totalVerticesForBone * 2];

            if (skeleton != null) {
                // This call passes the caller's UVs and mask bitmap, so vertices that fail the
                // mask test are classified but do not lower the bounds.
                boundMinimum = computeSkinPartWeights(skeleton, offsets2D_temp, skinnableIndex, alphas, offsets2D, skinnableIndices, skinnableUV, alpha);
            } else {
                for (int i = 0; i < totalVerticesForBone; i++) {

                    offsets2D[i] = 0;
                }
            }
        }

        mesh.setPositions(offsets2D_temp);
        mesh.setOffsets2D(offsets2D);
        mesh.setBoundX(boundMinimum[0]);
        mesh.setBoundY(boundMinimum[1]);
        mesh.setBoundZ(boundMinimum[2]);

        /*uv*/
        if ((flag & (1 << 2)) != 0) {

            mesh.setUvs(uvs);
        }
	}

    /**
     * Turns a triple of angles in degrees into one quaternion: each angle is converted to radians
     * and paired with its unit axis, and the three are combined as z * (y * x). Example: (90, 0,
     * 0) gives an X angle of about 1.5708 radians and Y and Z angles of 0.
     */
    public static Quaternion eulerToQuaternion(float[] n) {

        final float rotateX = n[0] * 3.14159265358979f / 180.0f;
        final Quaternion xTransRot = new Quaternion(rotateX, new float[]{1.0f, 0.0f, 0.0f});

        final float rotateY = n[1] * 3.14159265358979f / 180.0f;
        final Quaternion yTransRot = new Quaternion(rotateY, new float[]{0.0f, 1.0f, 0.0f});

        final float rotateZ = n[2] * 3.14159265358979f / 180.0f;
        final Quaternion zTransRot = new Quaternion(rotateZ, new float[]{0.0f, 0.0f, 1.0f});

        final Quaternion f1 = yTransRot.multiply(xTransRot);
        return zTransRot.multiply(f1);
    }

    /**
     * Euclidean length of the first three entries, used for distances between positions in
     * computeSkinPartWeights.
     */
    public static float vectorLength(float[] v) {
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

	/**
	 * Maps a joint name to its fixed id by exact, case-sensitive comparison: the 133 names get ids
	 * 0 to 132 in the order listed, and any other name returns -1. readMeshData, fillSkinnedMesh
	 * and loadBoneIds store these ids, and the literal ids elsewhere in this class, such as 108
	 * for hair_root and the results of trackingJointToBoneId, use the same numbering. A null name
	 * throws.
	 */
	public static int boneNameToId(String name) {

		if ( name.equals("ELBOW_LEFT_J") )
		{
			return 0;
		}
		else if ( name.equals("ELBOW_TWIST_LEFT_J") )
		{
			return 1;
		}
		else if ( name.equals("WRIST_LEFT_J") )
		{
			return 2;
		}
		else if ( name.equals("HAND_LEFT_J") )
		{
			return 3;
		}
		else if ( name.equals("INDEX_LEFT_1_J") )
		{
			return 4;
		}
		else if ( name.equals("INDEX_LEFT_2_J") )
		{
			return 5;
		}
		else if ( name.equals("INDEX_LEFT_3_J") )
		{
			return 6;
		}
		else if ( name.equals("INDEX_LEFT_4_END") )
		{
			return 7;
		}
		else if ( name.equals("MIDDLE_LEFT_1_J") )
		{
			return 8;
		}
		else if ( name.equals("MIDDLE_LEFT_2_J") )
		{
			return 9;
		}
		else if ( name.equals("MIDDLE_LEFT_3_J") )
		{
			return 10;
		}
		else if ( name.equals("MIDDLE_LEFT_4_END") )
		{
			return 11;
		}
		else if ( name.equals("PINKIE_LEFT_1_J") )
		{
			return 12;
		}
		else if ( name.equals("PINKIE_LEFT_2_J") )
		{
			return 13;
		}
		else if ( name.equals("PINKIE_LEFT_3_J") )
		{
			return 14;
		}
		else if ( name.equals("PINKIE_LEFT_4_END") )
		{
			return 15;
		}
		else if ( name.equals("RING_LEFT_1_J") )
		{
			return 16;
		}
		else if ( name.equals("RING_LEFT_2_J") )
		{
			return 17;
		}
		else if ( name.equals("RING_LEFT_3_J") )
		{
			return 18;
		}
		else if ( name.equals("RING_LEFT_4_END") )
		{
			return 19;
		}
		else if ( name.equals("THUMB_LEFT_1_J") )
		{
			return 20;
		}
		else if ( name.equals("THUMB_LEFT_2_J") )
		{
			return 21;
		}
		else if ( name.equals("THUMB_LEFT_3_J") )
		{
			return 22;
		}
		else if ( name.equals("THUMB_LEFT_4_END") )
		{
			return 23;
		}
		else if ( name.equals("ELBOW_RIGHT_J") )
		{
			return 24;
		}
		else if ( name.equals("ELBOW_TWIST_RIGHT_J") )
		{
			return 25;
		}
		else if ( name.equals("WRIST_RIGHT_J") )
		{
			return 26;
		}
		else if ( name.equals("HAND_RIGHT_J") )
		{
			return 27;
		}
		else if ( name.equals("INDEX_RIGHT_1_J") )
		{
			return 28;
		}
		else if ( name.equals("INDEX_RIGHT_2_J") )
		{
			return 29;
		}
		else if ( name.equals("INDEX_RIGHT_3_J") )
		{
			return 30;
		}
		else if ( name.equals("INDEX_RIGHT_4_END") )
		{
			return 31;
		}
		else if ( name.equals("MIDDLE_RIGHT_1_J") )
		{
			return 32;
		}
		else if ( name.equals("MIDDLE_RIGHT_2_J") )
		{
			return 33;
		}
		else if ( name.equals("MIDDLE_RIGHT_3_J") )
		{
			return 34;
		}
		else if ( name.equals("MIDDLE_RIGHT_4_END") )
		{
			return 35;
		}
		else if ( name.equals("PINKIE_RIGHT_1_J") )
		{
			return 36;
		}
		else if ( name.equals("PINKIE_RIGHT_2_J") )
		{
			return 37;
		}
		else if ( name.equals("PINKIE_RIGHT_3_J") )
		{
			return 38;
		}
		else if ( name.equals("PINKIE_RIGHT_4_END") )
		{
			return 39;
		}
		else if ( name.equals("RING_RIGHT_1_J") )
		{
			return 40;
		}
		else if ( name.equals("RING_RIGHT_2_J") )
		{
			return 41;
		}
		else if ( name.equals("RING_RIGHT_3_J") )
		{
			return 42;
		}
		else if ( name.equals("RING_RIGHT_4_END") )
		{
			return 43;
		}
		else if ( name.equals("THUMB_RIGHT_1_J") )
		{
			return 44;
		}
		else if ( name.equals("THUMB_RIGHT_2_J") )
		{
			return 45;
		}
		else if ( name.equals("THUMB_RIGHT_3_J") )
		{
			return 46;
		}
		else if ( name.equals("THUMB_RIGHT_4_END") )
		{
			return 47;
		}
		else if ( name.equals("ANKLE_LEFT_J") )
		{
			return 48;
		}
		else if ( name.equals("FOOT_LEFT_1_J") )
		{
			return 49;
		}
		else if ( name.equals("FOOT_LEFT_2_END") )
		{
			return 50;
		}
		else if ( name.equals("KNEE_LEFT_J") )
		{
			return 51;
		}
		else if ( name.equals("ANKLE_RIGHT_J") )
		{
			return 52;
		}
		else if ( name.equals("FOOT_RIGHT_1_J") )
		{
			return 53;
		}
		else if ( name.equals("FOOT_RIGHT_2_END") )
		{
			return 54;
		}
		else if ( name.equals("KNEE_RIGHT_J") )
		{
			return 55;
		}
		else if ( name.equals("BELLY_J") )
		{
			return 56;
		}
		else if ( name.equals("BREAST_LEFT_END") )
		{
			return 57;
		}
		else if ( name.equals("BREAST_LEFT_J") )
		{
			return 58;
		}
		else if ( name.equals("BREAST_RIGHT_END") )
		{
			return 59;
		}
		else if ( name.equals("BREAST_RIGHT_J") )
		{
			return 60;
		}
		else if ( name.equals("CHEST_J") )
		{
			return 61;
		}
		else if ( name.equals("CLAVICLE_LEFT_J") )
		{
			return 62;
		}
		else if ( name.equals("CLAVICLE_RIGHT_J") )
		{
			return 63;
		}
		else if ( name.equals("DO") )
		{
			return 64;
		}
		else if ( name.equals("HIP_CENTER_J") )
		{
			return 65;
		}
		else if ( name.equals("HIP_CENTER_SIZE_J") )
		{
			return 66;
		}
		else if ( name.equals("HIP_LEFT_J") )
		{
			return 67;
		}
		else if ( name.equals("HIP_RIGHT_J1") )
		{
			return 68;
		}
		else if ( name.equals("PELVIS_J") )
		{
			return 69;
		}
		else if ( name.equals("SHOULDER_LEFT_J") )
		{
			return 70;
		}
		else if ( name.equals("SHOULDER_RIGHT_J") )
		{
			return 71;
		}
		else if ( name.equals("SHOULDER_SIZE_J") )
		{
			return 72;
		}
		else if ( name.equals("SPINE_J") )
		{
			return 73;
		}
		else if ( name.equals("Head_End") )
		{
			return 74;
		}
		else if ( name.equals("Head_J") )
		{
			return 75;
		}
		else if ( name.equals("Jaw") )
		{
			return 76;
		}
		else if ( name.equals("LB") )
		{
			return 77;
		}
		else if ( name.equals("LC") )
		{
			return 78;
		}
		else if ( name.equals("LF") )
		{
			return 79;
		}
		else if ( name.equals("LL") )
		{
			return 80;
		}
		else if ( name.equals("LN") )
		{
			return 81;
		}
		else if ( name.equals("LO_down") )
		{
			return 82;
		}
		else if ( name.equals("LO_up") )
		{
			return 83;
		}
		else if ( name.equals("LP") )
		{
			return 84;
		}
		else if ( name.equals("LT") )
		{
			return 85;
		}
		else if ( name.equals("LZ") )
		{
			return 86;
		}
		else if ( name.equals("MM") )
		{
			return 87;
		}
		else if ( name.equals("Mouth_root") )
		{
			return 88;
		}
		else if ( name.equals("NECK_J") )
		{
			return 89;
		}
		else if ( name.equals("PR") )
		{
			return 90;
		}
		else if ( name.equals("RB") )
		{
			return 91;
		}
		else if ( name.equals("RC") )
		{
			return 92;
		}
		else if ( name.equals("RF") )
		{
			return 93;
		}
		else if ( name.equals("RN") )
		{
			return 94;
		}
		else if ( name.equals("RO_down") )
		{
			return 95;
		}
		else if ( name.equals("RO_up") )
		{
			return 96;
		}
		else if ( name.equals("RP") )
		{
			return 97;
		}
		else if ( name.equals("RR") )
		{
			return 98;
		}
		else if ( name.equals("RT") )
		{
			return 99;
		}
		else if ( name.equals("RZ") )
		{
			return 100;
		}
		else if ( name.equals("UO") )
		{
			return 101;
		}
		else if ( name.equals("eye_root") )
		{
			return 102;
		}
		else if ( name.equals("teeth_down") )
		{
			return 103;
		}
		else if ( name.equals("teeth_up") )
		{
			return 104;
		}
		else if ( name.equals("tongue1") )
		{
			return 105;
		}
		else if ( name.equals("tongue2") )
		{
			return 106;
		}
		else if ( name.equals("tongue3") )
		{
			return 107;
		}
		else if ( name.equals("hair_root") )
		{
			return 108;
		}
		else if ( name.equals("bl_joint1") )
		{
			return 109;
		}
		else if ( name.equals("bl_joint2") )
		{
			return 110;
		}
		else if ( name.equals("bl_joint3") )
		{
			return 111;
		}
		else if ( name.equals("bl_joint4") )
		{
			return 112;
		}
		else if ( name.equals("bl_joint5e") )
		{
			return 113;
		}
		else if ( name.equals("br_joint1") )
		{
			return 114;
		}
		else if ( name.equals("br_joint2") )
		{
			return 115;
		}
		else if ( name.equals("br_joint3") )
		{
			return 116;
		}
		else if ( name.equals("br_joint4") )
		{
			return 117;
		}
		else if ( name.equals("br_joint5e") )
		{
			return 118;
		}
		else if ( name.equals("f_joint1") )
		{
			return 119;
		}
		else if ( name.equals("f_joint2") )
		{
			return 120;
		}
		else if ( name.equals("f_joint3") )
		{
			return 121;
		}
		else if ( name.equals("f_joint4e") )
		{
			return 122;
		}
		else if ( name.equals("l_joint1") )
		{
			return 123;
		}
		else if ( name.equals("l_joint2") )
		{
			return 124;
		}
		else if ( name.equals("l_joint3") )
		{
			return 125;
		}
		else if ( name.equals("l_joint4") )
		{
			return 126;
		}
		else if ( name.equals("l_joint5e") )
		{
			return 127;
		}
		else if ( name.equals("r_joint1") )
		{
			return 128;
		}
		else if ( name.equals("r_joint2") )
		{
			return 129;
		}
		else if ( name.equals("r_joint3") )
		{
			return 130;
		}
		else if ( name.equals("r_joint4") )
		{
			return 131;
		}
		else if ( name.equals("r_joint5e") )
		{
			return 132;
		}

		return -1;
	}

    // maps a tracked joint index (0..20) to a bone id, -1 if unmapped
    public static int trackingJointToBoneId(int index) {
        // Example: tracked joint 3 gives 75, which boneNameToId assigns to Head_J, and tracked
        // joint 0 gives 66 (HIP_CENTER_SIZE_J). Indexes outside 0 to 20 reach default and keep -1.
        int boneId = -1;
        switch (index) {
            case 0:
                boneId = 66;
                break;
            case 1:
                boneId = 61;
                break;
            case 2:
                boneId = 89;
                break;
            case 3:
                boneId = 75;
                break;
            case 4:
                boneId = 71;
                break;
            case 5:
                boneId = 24;
                break;
            case 6:
                boneId = 26;
                break;
            case 7:
                boneId = 27;
                break;
            case 8:
                boneId = 70;
                break;
            case 9:
                boneId = 0;
                break;
            case 10:
                boneId = 2;
                break;
            case 11:
                boneId = 3;
                break;
            case 12:
                boneId = 68;
                break;
            case 13:
                boneId = 55;
                break;
            case 14:
                boneId = 52;
                break;
            case 15:
                boneId = 53;
                break;
            case 16:
                boneId = 67;
                break;
            case 17:
                boneId = 51;
                break;
            case 18:
                boneId = 48;
                break;
            case 19:
                boneId = 49;
                break;
            case 20:
                boneId = 72;
                break;
            default:
                break;
        }
        return boneId;
    }
	
	/**
	 * Linear search returning the first slot whose joint name equals name, so duplicate names
	 * resolve to the earliest slot. A missing name gives -1 plus an info log. A null name throws,
	 * while a joint with a null name just does not match.
	 */
	public static int findBoneIndex(ArrayList<Joint> bones, String name) {
		
		int index = -1;
		
		for( int i = 0 ; i < bones.size() ; i ++ )
		{
			if(name.equals(bones.get(i).getName()))
			{
				index = i;
				break ;
			}
		}

		
		if(index == -1 )
			Log.i(TAG,"Root Parent Index = -1 : "+name);
		
		return index;
	}
	
	/**
	 * Parses a package file: marker bytes 'F' and 'X', a little-endian int header length, a header
	 * of that many bytes beginning with major version, minor version and record count, then that
	 * many records of int type, int size and size payload bytes. Returns null when the marker or
	 * header length is wrong; an IOException after the header leaves the records read so far in
	 * the result.
	 */
	public static PackageData loadPackageBin(String file_location) {
		
		RandomAccessFile fin = null;

        PackageData data = null;

        try {
            fin = new RandomAccessFile(file_location, "r");

            byte[] magic = new byte[2];
            fin.read(magic);

            if (magic[0] != 'F' || magic[1] != 'X') {
                Log.e(TAG, "[c] ERROR: LoadPackageBin - head fx!");
                return null;
            }

            byte[] data_bytes = new byte[4];
            fin.read(data_bytes);
            int headLength = ByteBuffer.wrap(data_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

            if (headLength <= 0) {
                Log.e(TAG, "[c] ERROR: LoadPackageBin - head length! " + headLength);
                return null;
            }

            // Only the first 12 header bytes are read as fields and any further header bytes are
            // ignored; a header under 12 bytes makes getInt throw BufferUnderflowException, which
            // is not caught here.
            data_bytes = new byte[headLength];
            fin.read(data_bytes);
            ByteBuffer data_buffer = ByteBuffer.wrap(data_bytes).order(ByteOrder.LITTLE_ENDIAN);

            int majorVersion = data_buffer.getInt();
            int minorVersion = data_buffer.getInt();

            int headCount = data_buffer.getInt();

            Log.i(TAG, "[c] LoadPackageBin - head version " + majorVersion + ", " + minorVersion + ", " + headCount);

            data = new PackageData();

            data.majorVersion = majorVersion;
            data.minorVersion = minorVersion;

            for (int i = 0; i < headCount; i++) {
                data_bytes = new byte[4];
                fin.read(data_bytes);
                int headerDataSize = ByteBuffer.wrap(data_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

                data_bytes = new byte[4];
                fin.read(data_bytes);
                int packageSize = ByteBuffer.wrap(data_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

                Log.i(TAG, "[c] LoadPackageBin - data " + headerDataSize + ", " + packageSize);

                data_bytes = new byte[packageSize];
                // Types 1 to 4 fill mesh, texture, mask and extra, and a repeated type keeps the
                // last payload. For any other type the payload is not read, so the file pointer
                // stays at its start and the next record's type and size are taken from those
                // bytes.
                if (headerDataSize == 0x01) {
                    fin.read(data_bytes);

                    data.meshData = data_bytes;

                } else if (headerDataSize == 0x02) {
                    fin.read(data_bytes);

                    data.textureData = data_bytes;

                } else if (headerDataSize == 0x03) {
                    fin.read(data_bytes);

                    data.maskData = data_bytes;
                } else if (headerDataSize == 0x04) {
                    fin.read(data_bytes);

                    data.extraData = data_bytes;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return data;
	}
}
