/*
 * Holds one joint's pose values (position, scale, angles, pivot, rotation and orientation
 * quaternions), the integer indices it owns and its keyframes, plus four 4x4 column-major matrices
 * built with android.opengl.Matrix. The world matrix is the translation matrix times the local
 * matrix, so callers fill those two through updateTranslation and setLocalMatrix, then call
 * computeWorldMatrix, then computeInverseMatrix. Setters copy the arrays and quaternions they are
 * given, while getters hand out the live arrays and lists. After release drops most references,
 * the pose and matrix methods can no longer be used.
 */
package net.torlelix.loader;

import android.opengl.Matrix;

import java.util.ArrayList;

public class Joint {

	private String		name 			= "FXJoint";
	private float[] 	position 	= new float[3];
	private Quaternion	rotation 	= new Quaternion();
	private float[] 	scale 		= new float[3];
	private Quaternion	orientation = new Quaternion();
	private float[] 	angles 		= new float[3];
	private float[] 	velocity 	= new float[3];
	private float[] 	pivot 		= new float[3];
	private float[] 	speed 		= new float[3];
	private Quaternion 	spin 		= new Quaternion();
	private float[] 	worldMatrix = new float[16];
	private float[] 	inverseMatrix	= new float[16];
	private float[]		localMatrix = new float[16], translationMatrix = new float[16];
	/**
	 * Stays -1 until setJointIndex is called.
	 */
	private int			jointIndex 	= -1;
	private boolean enabled = false;
	private int index = -1;
	
    // list of indices held by this joint
    private ArrayList<Integer> indices;
    
    // list of keyframes
    private ArrayList<Keyframe> keyframes;
    
	/**
	 * The four matrices start as all zeros, not identity, until reset, updateTranslation or
	 * setLocalMatrix fills them.
	 */
	public Joint()
	{
		position = new float[] { 0.0f, 0.0f, 0.0f };
		scale = new float[] { 0.0f, 0.0f, 0.0f };
		angles = new float[] { 0.0f, 0.0f, 0.0f };
		pivot = new float[] { 0.0f, 0.0f, 0.0f };

		jointIndex = -1;
		
		indices			= new ArrayList<Integer>();
		keyframes 		= new ArrayList<Keyframe>();
		
	}
	
	/**
	 * Copies the name, pose arrays, joint index, quaternions and index list. Keyframes start
	 * empty, and the matrices and enabled flag keep their defaults.
	 */
	public Joint(Joint pJoint)
	{
		name = pJoint.name;
		position = pJoint.getPosition().clone();
		scale = pJoint.getScale().clone();
		angles = pJoint.getAngles().clone();
		pivot = pJoint.getPivot().clone();
		jointIndex = pJoint.getJointIndex();
		rotation.copyFrom(pJoint.getRotation());
		orientation.copyFrom(pJoint.getOrientation());
		
		// copy indices list
		indices = new ArrayList<Integer>();
		// getIndex checks bounds, but i always stays below size here.
		for (int i = 0; i < pJoint.getIndices().size(); i++)
		{
			indices.add(new Integer(pJoint.getIndex(i)));
		}
		
		keyframes 	= new ArrayList<Keyframe>();
	}
	
	/**
	 * With pReleaseKeyframe false, the keyframe list and its keyframes are kept untouched.
	 */
	public void release(boolean pReleaseKeyframe)
	{
		position 	= null;
		rotation 	= null;
		scale 		= null;
		orientation = null;
		angles 		= null;
		velocity 	= null;
		pivot		= null;
		worldMatrix = null;
		inverseMatrix 	= null;
		localMatrix = null;
		translationMatrix = null;

		
		// The list is emptied but kept, so getIndex returns -1 afterward.
		indices.clear();
		
		
		// The null check lets a second release(true) skip the keyframes that were already freed.
		if (pReleaseKeyframe && keyframes != null)
		{
			for (int i = 0; i < keyframes.size(); i++)
			{
				keyframes.get(i).release();
			}
			keyframes.clear();
			keyframes = null;
		}
	}

	/**
	 * Clears the keyframes and the animated flag and sets the matrices back to identity, so the
	 * joint holds only its pose values.
	 */
	public void reset()
	{
		keyframes.clear();
		enabled = false;
		Matrix.setIdentityM(worldMatrix, 0);
		Matrix.setIdentityM(inverseMatrix, 0);
		Matrix.setIdentityM(localMatrix, 0);
		Matrix.setIdentityM(translationMatrix, 0);
	}

	public void setName(String pName)
	{
		name = pName;
	}
	
	public void setEnabled(boolean pEnable)
	{
		enabled = pEnable;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setPosition(float[] pPosition)
	{
		position = pPosition.clone();
	}

	public void setRotation(Quaternion pRotation)
	{
		rotation.copyFrom(pRotation);
	}

	public void setScale(float[] pScale)
	{
		scale = pScale.clone();
	}

	
	
	public void setOrientation(Quaternion pOrientation)
	{
		orientation.copyFrom(pOrientation);
	}
	
	public void setAngles(float[] pAngles)
	{
		angles = pAngles.clone();
	}
	
	public void setPivot(float[] pPivot)
	{
		pivot = pPivot.clone();
	}

	
	/**
	 * Discards the old contents and builds a pure translation from the first three entries. For
	 * (1, 2, 3), the result is identity with entries 12, 13 and 14 set to 1, 2 and 3.
	 */
	public void updateTranslation(float[] pPosition)
	{
		Matrix.setIdentityM(translationMatrix, 0);
		Matrix.translateM(translationMatrix, 0, pPosition[0], pPosition[1], pPosition[2]);
	}
	
	/**
	 * pMatrix must hold at least 16 floats, and its values are copied rather than kept by
	 * reference.
	 */
	public void setLocalMatrix(float[] pMatrix)
	{
		for (int i = 0; i < 16; i++)
			localMatrix[i] = pMatrix[i];
	}
	
	/**
	 * Applied to a vector, the local matrix acts first and the translation second. With an
	 * identity local matrix and translation (1, 2, 3), world is that translation.
	 */
	public void computeWorldMatrix()
	{
		Matrix.multiplyMM(worldMatrix, 0, translationMatrix, 0, localMatrix, 0);
	}
	
	public float[] getWorldMatrix()
	{
		return worldMatrix;
	}

	public float[] getInverseMatrix()
	{
		return inverseMatrix;
	}

	/**
	 * Depends on worldMatrix, so call it only after computeWorldMatrix.
	 */
	public void computeInverseMatrix()
	{
		Matrix.invertM(inverseMatrix, 0, worldMatrix, 0);
	}
	
	public void setJointIndex(int pIndex)
	{
		jointIndex = pIndex;
	}
	
	public void addIndex(int pIndex)
	{
		indices.add(pIndex);
	}
	
	public void addKeyframes(ArrayList<Keyframe> pKeyframes)
	{
		keyframes.addAll(pKeyframes);
	}
	
	public void addKeyframe(Keyframe pKeyframe)
	{
		keyframes.add(pKeyframe);
	}

	public void clearKeyframes()
	{
		keyframes.clear();
	}
	
	public String getName()
	{
		return name;
	}
	
	public float[] getPosition() {
		return position;
	}


	public Quaternion getRotation() {
		return rotation;
	}


	public float[] getScale() {
		return scale;
	}


	public Quaternion getOrientation() {
		return orientation;
	}


	public float[] getAngles() {
		return angles;
	}

	public float[] getPivot()
	{
		return pivot;
	}
	
	public int getJointIndex()
	{
		return jointIndex;
	}
	
	public int getIndex(int pIndex)
	{
		// Returns -1 past the end, but a negative pIndex throws from ArrayList.get.
		return (pIndex < indices.size()) ? indices.get(pIndex) : -1;
	}
	
	public ArrayList<Integer> getIndices()
	{
		return indices;
	}
	
	public Keyframe getKeyframe(int index)
	{
		// Returns null for any index at or beyond the list size.
		return (keyframes.size() <= index) ? null : keyframes.get(index);
	}
	
	public ArrayList<Keyframe> getKeyframes()
	{
		return keyframes;
	}
}
