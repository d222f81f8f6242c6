/*
 * Holds one animation sample: a time, weight, mode, tag, position triple and rotation quaternion,
 * plus active and fixed flags. The static interpolate methods blend two keyframes, linearly for
 * position and by slerp for rotation. They write the result into a keyframe the caller owns
 * through set, which refills its existing storage. The scratch buffers are static and shared by
 * every instance.
 */
package net.torlelix.loader;

public class Keyframe {
	
	// pre-allocated buffers for interpolate
	private static Quaternion tmpRotation = new Quaternion();
	private static float[] tmpPosition = new float[3];
	/**
	 * Used only by interpolateAlternate.
	 */
	private static Quaternion tmpRotationOut = new Quaternion();
	private static float[] tmpPositionOut = new float[3];
	
	private float 		weight;
	private float[] 	position 	= new float[3];
	private Quaternion 	rotation 	= new Quaternion();
	private int			mode		= 0;
	private int			time;
	private int			tag = 0;
	boolean 			active = false;
	private boolean		fixed = false;
	
	public Keyframe()
	{
		
	}

	/**
	 * Copies the position and rotation, so later changes to the caller's objects leave this
	 * keyframe unchanged.
	 */
	public Keyframe(int pTime, float pWeight, Quaternion pQuaternion, float[] pPosition)
	{
		time = pTime;
		weight = pWeight;
	
		position = pPosition.clone();
		rotation.copyFrom(pQuaternion);
		
		mode = 0;
	}
	
	/**
	 * A null pCoefficients leaves the position at zeros.
	 */
	public Keyframe(int pTime, float pWeight, float[] pEuler, Quaternion pQuaternion, float[] pCoefficients, float[] pPivot, int pTag, int pMode)
	{
		time = pTime;
		weight = pWeight;
	
		if (pCoefficients != null)
		{
			position = pCoefficients.clone();
		}
		rotation.copyFrom(pQuaternion);
		tag = pTag;
		mode = pMode;
	}
	

	/**
	 * Copies time, weight, position, rotation and mode. Tag and both flags keep their defaults.
	 */
	public Keyframe(Keyframe pKeyframe)
	{
		time = pKeyframe.getTime();
		weight = pKeyframe.getWeight();
		
		position = pKeyframe.getPosition().clone();
		rotation.copyFrom(pKeyframe.getRotation());
		
		
		mode = pKeyframe.getMode();	
	}
	
	/**
	 * set reallocates the dropped fields, so a released keyframe can be filled again.
	 */
	public void release()
	{
		position = null;
		rotation = null;
	}
	
	public void copyFrom(Keyframe pKeyframe)
	{
		time = pKeyframe.getTime();
		weight = pKeyframe.getWeight();
		
		position = pKeyframe.getPosition().clone();
		rotation.copyFrom(pKeyframe.getRotation());
		
		mode = pKeyframe.getMode();	
	}
	
	/**
	 * Writes into the existing arrays and reallocates only what release nulled. pPosition needs at
	 * least three entries.
	 */
	public void set(int pTime, float pWeight, float[] pPosition, Quaternion pQuaternion, int pMode)
	{
		time = pTime;
		weight = pWeight;
		
		if (position == null) position = new float[3];
		position[0] = pPosition[0];
		position[1] = pPosition[1];
		position[2] = pPosition[2];
		if (rotation == null) rotation = new Quaternion();
		rotation.copyFrom(pQuaternion);
		
		mode = pMode;
	}
	
	public void setActive(boolean pActive)
	{
		this.active = pActive;
	}
	
	/**
	 * Marks a keyframe made by blending a chain for a joint that must stay close to its parent.
	 */
	public void setFixed(boolean pFixed)
	{
		this.fixed = pFixed;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public void setPosition(float pX, float pY, float pZ)
	{
		this.position[0] = pX;
		this.position[1] = pY;
		this.position[2] = pZ;
	}
	
	public int getMode()
	{
		return mode;
	}
	
	public int getTime() {
		return time;
	}
	
	public float getWeight() {
		return weight;
	}
	
	public Quaternion getRotation() {
		return rotation;
	}

	public float[] getPosition() {
		return position;
	}

	/**
	 * Time, weight and mode come from pK1. pInterpolation is not clamped: with x values 0 and 8, a
	 * factor of 0.25 gives 2 and 1.5 gives 12.
	 */
	public static void interpolate(Keyframe pK1, Keyframe pK2, float pInterpolation, Keyframe pOutput)
	{
		tmpPosition[0] = (1 - pInterpolation) * pK1.getPosition()[0] + pK2.getPosition()[0] * pInterpolation;
		tmpPosition[1] = (1 - pInterpolation) * pK1.getPosition()[1] + pK2.getPosition()[1] * pInterpolation;
		tmpPosition[2] = (1 - pInterpolation) * pK1.getPosition()[2] + pK2.getPosition()[2] * pInterpolation;

		// The results go to scratch storage first and set then copies them, so this still works
		// when pOutput is pK1 or pK2.
		pK1.getRotation().slerp(pK2.getRotation(), pInterpolation, tmpRotation);

		pOutput.set(pK1.getTime(), pK1.getWeight(), tmpPosition, tmpRotation, pK1.getMode());
	}
	
	/**
	 * Same blend as interpolate, but it uses its own scratch buffers rather than the ones
	 * interpolate uses.
	 */
	public static void interpolateAlternate(Keyframe pK1, Keyframe pK2, float pInterpolation, Keyframe pOutput)
	{
		tmpPositionOut[0] = (1 - pInterpolation) * pK1.getPosition()[0] + pK2.getPosition()[0] * pInterpolation;
		tmpPositionOut[1] = (1 - pInterpolation) * pK1.getPosition()[1] + pK2.getPosition()[1] * pInterpolation;
		tmpPositionOut[2] = (1 - pInterpolation) * pK1.getPosition()[2] + pK2.getPosition()[2] * pInterpolation;

		pK1.getRotation().slerp(pK2.getRotation(), pInterpolation, tmpRotationOut);

		pOutput.set(pK1.getTime(), pK1.getWeight(), tmpPositionOut, tmpRotationOut, pK1.getMode());
	}
}
