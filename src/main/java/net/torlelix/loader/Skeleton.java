/*
 * Holds a skeleton's joints and their keyframes, the scratch tables used to pose them, a body-size
 * blend shape over the joints' rest positions, and a reference count with an idle timer. setJoints
 * copies the joint list and flattens each joint's position into jointPositions (xyz per joint).
 * setBoneData or updateBlendShape blends those rest positions and writes each joint's result
 * through setAngles. initBuffers then finds the root, reads the root's keyframe timing and
 * allocates the per-joint tables. processJoint builds keyframes for disabled joints from their
 * enabled descendants, and smoothJoints filters keyframe positions. A nested skeleton held in
 * parent is owned, so it is destroyed when it is replaced, cleared or when this skeleton is
 * destroyed.
 */
package net.torlelix.loader;

import android.util.Log;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class Skeleton {
    /**
     * Per-skeleton scratch space. Its tables are null until initBuffers or copyFrom allocates
     * them, and destroy drops them all.
     */
    public class Workspace
    {
        /**
         * Number of keyframes on the root joint, set by initBuffers and refreshBuffers.
         */
        public int		pointCount;
        /**
         * Index of the first root keyframe whose weight equals exactly 1. If no keyframe matches,
         * the previous value stays.
         */
        public int		anchorIndex;
        /**
         * Set to 1 / anchorIndex; an anchorIndex of 4 gives 0.25.
         */
        public float	step; 
        public int		spareCount;
        public int		spareIndex; 
        public int		spareValue; 
        /**
         * Weight of the root joint's last keyframe.
         */
        public float	lastWeight; 

        /**
         * Every table from here to dualDQTable holds four floats per joint, so 70 joints give 280
         * floats each.
         */
        public float[]	aniPosTable;
        public float[]	absPosTable;
        public float[]	rotationsC;
        public float[]	positions ;
        /**
         * Per joint, w is stored first and then x, y, z; getBoneRotation reads it in that layout.
         */
        public float[]	rotations ;
        public float[]	blendRotations ;
        public float[]	blendPositions ;
        /**
         * Sixteen floats per joint: one 4x4 matrix for each joint.
         */
        public float[]	matrices ;
        /**
         * A single 4x4 scratch matrix, not per joint; it is the only table allocated when the
         * workspace is created.
         */
        public float[]	matrix 	= new float[16];
        public float[]	realDQTable;
        public float[]	dualDQTable ;
    };
    /**
     * Created in the constructor and set to null by destroy, so every method that reads work needs
     * it before destroy runs.
     */
    private Workspace		work	= null;
    /**
     * May be the same instance held by meshes. destroy clears its targets, and every holder of
     * that instance sees the change.
     */
    public BlendShape		blendShape	= 	null;													
    private ArrayList<Joint>	joints		= null; 
    private ArrayList<Joint> 	extraJoints = null;
    /**
     * Kept equal to joints.size() by setJoints and copyFrom. updateJoints iterates by this count,
     * not by the list size.
     */
    private int 			jointCount	= 0; 
    private int				skeletonId	= -1;												
    /**
     * Rest positions as xyz per joint, in joint order. They are the base that updateBlendShape
     * blends from.
     */
    private float[]			jointPositions	= null;						
    /**
     * Stays -1 until initBuffers finds a joint whose getJointIndex is -1, or copyFrom takes the
     * other skeleton's value.
     */
    public int 				rootIndex	= -1;
    private int 			shapeIndex	= -1;
    private float[] 		calibratedPos	= null;  
    private float[]			customBlendWeight = null;
    private float[] 		autoCalibPos	= null;  
    private float[] 		autoCalibRot	= null;  
    private float[] 		autoCalibTrans	= null;  					
    private float[] 		calibOffset		= null;
    private int 			mode 			= 0;
    public  float 			shapeScale  	= 2.1f;
    /**
     * processJoint uses this as the interpolation factor for joint 65.
     */
    public  float 			blendRadius 	= 0.35f; 
    public  float 			minDelta		= -1.0f;  
    public  float 			maxDelta		= -1.0f;  
    public  float 			blendOffset 	= 0.0f;
    public  float[] 		auxData 		= null;
    public 	float[]			offset2D 		= {0 , 0};
    public  float[]			offset3D 		= {0.0f, 0.0f, 0.0f};
    private String 			hierarchyTag 	= new String();
    private String 			animationTag 	= new String();
    private String 			debugName		= new String();   
    /**
     * Changed by retain and release. When it drops to exactly zero, idleSince is stamped.
     */
    private int 			refCount 		= 0;
    private long 			idleSince 		= 0; 
    private boolean 		ready			= false;
    /**
     * The sentinel lies below the -10000 threshold in updateTime, so the first call records a
     * start time instead of computing a delta.
     */
    private float 			startTime		= -100000.0f;
    private float 			deltaTime		= 0.0f;
    /**
     * A copy of the last weights that blended successfully. updateBlendShape skips work when new
     * weights match it.
     */
    private float[]			lastBlendWeights = null; 

    /**
     * Owned: setParent, clearParent and destroy all destroy it.
     */
    private Skeleton 	parent			= null; 
    private ArrayList<String> boneNames 	= null;
    private int 			lod				= -1;
    private boolean 		garbage			= false;
    private boolean 		paused			= false;

    // pose parameters of a tracked (custom) animation, see NativeImporter.loadCustomAnimation
    public  float[]			customParameters = null;
    public  float			shoulderOffsetY = 0.0f;
    public  float			lowerBodyOffsetX = 0.0f;
    public  float			upperBodyOffsetX = 0.0f;
    /**
     * Left at -1 unless setAnimationVersion is called.
     */
    private int				animationVersion = -1;
    private float[]			parameters = null;
    private float[]			defaultParameters = null;
    private float[]			firstValues = null;
    private float[]			secondValues = null;
    private float[]			thirdValues = null;
    private float[]			fourthValues = null;
    private float[]			rootPosition = null;
    private float[]			boneData = null;
    private boolean			persistent = false;

    /**
     * Only the workspace and its 4x4 matrix exist at first. The tables wait for initBuffers or
     * copyFrom.
     */
    Skeleton()
    {
        this.work = new Workspace();
    }
    /**
     * Releases every joint and extra joint with release(true), destroys the blend shape and the
     * whole parent chain, and nulls the tables, lists and tag strings. refCount, flags and the
     * calibration arrays other than calibratedPos are left as they are.
     */
    public void destroy(GL10 gl)
    {
        if(this.work != null)
        {
            this.work.matrices = null;  
            this.work.matrix 	= null;
            this.work.aniPosTable = null;
            this.work.absPosTable = null;
            this.work.rotationsC = null;
            this.work.positions  = null;
            this.work.rotations = null;
            this.work.blendRotations = null;
            this.work.blendPositions = null;
            this.work.dualDQTable	= null;
            this.work.realDQTable = null;  
            this.work = null;
        }

        if(this.blendShape != null)	this.blendShape.destroy(gl); 
        if(this.joints != null) 	
        {
            for(int i=0; i< this.joints.size(); i++)
            {
                this.joints.get(i).release(true); 
            }
            this.joints.clear(); 
            this.joints = null; 
        }
        if(this.extraJoints != null) 	
        {
            for(int i=0; i<this.extraJoints.size(); i++)
            {
                this.extraJoints.get(i).release(true); 
            }
            this.extraJoints.clear(); 
            this.extraJoints = null;
        }
        this.jointPositions 	= null; 
        this.calibratedPos  	= null; 
        this.customBlendWeight = null; 
        this.hierarchyTag 	= null; 
        this.animationTag 	= null; 
        this.debugName 		= null;  

        // Recurses down the parent chain, so each nested skeleton is destroyed as well.
        if(this.parent != null) this.parent.destroy(gl); 

        if(this.boneNames != null)
        {
            this.boneNames.clear(); 
            this.boneNames = null; 
        }

    }

    /**
     * The old list is cleared before the new one is stored. Passing the list already held
     * therefore empties it.
     */
    public void setBoneNames(ArrayList<String> names)
    {
        if(this.boneNames != null)
        {
            this.boneNames.clear();
            this.boneNames = null;
        }
        this.boneNames = names;
    }

    /**
     * The previous parent is destroyed with a null GL argument. Passing the parent already held
     * destroys it and then stores it again.
     */
    public void setParent(Skeleton track)
    {
        if(this.parent != null)
        {
            this.parent.destroy(null);
            this.parent = null;
        }
        this.parent = track;
    }
	
    public Skeleton getParent()
    {
        return this.parent;
    }

    public void clearParent()
    {
        if(this.parent != null)
        {
            this.parent.destroy(null);
            this.parent = null;
        }
    }

    /**
     * The first call stores now as the start and leaves deltaTime at 0. Later calls measure from
     * that start: a first call at 2.0 and a later one at 2.5 give a deltaTime of 0.5.
     */
    public void updateTime(float now)
    {
        if(this.startTime < -10000.0f)
        {
            this.startTime = now;
        }
        else
        {
            this.deltaTime = now - this.startTime;
        }
    }

    public float getDeltaTime()
    {
        return this.deltaTime;
    }

    public void retain()
    {
        this.refCount++;
    }

    /**
     * idleSince is stamped only when the count reaches exactly zero. Going further below zero does
     * not stamp it again.
     */
    public void release()
    {
        this.refCount--;
        if(this.refCount == 0)
        {
            {
                this.idleSince = System.currentTimeMillis();
            }
        }
    }

    /**
     * Before any release has reached zero, idleSince is 0, so the result is the whole current
     * epoch time in seconds.
     */
    public float getIdleSeconds()
    {

        Long milTime = System.currentTimeMillis()-this.idleSince;

        return (float)milTime/1000.0f;
    }

    public int getRefCount()
    {
        return this.refCount;
    }

    public boolean isReady()
    {
        return this.ready;
    }

    /**
     * Besides setting the flag, this overwrites both tags and marks the blend shape, so
     * BlendShape.isDisabled reports true for every holder of that shape.
     */
    public void markGarbage()
    {
        this.garbage = true;
        this.hierarchyTag = "gabage hierarchy";
        this.animationTag = "gabage animation";
        if (this.blendShape != null) {
            this.blendShape.markGarbage();
        }
    }

    public boolean isGarbage()
    {
        return this.garbage;
    }

    public boolean isPaused()
    {
        return this.paused;
    }

    public void setLod(int id)
    {
        this.lod = id;
    }

    public int getLod()
    {
        return this.lod;
    }

    public void setHierarchyTag(String tag)
    {
        this.hierarchyTag = tag;
    }

    public String getHierarchyTag()
    {
        return this.hierarchyTag;
    }

    public void setAnimationTag(String tag)
    {
        this.animationTag = tag;
    }

    public String getAnimationTag()
    {
        return this.animationTag;
    }

    public void setDebugName(String name)
    {
        this.debugName = name;
    }

    public String getDebugName()
    {
        return this.debugName;
    }

    public void setShapeIndex(int index)
    {
        this.shapeIndex = index;
    }

    public int getShapeIndex() 
    { 
        return this.shapeIndex; 
    }
    /**
     * A null or empty list is logged and ignored, and the current joints stay. Otherwise the list
     * itself is copied, while the Joint objects are shared with the caller. Joint i's position
     * goes to jointPositions[3i..3i+2]. rootIndex and the workspace are untouched, so initBuffers
     * must run after this.
     */
    public void setJoints(ArrayList<Joint> mJoints)
    {
        if(mJoints == null)
        {
            Log.e("FXSkeleton : ", "Input Joint List is null : " +mJoints);
            return;
        }

        if(mJoints.size() == 0)
        {
            Log.e("FXSkeleton : ", "Input Joint List size is 0 : " +mJoints);
            return;
        }

        if(this.joints != null)
        {
            this.joints.clear();
            this.joints = null;
        }


        this.joints = new ArrayList<Joint>();
        this.joints.addAll(mJoints);

        if(this.jointPositions != null)
            this.jointPositions = null;

        this.jointPositions = new float[this.joints.size()*3];


        for(int i = 0 ; i < this.joints.size(); i++)
        {
            this.jointPositions[i*3 + 0] = this.joints.get(i).getPosition()[0];
            this.jointPositions[i*3 + 1] = this.joints.get(i).getPosition()[1];
            this.jointPositions[i*3 + 2] = this.joints.get(i).getPosition()[2];

        }

        this.jointCount = this.joints.size();

    }

    /**
     * May return null, after logging, when no joints were set.
     */
    public ArrayList<Joint> getJoints()
    {
        if(this.joints == null)
            Log.e("FXSkeleton : ", "FXSkeleton does not have any joints");

        return this.joints;
    }

    /**
     * The list is stored as given, without a copy. destroy releases these joints too.
     */
    public void setExtraJoints(ArrayList<Joint> mJoints)
    {
        this.extraJoints = mJoints;
    }

    public ArrayList<Joint> getExtraJoints()
    {
        return this.extraJoints;
    }	

    public void setSkeletonId(int id)
    {
        this.skeletonId = id;
    }

    public int getSkeletonId()
    {
        return this.skeletonId;
    }

    /**
     * pos must not be null, because it is cloned. The skeleton keeps its own copy of whatever
     * length pos has.
     */
    public void setCalibratedPos(float[] pos)
    {
        if(this.calibratedPos != null)
            this.calibratedPos = null;

        this.calibratedPos = new float[3];

        this.calibratedPos = pos.clone();

    }

    public float[] getCalibratedPos()
    {
        if(this.calibratedPos != null)
        {

            return this.calibratedPos;
        }
        else
        {
            Log.e("FXSkeleton : ", "Skeleton does not have mCalibratedPos, set before get.");
            return null;
        }
    }

    /**
     * Like setCalibratedPos: the argument must not be null and is cloned. The three setters after
     * this one follow the same rule.
     */
    public void setAutoCalibPos(float[] pos)
    {
        if(this.autoCalibPos != null)
            this.autoCalibPos = null;

        this.autoCalibPos = pos.clone();
    }

    public float[] getAutoCalibPos()
    {
        if(this.autoCalibPos != null)
            return this.autoCalibPos;
        else
        {
            Log.e("FXSkeleton : ", "Skeleton does not have mAutoCalibP, set before get.");
            return null;
        }
    }

    public void setAutoCalibRot(float[] rot)
    {
        if(this.autoCalibRot != null)
            this.autoCalibRot = null;

        this.autoCalibRot = rot.clone();
    }

    public float[] getAutoCalibRot()
    {
        if(this.autoCalibRot != null)
            return this.autoCalibRot;
        else
        {
            Log.e("FXSkeleton : ", "Skeleton does not have mAutoCalibR, set before get.");
            return null;
        }
    }

    public void setAutoCalibTrans(float[] trans)
    {
        if(this.autoCalibTrans != null)
            this.autoCalibTrans = null;

        this.autoCalibTrans = trans.clone();
    }

    public float[] getAutoCalibTrans()
    {
        if(this.autoCalibTrans != null)
            return this.autoCalibTrans;
        else
        {
            Log.e("FXSkeleton : ", "Skeleton does not have mAutoCalibT, set before get.");
            return null;
        }
    }

    public void setCalibOffset(float[] offset)
    {
        if(this.calibOffset != null)
            this.calibOffset = null;

        this.calibOffset = offset.clone();
    }


    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public int getMode()
    {
        return this.mode;
    }


    /**
     * The previous weights are dropped in every case. An empty array is logged and leaves the
     * field null.
     */
    public void setCustomBlendWeight(float[] w)
    {
        if(this.customBlendWeight != null)
            this.customBlendWeight = null;

        if(w.length > 0)
            this.customBlendWeight = w.clone();
        else
            Log.e("FXSkeleton : ", "Input blend weight is null!");

    }

    public float[] getCustomBlendWeight()
    {
        if(this.customBlendWeight != null)
        {
            return this.customBlendWeight;
        }
        else
        {
            Log.e("FXSkeleton : ", "mCustomBlendWeight is null");
            return null;
        }
    }

    /**
     * Returns null, with a log, when there are no joints or id lies outside 0..size-1.
     */
    public Joint getJoint(int id)
    {
        Joint retVal = null;

        if(null == this.joints)
        {
            Log.e("FXSkeleton : ", "Requested Joint id is not exist ID : " + id);
            return retVal;
        }

        if(this.joints.size() >  id &&  0 <= id)
        {
            retVal = this.joints.get(id);
        }
        else
        {
            Log.e("FXSkeleton : ", "Requested Joint id is out of bound : " + id);
            retVal = null;
        }

        return retVal;
    }

    public int getJointCount()
    {
        return this.jointCount;
    }

    public float[] getJointPositions()
    {
        return this.jointPositions;
    }


    /**
     * Copies each joint through Joint's copy constructor, clones the rest positions and shares the
     * blend shape by reference. Fresh, zeroed tables are allocated for the new joint count.
     * Workspace timing fields and animation state are not copied. other must already have joints
     * and jointPositions.
     */
    public void copyFrom(Skeleton other)
    {
        if(this.joints != null)
        {
            this.joints.clear();
            this.joints = null;
        }

        this.joints = new ArrayList<Joint>();

        for(int i = 0 ; i < other.getJointCount(); i++)
        {
            Joint jointNew  = new Joint(other.getJoint(i));
            this.joints.add(jointNew);
        }

        if(this.jointPositions != null)
            this.jointPositions = null;

        this.jointPositions = other.getJointPositions().clone();

        this.jointCount = this.joints.size();

        this.rootIndex = other.getRootIndex();

        this.setBlendShape(other.getBlendShape());

        this.work.aniPosTable	= new float[this.getJoints().size()*4];
        this.work.rotationsC	= new float[this.getJoints().size()*4];							
        this.work.absPosTable	= new float[this.getJoints().size()*4]; 
        this.work.positions  	= new float[this.getJoints().size()*4];  
        this.work.rotations  	= new float[this.getJoints().size()*4]; 
        this.work.blendRotations = new float[this.getJoints().size()*4]; 
        this.work.blendPositions = new float[this.getJoints().size()*4] ; 
        this.work.realDQTable = new float[this.getJoints().size()*4]; 
        this.work.dualDQTable = new float[this.getJoints().size()*4]; 
        this.work.matrices = new float[this.getJoints().size()*16];  
    }


    public void setBlendShape(BlendShape shape)
    {
        if(this.blendShape != null) this.blendShape = null;

        this.blendShape = shape;

    }

    public BlendShape getBlendShape()
    {
        if(this.blendShape != null)
        {
            return this.blendShape;
        }
        else
        {
            Log.e("FXSkeleton : ", "There is no attached blend shape SkeletonID : " + this.skeletonId);
            return null;
        }
    }

    /**
     * Compares element by element with a tolerance of 1e-7 and returns false when nothing has been
     * blended yet. The stored weights must be at least as long as weights.
     */
    private boolean isBlendUnchanged(float[] weights) 
    {
        if(this.lastBlendWeights != null)
        {
            for (int i = 0; i < weights.length; i++)
            {
                if ( Math.abs(weights[i] - this.lastBlendWeights[i]) > 1e-7f )
                {
                    return false;
                }
            }
            Log.i("FXSkeleton : ", "Blendweight is same, skeleton is reserved.");
            return true;
        }

        return false;
    }	

    /**
     * Joint i takes blended components 3i..3i+2 as its angles. When blend returns null, for
     * example because there are fewer weights than targets, nothing changes and lastBlendWeights
     * is not updated, so the next call tries again. blendShape must not be null.
     */
    public void updateBlendShape( float[] weights)
    {
        if(weights == null) 
        {
            Log.e("FXSkeleton : ", "UpdateBlendShape weight is null");
            return;
        }

        if(this.isBlendUnchanged(weights)) return;

        float[] outputPose;

        int jointCount = this.getJointCount();

        outputPose = this.blendShape.blend(weights, this.jointPositions);

        if(outputPose != null)
        {
            for(int i = 0 ; i < jointCount; i++)
            {
                float[] position = new float[3];
                position[0] = outputPose[i*3 + 0];
                position[1] = outputPose[i*3 + 1];
                position[2] = outputPose[i*3 + 2];
                this.getJoint(i).setAngles(position);
            }

            this.lastBlendWeights = weights.clone();
        }
    }

    /**
     * Calls reset on each of the first jointCount joints.
     */
    public void updateJoints()
    {
        for(int i = 0 ; i < this.jointCount; i++)
        {
            this.joints.get(i).reset();
        }		
    }


    /**
     * Call this after setJoints and before any method that uses work.rootIndex or the tables. It
     * reallocates every table except the single matrix.
     */
    public void initBuffers()
    {
        if(this.getJoints() == null) return ;

        int i;

        for(i = 0 ; i < this.getJoints().size(); i++)
        {
            Joint  tempPrt = this.getJoint(i);

            // The root is the first joint whose getJointIndex is -1.
            if( -1 == tempPrt.getJointIndex())
            {
                this.rootIndex = i;
                break;
            }
        }

        this.work.pointCount	= this.getJoint(this.rootIndex).getKeyframes().size(); 


        // Weights are compared exactly with 1, so 0.999 does not count as the anchor.
        for(i = 0; i < this.work.pointCount; i++)
        {
            Joint tempJoint = this.getJoint(this.getRootIndex());
            Keyframe tempKey = tempJoint.getKeyframe(i);
            float weight = tempKey.getWeight();
            if (weight == 1)
            {
                this.work.anchorIndex = i;
                break;
            }
        }

        // With anchorIndex 5 this gives 0.2. pointCount is the size of the root's keyframe list,
        // and the last entry, at pointCount-1, supplies lastWeight.
        this.work.step =  1.0f/this.work.anchorIndex;
        this.work.lastWeight = this.getJoint(this.getRootIndex()).getKeyframe(this.work.pointCount-1).getWeight();

        this.work.aniPosTable	= new float[this.getJoints().size()*4];
        this.work.rotationsC	= new float[this.getJoints().size()*4];							
        this.work.absPosTable	= new float[this.getJoints().size()*4]; 
        this.work.positions  	= new float[this.getJoints().size()*4];  
        this.work.rotations  	= new float[this.getJoints().size()*4]; 
        this.work.blendRotations = new float[this.getJoints().size()*4]; 
        this.work.blendPositions = new float[this.getJoints().size()*4] ; 
        this.work.realDQTable = new float[this.getJoints().size()*4]; 
        this.work.dualDQTable = new float[this.getJoints().size()*4]; 
        this.work.matrices = new float[this.getJoints().size()*16]; 
    }

    /**
     * Recomputes pointCount, anchorIndex, step and lastWeight after the root's keyframes change,
     * without reallocating tables. It relies on rootIndex having been set already.
     */
    public void refreshBuffers()
    {
        this.work.pointCount	= this.getJoint(this.rootIndex).getKeyframes().size(); 

        for(int i = 0; i < this.work.pointCount; i++)
        {
            Joint tempJoint = this.getJoint(this.getRootIndex());
            Keyframe tempKey = tempJoint.getKeyframe(i);
            float weight = tempKey.getWeight();
            if (weight == 1)
            {
                this.work.anchorIndex = i;
                break;
            }
        }

        this.work.step = 1.0f/this.work.anchorIndex;
        this.work.lastWeight = this.getJoint(this.getRootIndex()).getKeyframe(this.work.pointCount-1).getWeight();	
    }

    public Workspace getWorkspace()
    {
        return this.work;
    }

    public int getRootIndex()
    {
        return this.rootIndex;
    }	

    /**
     * The table keeps w at offset 0, so it is passed last, after x, y and z. out is filled and
     * returned, with no allocation.
     */
    public Quaternion getBoneRotation(int bone, Quaternion out)
    {
        out.setComponents(this.work.rotations[bone*4+1], 
                this.work.rotations[bone*4+2], 
                this.work.rotations[bone*4+3], 
                this.work.rotations[bone*4+0]);

        return out;
    }

    /**
     * Returns a new array holding the first three of the joint's four stored floats.
     */
    public float[] getBonePosition(int bone)
    {
        float[] p = new float[3];
        p[0] = this.work.positions[bone*4+0];
        p[1] = this.work.positions[bone*4+1];
        p[2] = this.work.positions[bone*4+2];

        return p;
    }

    /**
     * Walks the hierarchy depth-first from id. An enabled joint only passes the walk on to its
     * children. A disabled joint either gets keyframes blended from its nearest enabled
     * descendants, or is zeroed together with its whole subtree when it has none.
     */
    public void processJoint(int id)
    {

        Joint tempJoint = this.joints.get(id);
        int childid;

        if(tempJoint.isEnabled() == true)
        {
            ArrayList<Integer> tempChild = tempJoint.getIndices();

            for(int i = 0 ; i < tempChild.size(); i++)
            {
                childid = tempChild.get(i);

                this.processJoint(childid);
            }
        }
        else
        {

            // chainChildIds collects the first enabled joint on each downward path. freeChildIds
            // collects every visited id, including id itself.
            ArrayList<Integer> chainChildIds = new ArrayList<Integer>();
            ArrayList<Integer> freeChildIds = new ArrayList<Integer>(); 

            this.collectLeaves(chainChildIds, freeChildIds, id);

            // With no enabled descendant, the joint and each visited descendant are reset to zero
            // angles and identity rotation and orientation.
            if(chainChildIds.size() == 0)
            {
                tempJoint.reset();

                float[] zeros = { 0.0f, 0.0f, 0.0f };
                Quaternion quaternion = new Quaternion();
                quaternion.setIdentity();

                tempJoint.setAngles(zeros);
                tempJoint.setRotation(quaternion);
                tempJoint.setOrientation(quaternion);

                for (int i = 0; i < freeChildIds.size(); i++)
                {
                    this.joints.get(freeChildIds.get(i)).reset();

                    this.joints.get(freeChildIds.get(i)).setAngles(zeros);
                    this.joints.get(freeChildIds.get(i)).setRotation(quaternion);
                    this.joints.get(freeChildIds.get(i)).setOrientation(quaternion);
                }

            }
            else
            {
                ArrayList<ArrayList<Keyframe>> chainAnimations = new ArrayList<ArrayList<Keyframe>>();

                // The keyframes of the joint named by getJointIndex come first in the chain,
                // except at the root.
                if (tempJoint.getJointIndex() != -1) 
                    chainAnimations.add(this.joints.get(tempJoint.getJointIndex()).getKeyframes());

                for (int i = 0; i < chainChildIds.size(); i++)
                {
                    chainAnimations.add(this.joints.get(chainChildIds.get(i)).getKeyframes());
                }

                // joint 65 blends with blendRadius, joints 62 and 63 with a small fixed weight
                float alpha = (id == 65)? this.blendRadius : 0.5f;

                if (id == 62 || id == 63)
                    alpha = 0.1f;
                
                // The keyframe count of the first list sets the loop length, so every other list
                // needs at least that many keyframes.
                for(int j = 0; j < chainAnimations.get(0).size(); j++)
			    {
			    	Keyframe tempKey;

                    // With a single list, each keyframe is copied as it is.
                    if (chainAnimations.size() == 1) 
                    {
                        tempKey = new Keyframe(chainAnimations.get(0).get(j));                    	
                    }
                    else
                    {
                    	tempKey = new Keyframe();
                        Keyframe output = new Keyframe(chainAnimations.get(0).get(j));
                        
                        // The interpolations are folded left to right. For lists A, B and C,
                        // tempKey = interp(A, B) is copied into output, then tempKey =
                        // interp(output, C). The copy is skipped on the last pass, because tempKey
                        // already holds the result.
                        for(int i = 1; i < chainAnimations.size(); i++)
                        {
                        	
                        	Keyframe.interpolateAlternate(output, chainAnimations.get(i).get(j), alpha , tempKey);

                        	
                            if (i < chainAnimations.size()-1) 
                            {
                            	output.copyFrom(tempKey);
                            }
                        }
                    }
                    
                    // Keyframes made for joints 62 and 63 are marked fixed.
                    if (id == 62 || id == 63) 
                    {
                    	tempKey.setFixed(true);
                    }
                    
                    // The new keyframes are appended after any the joint already has.
                    tempJoint.addKeyframe(tempKey);	
            	}
                        
                // Once enabled, this joint is treated as a chain source in later walks, and the
                // recursion below leaves it alone.
                tempJoint.setEnabled(true);

                ArrayList<Integer> tempChild = tempJoint.getIndices();

                for(int i = 0 ; i < tempChild.size(); i++)
                {

                    childid = tempChild.get(i);
                    this.processJoint(childid);
                }

            }
        }

    }

    /**
     * Depth-first. Every visited id goes into allIds, and descent stops at the first enabled joint
     * on each path, which is added to chainIds.
     */
    private void collectLeaves(ArrayList<Integer> chainIds,
            ArrayList<Integer> allIds, int id) 
    {
        allIds.add(id);

        Joint tempJoint = this.joints.get(id);
        if (tempJoint.isEnabled() == true)
        {
            chainIds.add(id);
        }
        else
        {
            ArrayList<Integer> tempChild = this.joints.get(id).getIndices();

            if(tempChild.size() != 0)
            {
                for (int i = 0; i < tempChild.size(); i++)
                {
                    this.collectLeaves(chainIds, allIds, tempChild.get(i));
                }
            }
        }
    }    	


    /**
     * Only keyframe positions are smoothed, joint by joint: a 3-sample median, then the
     * bilateral-style filter, then a 5-sample mean. Only keyframes 2 through size-3 are written
     * back, so the first two and last two keep their original positions, and a joint with fewer
     * than five keyframes is left unchanged.
     */
    public void smoothJoints()
    {
        for (int i = 0; i < this.joints.size(); i++)
        {
            Joint tempJoint = this.joints.get(i);

            if(tempJoint.getKeyframes().size() > 0)
            {

                float[] xPart		= new float[tempJoint.getKeyframes().size()];
                float[] yPart 		= new float[tempJoint.getKeyframes().size()];
                float[] zPart		= new float[tempJoint.getKeyframes().size()];

                float[] xMPart		= new float[tempJoint.getKeyframes().size()];
                float[] yMPart 		= new float[tempJoint.getKeyframes().size()];
                float[] zMPart		= new float[tempJoint.getKeyframes().size()];

                for (int j = 0; j < tempJoint.getKeyframes().size(); j++)
                {
                    Keyframe tempKey = tempJoint.getKeyframe(j);

                    xPart[j] = tempKey.getPosition()[0];
                    yPart[j] = tempKey.getPosition()[1];
                    zPart[j] = tempKey.getPosition()[2];

                }

                for (int j = 0; j < tempJoint.getKeyframes().size(); j++) 
                {
                    xMPart[j] = medianFilter(j, 3, xPart);
                    yMPart[j] = medianFilter(j, 3, yPart);
                    zMPart[j] = medianFilter(j, 3, zPart);

                }

                for (int j = 0; j < tempJoint.getKeyframes().size(); j++) 
                {
                    xPart[j] = gaussianFilter(j, 7, xMPart);
                    yPart[j] = gaussianFilter(j, 7, yMPart);
                    zPart[j] = gaussianFilter(j, 7, zMPart);

                }

                // final 5-tap moving average
                for (int j = 2; j < tempJoint.getKeyframes().size() - 2; j++) 
                {
                    xMPart[j] = (xPart[j-2] + xPart[j-1] + xPart[j] + xPart[j+1] + xPart[j+2]) / 5.0f;
                    yMPart[j] = (yPart[j-2] + yPart[j-1] + yPart[j] + yPart[j+1] + yPart[j+2]) / 5.0f;
                    zMPart[j] = (zPart[j-2] + zPart[j-1] + zPart[j] + zPart[j+1] + zPart[j+2]) / 5.0f;

                    Keyframe tempKey = tempJoint.getKeyframe(j);

                    tempKey.setPosition(xMPart[j], yMPart[j], zMPart[j]);
                }
            }

        }  
    }


    /**
     * Example for an interior sample: signal {5, 1, 3} at i = 1 gathers {5, 1, 3}, sorts it to {5,
     * 3, 1} and returns index 1, which is 3.
     */
    public static float medianFilter(int i, int windowSize, float[] signal) 
    {
        // For windowSize 3, start is 1 and j runs over i-1, i and i+1, so at most 3 samples are
        // gathered; at the ends only two are.
        int start = (int)(windowSize / 2.0f);
        float[] vals = new float[windowSize];
        int size = 0;
        for (int j = i - start; j <= i + start; j++)
        {
            if (j >= 0 && j < signal.length)
            {	
                vals[size++] = signal[j];
            }
        }

        // sort by value, descending
        for (int j = 0; j < size-1; j++)
        {
            for (int k = j+1; k < size; k++)
            {
                if ( vals[j] < vals[k] )
                {
                    float tmp = vals[j];	
                    vals[j] = vals[k];
                    vals[k] = tmp;
                }
            }
        }

        // Values are ordered by value. With 2 samples this picks index 1, the smaller one.
        return vals[(int)(size / 2.0f)];
    }

    // bilateral-style filter: distance weight uses windowSize as sigma, value weight uses 3
    public static float gaussianFilter(int i, int windowSize, float[] signal) 
    {
        // With windowSize 7, start is 3.
        int start = (int)(windowSize / 2.0f);
        float sigmaD = 3.f;
        float sigmaR = windowSize;

        float d = 0.0f;
        float gsig = 0.0f;

        float signalVal = signal[i];

        // With windowSize 7, start is 3: indices below 3 and the last 3 are returned unchanged.
        // Otherwise j runs from i-3 to i+3.
        if(i - start < 0 || i + start >= signal.length) return signalVal;

        for (int j = i - start; j <= i + start; j++)
        {	
            // signalVal now holds the neighbour's value. The centre sample is read again from
            // signal[i].
            signalVal = signal[j];

            float diff = Math.abs(signalVal - signal[i]);
            float dist = Math.abs(i - j);

            // The 2π and sigma² factors are the same for every j and cancel in gsig / d, so only
            // the two exponentials shape the weights. A window of equal values returns that value
            // unchanged.
            float gd = (float)(1.0 / (Math.exp(dist*dist/(2*(sigmaR*sigmaR))) * 2 * Math.PI * (sigmaR*sigmaR)));
            float gr = (float)(1.0 / ((sigmaD*sigmaD) * (Math.exp(diff*diff/(2*(sigmaD*sigmaD))) * 2 * Math.PI)));

            float w = gr * gd;
            d = d + w;
            gsig = gsig + w * signalVal;
        }

        signalVal = gsig / d;

        return signalVal;    	
    }    

    public void setAnimationVersion(int version)
    {
        this.animationVersion = version;
    }

    /**
     * -1 for a skeleton whose keyframes came from a bone animation file, 0 or the file version for
     * a tracked (custom) animation.
     */
    public int getAnimationVersion()
    {
        return this.animationVersion;
    }

    /**
     * Stored by reference. This and the setters below keep the caller's array without copying it.
     */
    public void setParameters(float[] values)
    {
        this.parameters = values;
    }

    public float[] getParameters()
    {
        return this.parameters;
    }

    public void setDefaultParameters(float[] values)
    {
        this.defaultParameters = values;
    }

    public void setFirstValues(float[] values)
    {
        this.firstValues = values;
    }

    public void setSecondValues(float[] values)
    {
        this.secondValues = values;
    }

    public void setThirdValues(float[] values)
    {
        this.thirdValues = values;
    }

    public void setFourthValues(float[] values)
    {
        this.fourthValues = values;
    }

    public void setRootPosition(float[] position)
    {
        this.rootPosition = position;
    }

    /**
     * The keyframes live on the joints, so the animation data is the joint list.
     */
    public ArrayList<Joint> getAnimationData()
    {
        return this.joints;
    }

    /**
     * Body-size weights of the avatar slot. They are applied to the skeleton's blend shape, when it
     * has one.
     */
    public void setBoneData(float[] data)
    {
        // Stored by reference. The blend is applied only when both a blend shape and joints are
        // present; otherwise the weights are just kept.
        this.boneData = data;
        if (data != null && this.blendShape != null && this.joints != null) updateBlendShape(data);
    }

    public float[] getBoneData()
    {
        return this.boneData;
    }

    /**
     * The idle timer runs once the last reference was released.
     */
    public boolean isTimerActive()
    {
        // True once a release has brought the count to zero and no retain has raised it since.
        return this.refCount <= 0 && this.idleSince != 0;
    }

    public void setPersistent(boolean persistent)
    {
        this.persistent = persistent;
    }

    public boolean isPersistent()
    {
        return this.persistent;
    }
}
