/*
 * Builds file-system paths for one face's model files, shared files, per-type files and
 * user-generated files, and also finds or creates timestamped custom files in a directory. Fixed
 * file and folder names are joined onto three base folders. The model folder is a gender-dependent
 * default or an override. The common folder is a fixed female default or an override. The data
 * folder is the parent of the model folder unless overridden. The per-type folder depends on both
 * bodyType and faceType, so every pos path changes when setBodyType or setFaceType is called. Each
 * custom-file getter returns the path set through its setter, or else a fixed name in the data
 * folder.
 */
package net.torlelix.fitting.data;

import android.util.Log;

import java.io.File;

public class ClothFileUtil
{
	public enum Gender
	{
		MALE,
		FEMALE
	}
	
	// root folder path
	private static String rootDir = "/sdcard/face3.0/Avatar/";
	/**
	 * Gender-specific subfolders that getModelDir appends to rootDir; the female one also forms
	 * the default common folder for both genders.
	 */
	private static String maleFaceDir = "Man/Head/Face/";
	private static String femaleFaceDir = "Woman/Head/Face/";
	
	// folder names
	private static String commonDir = "Common/";
	/**
	 * Per-type subfolders chosen by getTypeDir; type1Dir is also used directly by getType1Pos1Path
	 * whatever the current type is.
	 */
	private static String type1Dir = "Type1/";
	private static String type2Dir = "Type2/";
	private static String type3Dir = "Type3/";
	private static String type4Dir = "Type4/";
	private static String type5Dir = "Type5/";
	
	// gun file
	private static String faceGunFile = "face.gun";
	private static String poseGunFile = "pose.gun";
	
	// base face and mask images
	private static String maleBaseFaceFile = "maleBaseFace.png";
	private static String maleFaceMaskFile = "maleFaceMask.png";
	private static String maleJawMaskFile = "maleJawMask.png";
	private static String maleSharpMaskFile = "maleSharpMask.png";
	private static String femaleBaseFaceFile = "femaleBaseFace.png";
	private static String femaleFaceMaskFile = "femaleFaceMask.png";
	private static String femaleJawMaskFile = "femaleJawMask.png";
	private static String femaleSharpMaskFile = "femaleSharpMask.png";
	
	// general
	private static String baseBinFile = "base.bin";
	
	// pos files
	private static String eyeLeftFile = "eyeL.xml";
	private static String eyeRightFile = "eyeR.xml";
	private static String mouthFile = "mouth.xml";
	private static String noseFile = "nose.xml";
	private static String pos1File = "pos1.bin";
	private static String pos2File = "pos2.bin";
	private static String pos3File = "pos3.bin";
	private static String pos4File = "pos4.bin";
	private static String pos5File = "pos5.bin";
	
	// userdefined
    protected int faceId;
	private String name = null;
	private int[] landmarks;
	/**
	 * FEMALE by default, so an object built with the no-argument constructor resolves to the
	 * female model folder.
	 */
	private Gender gender = Gender.FEMALE;
	protected int bodyType;
	/**
	 * Starts at 1, which getTypeDir maps to Type5 or Type1 depending on bodyType.
	 */
	private int faceType = 1;
	/**
	 * Null means use the rootDir-based default. A non-null value is returned as given, and file
	 * names are appended to it directly, so it needs a trailing separator to form valid paths.
	 */
	private String modelDir = null;
	private String commonDirOverride = null;
	private String dataDir = null;
	
	// custom file
	private String customDetectPosition = null;
	private String customDetectOriImage = null;
	private String customDetectCropFace = null;
	private String customTexture = null;
	private String customMesh1 = null;
	private String customMesh2 = null;
	private String customMesh3 = null;

    /**
     * Leaves bodyType at 0, so getTypeDir takes its non-2/3 branch; name and landmarks stay null
     * and all folders use their defaults.
     */
    public ClothFileUtil()
    {
        Log.i("FittingFaceData", "FittingFaceData()");
    }

	/**
	 * Stores every argument by reference: the landmarks array is not copied, so later changes by
	 * the caller show through getLandmarks. The commonDir argument becomes commonDirOverride, not
	 * the static folder name. Passing null for modelDir, commonDir or dataDir keeps the matching
	 * default.
	 */
	public ClothFileUtil(int id, String name, int[] landmarks, Gender gender, int bodyType, String modelDir, String commonDir, String dataDir)
	{
        Log.i("FittingFaceData", "FittingFaceData(values)");
        this.faceId = id;
		this.name = name;
		this.landmarks = landmarks;
        this.gender = gender;
		this.bodyType = bodyType;
		this.modelDir = modelDir;
		this.commonDirOverride = commonDir;
		this.dataDir = dataDir;
	}

    public void setName(String name)
    {
        this.name = name;
    }

	public String getName()
	{
		return name;
	}
	
	public int[] getLandmarks()
	{
		return landmarks;
	}
	
	public Gender getGender()
	{
		return gender;
	}
	
	public void setFaceType(int type)
	{
		faceType = type;
	}
	
	/**
	 * bodyType 2 or 3 maps faceType 1, 2 and anything else to Type1, Type2 and Type3; any other
	 * bodyType maps them to Type5, Type2 and Type4. Example: bodyType 0 with faceType 3 gives
	 * Type4/. Any faceType other than 1 or 2, including 0 or a negative value, takes the last
	 * case.
	 */
	public String getTypeDir()
	{
		String result = null;
		
		if(bodyType != 2 && bodyType != 3)
		{
			if(faceType == 1) result = type5Dir;
			else if(faceType == 2) result = type2Dir;
			else result = type4Dir;
		}
		else
		{
			if(faceType == 1) result = type1Dir;
			else if(faceType == 2) result = type2Dir;
			else result = type3Dir;
		}
		
		return result;
	}
	
	public String getModelDir()
	{
		// Only MALE is tested, so a null gender passed to the full constructor resolves to the
		// female folder.
		return modelDir == null ? (rootDir + (gender == Gender.MALE ? maleFaceDir : femaleFaceDir)) : modelDir;
	}

	public String getCommonDir()
	{
		// The default is under the female face folder regardless of gender, so the male base-face
		// and mask files are read from there too.
		return commonDirOverride == null ? rootDir + femaleFaceDir + commonDir : commonDirOverride;
	}
	
	public String getDataDir()
	{
		// getParent drops the last path segment and its separator, so a separator is added back.
		// Example: a model folder ending in Man/Head/Face/ gives a data folder ending in
		// Man/Head/.
		return (dataDir == null) ? (new File(getModelDir()).getParent() + File.separator) : dataDir;
	}
	
	public String getFaceDir()
	{
		// Example: bodyType 2 with faceType 1 gives the model folder followed by Type1/.
		return getModelDir() + getTypeDir();
	}
	
	public String getFaceGunPath()
	{
		return getCommonDir() + faceGunFile;
	}
	
	public String getPoseGunPath()
	{
		return getCommonDir() + poseGunFile;
	}
	
	/**
	 * The male and female base-face and mask paths all come from the common folder; the gender
	 * field does not choose between them, so the caller picks the getter.
	 */
	public String getMaleBaseFacePath()
	{
		return getCommonDir() + maleBaseFaceFile;
	}
	
	public String getMaleFaceMaskPath()
	{
		return getCommonDir() + maleFaceMaskFile;
	}
	
	public String getMaleJawMaskPath()
	{
		return getCommonDir() + maleJawMaskFile;
	}
	
	public String getMaleSharpMaskPath()
	{
		return getCommonDir() + maleSharpMaskFile;
	}

	public String getFemaleBaseFacePath()
	{
		return getCommonDir() + femaleBaseFaceFile;
	}
	
	public String getFemaleFaceMaskPath()
	{
		return getCommonDir() + femaleFaceMaskFile;
	}
	
	public String getFemaleJawMaskPath()
	{
		return getCommonDir() + femaleJawMaskFile;
	}
	
	public String getFemaleSharpMaskPath()
	{
		return getCommonDir() + femaleSharpMaskFile;
	}

	public String getBasePath()
	{
		return getModelDir() + baseBinFile;
	}

	/**
	 * Always uses the Type1 folder, unlike getPos1Path, which follows the current bodyType and
	 * faceType.
	 */
	public String getType1Pos1Path()
	{
		return getModelDir() + type1Dir + pos1File;
	}
	
	/**
	 * The pos1 to pos5 paths sit in the per-type folder from getFaceDir, so they change with
	 * setBodyType and setFaceType.
	 */
	public String getPos1Path()
	{
		return getFaceDir() + pos1File;
	}
	
	public String getPos2Path()
	{
		return getFaceDir() + pos2File;
	}
	
	public String getPos3Path()
	{
		return getFaceDir() + pos3File;
	}
	
	public String getPos4Path()
	{
		return getFaceDir() + pos4File;
	}
	
	public String getPos5Path()
	{
		return getFaceDir() + pos5File;
	}
	
	public String getEyeLeftPath()
	{
		// The eye, mouth and nose XML files sit directly in the model folder, not in a per-type
		// folder.
		return getModelDir() + eyeLeftFile;
	}
	
	public String getEyeRightPath()
	{
		return getModelDir() + eyeRightFile;
	}
	
	public String getMouthPath()
	{
		return getModelDir() + mouthFile;
	}
	
	public String getNosePath()
	{
		return getModelDir() + noseFile;
	}
	
	public void setCustomDetectPosition(String path)
	{
		customDetectPosition = path;
	}
	
	public String getCustomDetectPosition()
	{
		// A path set explicitly, for example by generateCustomPaths with its timestamp, takes
		// priority over the fixed fallback name.
		return customDetectPosition != null ? customDetectPosition : (getDataDir() + "Custom_Detect_Position.bin");
	}
	
	public void setCustomDetectOriImage(String path)
	{
		customDetectOriImage = path;
	}
	
	public String getCustomDetectOriImage()
	{
		return customDetectOriImage != null ? customDetectOriImage : (getDataDir() + "Custom_Detect_Ori_Image.bmp");
	}
	
	public void setCustomDetectCropFace(String path)
	{
		customDetectCropFace = path;
	}
	
	public void setCustomTexture(String path)
	{
		customTexture = path;
	}
	
	public String getCustomTexture()
	{
		return customTexture != null ? customTexture : (getDataDir() + "Texture_Type_Custom.png");
	}
	
	public void setCustomMesh1(String path)
	{
		customMesh1 = path;
	}
	
	public String getCustomMesh1()
	{
		return customMesh1 != null ? customMesh1 : (getDataDir() + "Mesh_Type_1_Custom.bin");
	}
	
	public void setCustomMesh2(String path)
	{
		customMesh2 = path;
	}
	
	public String getCustomMesh2()
	{
		return customMesh2 != null ? customMesh2 : (getDataDir() + "Mesh_Type_2_Custom.bin");
	}
	
	public void setCustomMesh3(String path)
	{
		customMesh3 = path;
	}
	
	public String getCustomMesh3()
	{
		return customMesh3 != null ? customMesh3 : (getDataDir() + "Mesh_Type_3_Custom.bin");
	}
	
	/**
	 * Scans one directory level for regular files whose names contain Custom and places each one
	 * in a seven-slot array, in the same slot order that generateCustomPaths uses. Returns null if
	 * the directory cannot be listed or holds no matching file; otherwise slots with no match stay
	 * null. If several files fit one slot, the one listed last wins, and listFiles does not
	 * guarantee an order.
	 */
	public static String[] listCustomFiles(String dir)
	{
		String[] result = null;
		
		File dataDir = new File(dir);
		File fileList[] = dataDir.listFiles();
		
		// missing or unreadable directory
		if(fileList == null) return result;
		
		for(int i=0;i<fileList.length;i++)
		{
			if(fileList[i].isFile() && fileList[i].getName().contains("Custom"))
			{
				// The array is created only on the first match, so a null result means no Custom
				// file was found.
				if(result == null) result = new String[7];
				
				String path = fileList[i].getAbsolutePath();
				// The slot is chosen from the absolute path, while the filter above tests only the
				// file name.
				if(path.contains("Custom_Detect_Position"))
				{
					result[0] = path;
				}
				else if(path.contains("Custom_Detect_Ori_Image"))
				{
					result[1] = path;
				}
				else if(path.contains("Custom_Detect_Crop_Face"))
				{
					result[2] = path;
				}
				else if(path.contains("Texture_Type_Custom"))
				{
					result[3] = path;
				}
				else if(path.contains("Mesh_Type_1_Custom"))
				{
					result[4] = path;
				}
				else if(path.contains("Mesh_Type_2_Custom"))
				{
					result[5] = path;
				}
				else if(path.contains("Mesh_Type_3_Custom"))
				{
					result[6] = path;
				}
				else Log.e("FittingFaceData", "[c] ERROR: GetCustomFaceFile() - wrong custom file: " + path);
			}
		}
		
		return result;
	}
	
	/**
	 * Builds seven new paths in dir that share one timestamp and, when face is non-null, stores
	 * each one through the matching custom setter so that face's getters return them. Example: dir
	 * /x at time 1000 puts /x/Mesh_Type_1_Custom_1000.bin in slot 4. A separator is inserted after
	 * dir. Two calls in the same millisecond produce identical names.
	 */
	public static String[] generateCustomPaths(String dir, ClothFileUtil face)
	{
		String[] result = new String[7];
		
		// The clock is read once so all seven names carry the same value and can be matched as one
		// set.
		long current = System.currentTimeMillis();
		result[0] = dir + File.separator + "Custom_Detect_Position_" + current + ".bin";
		result[1] = dir + File.separator + "Custom_Detect_Ori_Image_" + current + ".bmp";
		result[2] = dir + File.separator + "Custom_Detect_Crop_Face_" + current + ".png";
		result[3] = dir + File.separator + "Texture_Type_Custom_" + current + ".png";
		result[4] = dir + File.separator + "Mesh_Type_1_Custom_" + current + ".bin";
		result[5] = dir + File.separator + "Mesh_Type_2_Custom_" + current + ".bin";
		result[6] = dir + File.separator + "Mesh_Type_3_Custom_" + current + ".bin";
		if(face != null)
		{	
			face.setCustomDetectPosition(result[0]);
			face.setCustomDetectOriImage(result[1]);
			face.setCustomDetectCropFace(result[2]);
			face.setCustomTexture(result[3]);
			face.setCustomMesh1(result[4]);
			face.setCustomMesh2(result[5]);
			face.setCustomMesh3(result[6]);
		}
		return result;
	}

    /**
     * Changes the getTypeDir result and with it every pos path, except getType1Pos1Path.
     */
    public void setBodyType(int type)
    {
        bodyType = type;
    }

    public int getBodyType()
    {
        return bodyType;
    }
}
