/*
 * Loads one face model from the paths a ClothFileUtil supplies: its geometry, five morph samples
 * for each of three groups, four region clusters and four bitmaps. Callers then read all of it
 * through getters. The constructor fixes a model-view-projection matrix once and then calls load.
 * load always starts with reset, so a second load replaces every array and recycles the old
 * bitmaps. load also changes the options object's face type as it runs, leaving it set to 3
 * afterwards. Base vertices and every sample are mirrored on x before the centroid is taken.
 */
package net.torlelix.customface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.torlelix.fitting.data.ClothFileUtil;

public class CustomFaceModel {
	private static final String TAG = CustomFaceModel.class.getSimpleName();

	/**
	 * These three sizes shape the samples and clusters arrays, so getSample takes g in 0..2 and s
	 * in 0..4, and getCluster takes i in 0..3.
	 */
	private final int						groupCount				= 3;
	private final int						sampleCount				= 5;
	private final int						layerCount				= 4;

	/**
	 * Kept after construction so getLabel can read it.
	 */
	private ClothFileUtil								options					= null;
	private float[]									mvpMatrix				= new float[16];

	/**
	 * Centroid of the mirrored base vertices. load rewrites this same array in place, so a
	 * reference obtained from getCenter sees the new values after a reload.
	 */
	private double[] 								center					= {0.0, 0.0, 0.0};
	private MeshLoader.MeshData						mesh					= null;
	private int[]									groups					= null;
	private int[]									indices					= null;
	private float[]									vertices				= null;
	private float[][][]								samples					= new float[groupCount][sampleCount][];
	private MeshLoader.ClusterData[]				clusters				= new MeshLoader.ClusterData[layerCount];

	private Bitmap									baseFaceBitmap					= null;
	private Bitmap									faceMaskBitmap					= null;
	private Bitmap									jawMaskBitmap					= null;
	private Bitmap									sharpMaskBitmap					= null;

	public CustomFaceModel(Context ctx, ClothFileUtil opts) {
		options = opts;

		final float at[] = new float[3];
		final float eye[] = new float[3];
		final float up[] = new float[3];
		at[0] = at[1] = at[2] = 0.0f;
		eye[0] = 0f;
		// body types 3 and 2 use a lower camera
		if(opts.getBodyType() == 3 || opts.getBodyType() == 2)
			eye[1] = 93.5f;
		else
			eye[1] = 155f;
		eye[2] = 150f;
		up[0] = 0f;
		up[1] = 1f;
		up[2] = 0f;

		float[] projectionM = new float[16];

		// A 10-degree vertical field of view with square aspect, passed to perspectiveM, gives a
		// narrow view of the face from 150 units away.
		float fov = 10.0f;
		float aspect = 1.0f;
		float near = 0.3f;
		float far = 1000f;
		android.opengl.Matrix.perspectiveM(projectionM, 0, fov, aspect, near, far);

		float[] viewM = new float[16];
		// the camera looks straight ahead at its own height
		android.opengl.Matrix.setLookAtM(viewM, 0, eye[0], eye[1], eye[2], at[0], eye[1], at[2], up[0], up[1], up[2]);

		// The matrix is projection times view, with no model matrix. It is computed only here, and
		// load does not change it.
		android.opengl.Matrix.multiplyMM(mvpMatrix, 0, projectionM, 0, viewM, 0);

		load(opts);
	}

	/**
	 * Every path must yield data. A null from readPositions makes load throw a
	 * NullPointerException at vertices.length. A cluster whose center failed to parse makes it
	 * throw when the constants are copied in.
	 */
	public void load(ClothFileUtil opts) {
		reset();

		center[0] = center[1] = center[2] = 0.0;
		// read mesh & indices
		mesh = MeshLoader.readMesh(opts.getBasePath());
		indices = MeshLoader.readIndices(opts.getBasePath());

		// initialize vertices buffer
		vertices = MeshLoader.readPositions(opts.getType1Pos1Path());
		// count comes from the first-type base positions and sets both the cluster weight length
		// and the centroid divisor. The mirror loop below indexes each sample up to this same
		// vertex count.
		int count = vertices.length / 3;
		for (int g = 0; g < groupCount; g++) {
			// read positions
			opts.setFaceType(g+1);

			samples[g][0] = MeshLoader.readPositions(opts.getPos1Path());
			samples[g][1] = MeshLoader.readPositions(opts.getPos2Path());
			samples[g][2] = MeshLoader.readPositions(opts.getPos3Path());
			samples[g][3] = MeshLoader.readPositions(opts.getPos4Path());
			samples[g][4] = MeshLoader.readPositions(opts.getPos5Path());
		}

		// read cluster data
		clusters[0] = MeshLoader.readCluster(opts.getEyeLeftPath(), count);
		clusters[1] = MeshLoader.readCluster(opts.getEyeRightPath(), count);
		clusters[2] = MeshLoader.readCluster(opts.getMouthPath(), count);
		clusters[3] = MeshLoader.readCluster(opts.getNosePath(), count);

		// The centers parsed from the cluster files are overwritten with fixed constants, chosen
		// first by body type and then by gender. Body types 2 and 3 take the kid set whatever the
		// gender. Only the weights from the files survive.
		if (opts.getBodyType() == 2 || opts.getBodyType() == 3) {
			for (int i = 0; i < 3; i++) clusters[0].center[i] = FaceConstants.KID_LEFT_EYE_CENTER[i];
			for (int i = 0; i < 3; i++) clusters[1].center[i] = FaceConstants.KID_RIGHT_EYE_CENTER[i];
			for (int i = 0; i < 3; i++) clusters[2].center[i] = FaceConstants.KID_MOUTH_CENTER[i];
			for (int i = 0; i < 3; i++) clusters[3].center[i] = FaceConstants.KID_NOSE_CENTER[i];
			groups = FaceConstants.KID_GROUPS;
		} else {
			if (opts.getGender() == ClothFileUtil.Gender.MALE) {
				for (int i = 0; i < 3; i++) clusters[0].center[i] = FaceConstants.MALE_LEFT_EYE_CENTER[i];
				for (int i = 0; i < 3; i++) clusters[1].center[i] = FaceConstants.MALE_RIGHT_EYE_CENTER[i];
				for (int i = 0; i < 3; i++) clusters[2].center[i] = FaceConstants.MALE_MOUTH_CENTER[i];
				for (int i = 0; i < 3; i++) clusters[3].center[i] = FaceConstants.MALE_NOSE_CENTER[i];
				groups = FaceConstants.MALE_GROUPS;
			} else {
				for (int i = 0; i < 3; i++) clusters[0].center[i] = FaceConstants.FEMALE_LEFT_EYE_CENTER[i];
				for (int i = 0; i < 3; i++) clusters[1].center[i] = FaceConstants.FEMALE_RIGHT_EYE_CENTER[i];
				for (int i = 0; i < 3; i++) clusters[2].center[i] = FaceConstants.FEMALE_MOUTH_CENTER[i];
				for (int i = 0; i < 3; i++) clusters[3].center[i] = FaceConstants.FEMALE_NOSE_CENTER[i];
				groups = FaceConstants.FEMALE_GROUPS;
			}
		}

		// Negates x of the base positions, mirroring them across the y-z plane. mesh and the
		// cluster centers are not mirrored here.
		for (int i = 0; i < vertices.length / 3; i++)
			vertices[i * 3 + 0] *= (-1.0f);

		for (int g = 0; g < groupCount; g++)
			for (int s = 0; s < sampleCount; s++)
				for (int i = 0; i < vertices.length / 3; i++)
					samples[g][s][i * 3 + 0] *= (-1.0f);

		// The sum runs after mirroring, so center[0] is the negated mean x. Example: two vertices
		// with x 1 and 3 become -1 and -3, giving center[0] = -2. With count 0 the division gives
		// NaN.
		for (int i = 0; i < count; i++) {
			center[0] += vertices[i * 3 + 0];
			center[1] += vertices[i * 3 + 1];
			center[2] += vertices[i * 3 + 2];
		}
		for (int i = 0; i < 3; i++) center[i] /= count;

		// Each bitmap path depends only on gender, not body type. decodeFile returns null when a
		// file cannot be decoded, and reset tolerates that null.
		baseFaceBitmap =	BitmapFactory.decodeFile( opts.getGender() == ClothFileUtil.Gender.MALE ? opts.getMaleBaseFacePath() : opts.getFemaleBaseFacePath() );
		faceMaskBitmap =	BitmapFactory.decodeFile( opts.getGender() == ClothFileUtil.Gender.MALE ? opts.getMaleFaceMaskPath() : opts.getFemaleFaceMaskPath() );
		jawMaskBitmap =	BitmapFactory.decodeFile( opts.getGender() == ClothFileUtil.Gender.MALE ? opts.getMaleJawMaskPath() : opts.getFemaleJawMaskPath() );
		sharpMaskBitmap =	BitmapFactory.decodeFile( opts.getGender() == ClothFileUtil.Gender.MALE ? opts.getMaleSharpMaskPath() : opts.getFemaleSharpMaskPath() );
	}

	public String getLabel() {
		return options.getCustomTexture();
	}

	/**
	 * Clears all loaded data but keeps the center array and mvpMatrix. A bitmap is recycled and
	 * nulled only when it is not already recycled, so one recycled elsewhere stays referenced
	 * here.
	 */
	public void reset() {
		mesh = null;
		indices = null;
		vertices = null;
		groups = null;

		for (int g = 0; g < groupCount; g++)
			for (int s = 0; s < sampleCount; s++)
				samples[g][s] = null;

		for (int i = 0; i < layerCount; i++)
			clusters[i] = null;

		if(baseFaceBitmap!=null && !baseFaceBitmap.isRecycled()) {
			baseFaceBitmap.recycle();
			baseFaceBitmap = null;
		}

		if(faceMaskBitmap!=null && !faceMaskBitmap.isRecycled()) {
			faceMaskBitmap.recycle();
			faceMaskBitmap = null;
		}

		if(jawMaskBitmap!=null && !jawMaskBitmap.isRecycled()) {
			jawMaskBitmap.recycle();
			jawMaskBitmap = null;
		}

		if(sharpMaskBitmap!=null && !sharpMaskBitmap.isRecycled()){
			sharpMaskBitmap.recycle();
			sharpMaskBitmap = null;
		}
	}

	public double[] getCenter() {
		return center;
	}

	/**
	 * Throws NullPointerException after reset until load refills vertices.
	 */
	public int getVertexCount() {
		return vertices.length / 3;
	}

	/**
	 * A fixed 21, independent of the loaded data.
	 */
	public int getFeatureCount() {
		return 7 * 3;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public int getLayerCount() {
		return layerCount;
	}

	public int getGroupCount() {
		return groupCount;
	}

	/**
	 * Returns the internal array itself, so a caller writing into it changes the matrix for every
	 * other user.
	 */
	public float[] getMvpMatrix() {
		return mvpMatrix;
	}

	public MeshLoader.MeshData getMesh() {
		return mesh;
	}

	public int[] getGroups() {
		return groups;
	}

	public int[] getIndices() {
		return indices;
	}

	public float[] getVertices() {
		return vertices;
	}

	public float[] getSample(int g, int s) {
		return samples[g][s];
	}

	public MeshLoader.ClusterData getCluster(int i) {
		return clusters[i];
	}

	public Bitmap getBaseFaceBitmap() {
		return baseFaceBitmap;
	}

	public Bitmap getFaceMaskBitmap() {
		return faceMaskBitmap;
	}

	public Bitmap getJawMaskBitmap() {
		return jawMaskBitmap;
	}

	public Bitmap getSharpMaskBitmap() {
		return sharpMaskBitmap;
	}
}
