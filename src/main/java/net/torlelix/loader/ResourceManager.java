/*
 * Keeps a registry of loaded meshes, skeletons and blend shapes, plus five avatar slots, each
 * paired with a current skeleton. Attaching or detaching a mesh swaps one of nine part fields in a
 * slot and adjusts reference counts. It then reapplies the slot's bone data to every enabled part,
 * and body, inner and one-piece parts can receive a margin-clamped copy. releaseResources later
 * destroys list entries that are unreferenced and idle, or disabled, unless they are persistent.
 * Other methods expose the slot skeleton's workspace tables and build line-vertex arrays of
 * joint-to-child pairs. Every slot method indexes arrays of length 5, so modelCategory must be 0
 * to 4.
 */
package net.torlelix.loader;

import android.util.Log;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import net.torlelix.loader.AvatarTypes.ClothingType;
import net.torlelix.loader.Skeleton.Workspace;

/**
 * ResourceManager holds the data for the each avatar and resource
 *
 */
public class ResourceManager
{
	/**
	 * Fills all five indexes of both arrays with fresh objects, so no slot or skeleton entry is
	 * null at start. The three registry lists start empty.
	 */
	public ResourceManager()
	{
		for (int x = 0; x < 5; x++)
		{
			skeletons[x] = new Skeleton();
			slots[x] = new AvatarSlot();
		}	
		meshList = new ArrayList<>();
		skeletonList = new ArrayList<>();
		blendShapeList = new ArrayList<>();
	}

	/**
	 * Per frame update
	 */
	public void update()
	{
		// Calls update on every mesh and then every blend shape, in list order. Skeletons in
		// skeletonList are not updated here.
		for (int i = 0; i < meshList.size(); i++)
		{
			meshList.get(i).update();
		}
		for (int i = 0; i < blendShapeList.size(); i++)
		{
			blendShapeList.get(i).update();
		}
	}

	/**
	 * Releases the buffers of meshes that need a release
	 */
	public void flushMeshes()
	{
		// Only meshes that report needsRelease lose their buffers. They stay in meshList and can
		// still be found or removed later.
		for (int i = 0; i < meshList.size(); i++)
		{
			if(meshList.get(i).needsRelease())
			{
				meshList.get(i).releaseBuffers();
			}
		}
	}

	/**
	 * Releases all meshes, skeletons and blend shapes
	 */
	public void releaseAll()
	{
		// Releases each registered object but leaves all three lists intact. Entries are taken out
		// of the lists only by the removeUnused methods.
		int size = 0;
		size = meshList.size();
		for (int i = 0; i < size; i++)
		{
			meshList.get(i).releaseBuffers();
		}
		size = skeletonList.size();
		for (int i = 0; i < size; i++)
		{
			skeletonList.get(i).release();
		}
		size = blendShapeList.size();
		for (int i = 0; i < size; i++)
		{
			blendShapeList.get(i).release();
		}
	}

	/**
	 * Removes the corresponding avatar slot to its initial state
	 */
	public void clearSlot(int modelCategory)
	{
		// Dispose avatar body, head, hair, hair accessory, outer, inner, pants, onepiece and shoes meshes
		if (slots[modelCategory].body != null)
		{
			// Each non-null part must have a blend shape, because getBlendShape().release() runs
			// without a null check. Unlike detachPart, no removeReference is called; the blend
			// shape and buffers are released directly. The slot's skeleton and bone data are left
			// as they are.
			slots[modelCategory].body.getBlendShape().release();
			slots[modelCategory].body.releaseBuffers();
			slots[modelCategory].body = null;
		}
		if (slots[modelCategory].head != null)
		{
			slots[modelCategory].head.getBlendShape().release();
			slots[modelCategory].head.releaseBuffers();
			slots[modelCategory].head = null;
		}
		if (slots[modelCategory].hair != null)
		{
			slots[modelCategory].hair.getBlendShape().release();
			slots[modelCategory].hair.releaseBuffers();
			slots[modelCategory].hair = null;
		}
		if (slots[modelCategory].hairAcc != null)
		{
			slots[modelCategory].hairAcc.getBlendShape().release();
			slots[modelCategory].hairAcc.releaseBuffers();
			slots[modelCategory].hairAcc = null;
		}
		if (slots[modelCategory].outer != null)
		{
			slots[modelCategory].outer.getBlendShape().release();
			slots[modelCategory].outer.releaseBuffers();
			slots[modelCategory].outer = null;
		}
		if (slots[modelCategory].inner != null)
		{
			slots[modelCategory].inner.getBlendShape().release();
			slots[modelCategory].inner.releaseBuffers();
			slots[modelCategory].inner = null;
		}
		if (slots[modelCategory].pants != null)
		{
			slots[modelCategory].pants.getBlendShape().release();
			slots[modelCategory].pants.releaseBuffers();
			slots[modelCategory].pants = null;
		}
		if (slots[modelCategory].onePiece != null)
		{
			slots[modelCategory].onePiece.getBlendShape().release();
			slots[modelCategory].onePiece.releaseBuffers();
			slots[modelCategory].onePiece = null;
		}
		if (slots[modelCategory].shoes != null)
		{
			slots[modelCategory].shoes.getBlendShape().release();
			slots[modelCategory].shoes.releaseBuffers();
			slots[modelCategory].shoes = null;
		}
	}

	/**
	 * updates world matrix of the corresponding slot
	 */
	public void setSlotTransform(int modelCategory, float[] wTransform)
	{
		// Delegates straight to the slot. No range check is made, so an index outside 0 to 4
		// throws ArrayIndexOutOfBoundsException.
		slots[modelCategory].setWorldMatrix(wTransform);
	}

	/**
	 * Sets up avatar specific flags
	 */
	public void setSlotFlags(int modelCategory, boolean isEditor, boolean isOuter, boolean isShoes)
	{
		slots[modelCategory].setFlags(isEditor, isOuter, isShoes);
	}

	/**
	 * Sets the margin for the specific slot
	 */
	public void setSlotMargin(int modelCategory, float margin)
	{
		slots[modelCategory].setMargin(margin);
	}

	/**
	 * Passes the pose parameters to the slot
	 */
	public void setSlotPoseFull(int modelCategory, float headWeight, float trunkWeight, float pelvisWeight, float[] leftEyeTranslate, float[] rightEyeTranslate, float[] pelvisTranslate, float leftEyeRotate, float rightEyeRotate)
	{
		// Every argument is forwarded unchanged to the slot. Compared with setSlotPoseBasic, this
		// variant also passes a right eye rotation.
		slots[modelCategory].setPoseFull(headWeight, trunkWeight, pelvisWeight, leftEyeTranslate, rightEyeTranslate, pelvisTranslate, leftEyeRotate, rightEyeRotate);
	}

	/**
	 * Passes the pose parameters to the slot
	 */
	public void setSlotPoseBasic(int modelCategory, float headWeight, float trunkWeight, float upperBodyWeight, float[] leftEyeTranslate, float[] rightEyeTranslate, float[] upperBodyTranslate, float leftEyeRotate)
	{
		slots[modelCategory].setPoseBasic(headWeight, trunkWeight, upperBodyWeight, leftEyeTranslate, rightEyeTranslate, upperBodyTranslate, leftEyeRotate);
	}

	public void setHeadFlag(int modelCategory, boolean isHead)
	{
		// The slot must already have a head attached, because head is dereferenced without a
		// check.
		slots[modelCategory].head.setFlag(isHead);
	}
	
	/**
	 * Adds mesh to the corresponding array for further use
	 */
	public void addMesh(Mesh newMesh)
	{
		// There is no duplicate check. A mesh added twice is visited twice by update and by
		// removeUnusedMeshes.
		meshList.add(newMesh);
		Log.i("FXResourceMgr : ", "mAssociatedMesh added");
	}
	
	/**
	 * Adds skeleton to the corresponding array for further use
	 */
	public void addSkeleton(Skeleton newSkeleton)
	{
		skeletonList.add(newSkeleton);
		Log.i("FXResourceMgr : ", "mAssociatedSkeleton added " + skeletonList.size());
	}

	/**
	 * Adds blendshape to the corresponding array for further use
	 */
	public void addBlendShape(BlendShape newBlendShape)
	{
		blendShapeList.add(newBlendShape);
		Log.i("FXResourceMgr : ", "mAssociatedBlendShape added");
	}
	
	/**
	 * Matches mesh by name attribute
	 */
	public Mesh findMesh(String name)
	{
		// Linear search that returns the first mesh whose getName equals name, or null if none
		// matches. Each getName result must be non-null, because equals is called on it.
		int count = meshList.size();
		for (int i = 0; i < count; i++)
		{
			if (meshList.get(i).getName().equals(name))
			{
				return meshList.get(i);
			}
		}
		return null;
	}

	/**
	 * Matches skeleton by name attribute
	 */
	public Skeleton findSkeleton(String name)
	{
		int count = skeletonList.size();
		for (int i = 0; i < count; i++)
		{
			// Compares against getDebugName; the first match wins and null means no match.
			if (skeletonList.get(i).getDebugName().equals(name))
			{
				return skeletonList.get(i);
			}
		}
		return null;
	}

	/**
	 * Matches skeleton by key attribute
	 */
	public Skeleton findSkeletonByKey(String key)
	{
		int count = skeletonList.size();
		for (int i = 0; i < count; i++)
		{
			// Same linear search as findSkeleton, but it matches getHierarchyTag against key.
			if (skeletonList.get(i).getHierarchyTag().equals(key))
			{
				return skeletonList.get(i);
			}
		}
		return null;
	}

	public Skeleton getSkeleton(int modelCategory)
	{
		// Returns the array entry as is, without the getSkeletonId check that getValidSkeleton
		// applies.
		return skeletons[modelCategory];
	}
		
	/**
	 * Matches blendshape by name attribute
	 */
	public BlendShape findBlendShape(String name)
	{
		int count = blendShapeList.size();
		for (int i = 0; i < count; i++)
		{
			// Returns the first blend shape whose getName equals name, so with duplicate names the
			// earliest-added one wins.
			if (blendShapeList.get(i).getName().equals(name))
			{
				return blendShapeList.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Total releaser
	 */
	public void releaseResources(GL10 glState)
	{
		// Free unused mesh
		removeUnusedMeshes(glState);

		// Free unused skeleton
		removeUnusedSkeletons(glState);

		// Free unused blendshape
		removeUnusedBlendShapes(glState);
	}

	public void removeUnusedMeshes(GL10 glState)
	{
		int removeCount = 0;
		// Iterates from the end so that remove(i) only shifts entries that have already been
		// visited.
		for (int i = meshList.size() - 1; i >= 0; i--)
		{
			// Because && binds tighter than ||, the test reads as (refcount 0 and (timer off or
			// idle over 5) and not persistent) or (disabled and not persistent). With refcount 0,
			// timer active and idle 3, the mesh is kept; at idle 6 it is removed. A disabled mesh
			// with refcount 2 is removed, and a persistent mesh is never removed.
			Mesh mesh = meshList.get(i);
			// Remove unused mesh whose reference count is zero
			if ((mesh.getReferenceCount() == 0) && ((mesh.isTimerActive() == false) || (mesh.getIdleTime() > 5)) && (mesh.isPersistent() == false) || (mesh.isDisabled() == true) && (mesh.isPersistent() == false))
			{
				mesh.destroy(glState);
				// Dropping the mesh's reference on its blend shape lets removeUnusedBlendShapes
				// reclaim that blend shape. releaseResources runs it last, so it can happen in the
				// same pass if the idle test also passes.
				if (mesh.getBlendShape() != null) mesh.getBlendShape().removeReference();
				meshList.remove(i);
				removeCount++;
			}
		}
		Log.i("FXResourceMgr : ", "Total " + removeCount + " meshes are removed from memory.");
	}

	public void removeUnusedSkeletons(GL10 glState)
	{
		int removeCount = 0;
		Skeleton skeleton;
		// Walks backward for the same reason as removeUnusedMeshes. The equivalent test here uses
		// getRefCount, getIdleSeconds and isGarbage.
		for (int i = skeletonList.size() - 1; i >= 0; i--)
		{
			skeleton = skeletonList.get(i);
			// Remove unused skeleton whose reference count is zero
			if ((skeleton.getRefCount() == 0) && ((skeleton.isTimerActive() == false) || (skeleton.getIdleSeconds() > 5)) && (skeleton.isPersistent() == false) || (skeleton.isGarbage() == true) && (skeleton.isPersistent() == false))
			{
				skeleton.destroy(glState);
				// Like the mesh case, the skeleton's reference on its blend shape is dropped
				// before the skeleton leaves the list.
				if (skeleton.getBlendShape() != null) skeleton.getBlendShape().removeReference();
				skeletonList.remove(i);
				removeCount++;
			}
		}
		Log.i("FXResourceMgr : ", "Total " + removeCount + " skeletons are removed from memory.");
	}

	public void removeUnusedBlendShapes(GL10 glState)
	{
		int removeCount = 0;
		// Same backward removal and condition as for meshes. Blend shapes hold no further
		// references, so nothing else is decremented.
		for (int i = blendShapeList.size() - 1; i >= 0; i--)
		{
			BlendShape tBlendShape = blendShapeList.get(i);
			// Remove unused blendshape whose reference count is zero
			if ((tBlendShape.getReferenceCount() == 0) && ((tBlendShape.isTimerActive() == false) || (tBlendShape.getIdleTime() > 5)) && (tBlendShape.isPersistent() == false) || (tBlendShape.isDisabled() == true) && (tBlendShape.isPersistent() == false))
			{
				tBlendShape.destroy(glState);
				blendShapeList.remove(i);
				removeCount++;
			}
		}
		Log.i("FXResourceMgr : ", "Total " + removeCount + " blendshapes are removed from memory.");
	}

	public void setSkeletonForSlot(Skeleton skeleton, int modelCategory, boolean animate)
	{
		// Animation is bound before replaceSkeleton, so the skeleton already carries its own
		// animation data, and its parent's data if a parent exists, when the slot takes it over.
		if (animate == true)
		{
			AnimationBinder.bindAnimation(skeleton, skeleton.getAnimationData());
			if (skeleton.getParent() != null) AnimationBinder.bindParentAnimation(skeleton, skeleton.getParent().getAnimationData());
		}
		replaceSkeleton(skeleton, modelCategory);
	}
	
	/**
	 * Basic swapping of skeletons
	 */
	public void replaceSkeleton(Skeleton skeleton, int modelCategory)
	{
		// The outgoing skeleton is released only when its getSkeletonId is above -1.
		if (skeletons[modelCategory].getSkeletonId() > -1)
		{
			skeletons[modelCategory].release();
		}
		skeletons[modelCategory] = skeleton;
		// Bone data is copied into the slot, and all parts are reapplied, only when the new
		// skeleton carries bone data. Otherwise the slot keeps its previous bone data.
		if (skeleton.getBoneData() != null)
		{
			slots[modelCategory].setBoneData(skeleton.getBoneData());
			// updateSlotTransforms writes the slot's bone data back into skeletons[modelCategory],
			// which by now is the new skeleton.
			updateSlotTransforms(modelCategory);
		}
		// retain runs last, after the swap, on whatever is now stored in the slot.
		skeletons[modelCategory].retain();
	}
	
	public Skeleton getValidSkeleton(int modelCategory)
	{
		// A getSkeletonId of -1 or less counts as invalid. In that case this logs an error and
		// returns null, and getBindVertexData and getAniVertexData then return null.
		if (skeletons[modelCategory].getSkeletonId() > -1)
		{
			return skeletons[modelCategory];
		} else
		{
			Log.e("FXResourceMgr : ", "mSkeleton is null modelCategory : " + modelCategory);
			return null;
		}
	}

	public Skeleton getSkeletonByGender(int sex)
	{
		Skeleton skeleton = null;
		// Values 0 to 3 map directly to the same slot index, so slot 4 is never returned. Any
		// other value leaves skeleton null, logs an error and returns null.
		switch (sex)
		{
			case 0:
				skeleton = skeletons[0];
				break;
			case 1:
				skeleton = skeletons[1];
				break;
			case 2:
				skeleton = skeletons[2];
				break;
			case 3:
				skeleton = skeletons[3];
				break;
			default:
				break;
		}
		if (skeleton == null)
		{
			Log.e("FXResourceMgr : ", "No available skeleton gender ID: " + sex);
		}
		return skeleton;
	}

	public void bindBlendShape(Skeleton skeleton, BlendShape tBlendShape)
	{
		// The old blend shape's reference is dropped before the new one is added. Rebinding the
		// same blend shape therefore leaves its count unchanged, though it still gets markUsed.
		// tBlendShape must be non-null.
		if (skeleton.getBlendShape() != null) skeleton.getBlendShape().removeReference();
		skeleton.setBlendShape(tBlendShape);
		tBlendShape.addReference();
		tBlendShape.markUsed();
	}

	public void attachBlendShapeToMesh(Mesh mesh, BlendShape tBlendShape)
	{
		// Same swap order as bindBlendShape, applied to a mesh's blend shape.
		if (mesh.getBlendShape() != null) mesh.getBlendShape().removeReference();
		mesh.setBlendShape(tBlendShape);
		tBlendShape.addReference();
		tBlendShape.markUsed();
	}

	/**
	 * Works on a clone, so the input array is not modified. Weights are adjusted in pairs, where
	 * the first weight of a pair is lowered by the offset. Any amount below zero is moved into the
	 * second weight, which is capped at 1 unless isBackAndHip is set. The array needs at least 20
	 * floats, 22 when isHip is set, and 24 when the third hip pair also runs.
	 */
	private float[] applyMarginClamp(float[] aSrcBoneWeight, float offset, boolean isBackAndHip, boolean isHip, boolean isTorso, int modelCategory)
	{
		float[] boneWeight = aSrcBoneWeight.clone();
		{
			{
				// With offset 0.4, w14 = 0.3 and w15 = 0.95, w14 becomes -0.1 and w15 becomes
				// 1.05. Then w14 is clamped to 0, and w15 is capped to 1.0 when isBackAndHip is
				// false.
				boneWeight[14] -= offset;
				if (boneWeight[14] < 0.0f) boneWeight[15] -= (boneWeight[14]);
				boneWeight[14] = Math.max(0.0f, (boneWeight[14]));
				if (!isBackAndHip)
				{
					boneWeight[15] = Math.min(1.0f, (boneWeight[15]));
				}
			}
			if (isHip)
			{
				// Hip pairs use a larger offset, so with the default margin 0.4 they are lowered
				// by 0.6.
				boneWeight[16] -= offset + 0.2f;
				if (boneWeight[16] < 0.0f) boneWeight[17] -= (boneWeight[16]);
				boneWeight[16] = Math.max(0.0f, (boneWeight[16]));
				if (!isBackAndHip)
				{
					boneWeight[17] = Math.min(1.0f, (boneWeight[17]));
				}
			} {
				boneWeight[18] -= offset;
				if (boneWeight[18] < 0.0f) boneWeight[19] -= (boneWeight[18]);
				boneWeight[18] = Math.max(0.0f, (boneWeight[18]));
				if (!isBackAndHip)
				{
					boneWeight[19] = Math.min(1.0f, (boneWeight[19]));
				}
			}
			if (isHip)
			{
				boneWeight[20] -= offset + 0.2f;
				if (boneWeight[20] < 0.0f) boneWeight[21] -= (boneWeight[20]);
				boneWeight[20] = Math.max(0.0f, (boneWeight[20]));
				if (!isBackAndHip)
				{
					boneWeight[21] = Math.min(1.0f, (boneWeight[21]));
				}
				// Category 4 skips the third pair
				if (modelCategory != 4 && isTorso)
				{
					boneWeight[22] -= offset + 0.2f;
					if (boneWeight[22] < 0.0f) boneWeight[23] -= (boneWeight[22]);
					boneWeight[22] = Math.max(0.0f, (boneWeight[22]));
					if (!isBackAndHip)
					{
						boneWeight[23] = Math.min(1.0f, (boneWeight[23]));
					}
				}
			}
		}
		return boneWeight;
	}

	public void updateSlotTransforms(int modelCategory)
	{
		// Without slot bone data nothing is applied, and the skeleton's bone data is left
		// unchanged.
		if (slots[modelCategory].getBoneData() == null) return;
		if (skeletons[modelCategory] != null)
		{
			// The skeleton receives the slot's bone data before any part is updated, so each
			// applyBoneData call below sees the same skeleton state.
			skeletons[modelCategory].setBoneData(slots[modelCategory].getBoneData());
		}
		if (slots[modelCategory].body != null)
		{
			if (!slots[modelCategory].body.isDisabled())
			{
				// Only the body, inner and one-piece parts can receive a clamped copy; every other
				// part gets the raw slot bone data. Disabled parts are skipped entirely.
				if (slots[modelCategory].bodyMarginEnabled)
				{
					float[] boneWorld = slots[modelCategory].getBoneData().clone();
					boolean isHipPresent = false;
					// This flag stays false on this path, so the 22/23 pair is left unchanged for
					// the body here.
					boolean isTorsoPresent = false;
					// An attached outer part turns on the hip pairs 16/17 and 20/21 in the clamp.
					if (slots[modelCategory].outer != null)
					{
						isHipPresent = true;
					}
					boneWorld = applyMarginClamp(boneWorld, bodyMargin, false, isHipPresent, isTorsoPresent, modelCategory);
					slots[modelCategory].body.applyBoneData(boneWorld, skeletons[modelCategory]);
				} else
				{
					slots[modelCategory].body.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
				}
			}
		}
		if (slots[modelCategory].head != null)
		{
			if (slots[modelCategory].head.isDisabled() == false)
			{
				slots[modelCategory].head.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
			}
		}
		if (slots[modelCategory].hair != null)
		{
			if (slots[modelCategory].hair.isDisabled() == false)
			{
				slots[modelCategory].hair.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
			}
		}
		if (slots[modelCategory].hairAcc != null)
		{
			if (slots[modelCategory].hairAcc.isDisabled() == false)
			{
				slots[modelCategory].hairAcc.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
			}
		}
		if (slots[modelCategory].outer != null)
		{
			if (slots[modelCategory].outer.isDisabled() == false)
			{
				slots[modelCategory].outer.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
			}
		}
		if (slots[modelCategory].inner != null)
		{
			if (slots[modelCategory].inner.isDisabled() == false)
			{
				if (slots[modelCategory].innerMarginEnabled)
				{
					boolean isHipPresent = (slots[modelCategory].outer != null);
					float[] boneWorld = slots[modelCategory].getBoneData().clone();
					// isBackAndHip is true, so the second weight of each pair is not capped at 1
					// for the inner part.
					boneWorld = applyMarginClamp(boneWorld, innerMargin, true, isHipPresent, true, modelCategory);
					slots[modelCategory].inner.applyBoneData(boneWorld, skeletons[modelCategory]);
				} else
				{
					slots[modelCategory].inner.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
				}
			}
		}
		if (slots[modelCategory].pants != null)
		{
			if (slots[modelCategory].pants.isDisabled() == false)
			{
				slots[modelCategory].pants.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
			}
		}
		if (slots[modelCategory].onePiece != null)
		{
			if (slots[modelCategory].onePiece.isDisabled() == false)
			{
				// The one-piece part is gated by innerMarginEnabled but is clamped with
				// onePieceMargin.
				if (slots[modelCategory].innerMarginEnabled)
				{
					boolean isHipPresent = (slots[modelCategory].outer != null);
					float[] boneWorld = slots[modelCategory].getBoneData().clone();
					boneWorld = applyMarginClamp(boneWorld, onePieceMargin, true, isHipPresent, true, modelCategory);
					slots[modelCategory].onePiece.applyBoneData(boneWorld, skeletons[modelCategory]);
				} else
				{
					slots[modelCategory].onePiece.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
				}
			}
		}
		if (slots[modelCategory].shoes != null)
		{
			if (slots[modelCategory].shoes.isDisabled() == false)
			{
				slots[modelCategory].shoes.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
			}
		}
	}

	/**
	 * Attaches the mesh to the current avatar which includes all other avatar contents
	 */
	public void attachMesh(Mesh mesh, int modelCategory, boolean colorOnly)
	{
		// For the head, hair and hair accessory, the previous part's shape value is carried over
		// to the new mesh. If the slot was empty, spos stays 0, so the new mesh gets shape value 0
		// unless colorOnly is set.
		float spos = 0;
		switch (mesh.getClothingType())
		{
			case BODY:
			{
				if (slots[modelCategory].body != null)
				{
					// Only the old part's reference is dropped here. The mesh itself remains in
					// meshList until removeUnusedMeshes finds it unreferenced and idle.
					slots[modelCategory].body.removeReference();
				}
				// Bone data is applied right away when the slot already has it.
				// updateSlotTransforms at the end reapplies it to every enabled part, including
				// this one.
				if (slots[modelCategory].getBoneData() != null)
				{
					if (slots[modelCategory].bodyMarginEnabled)
					{
						float[] boneWorld = slots[modelCategory].getBoneData().clone();
						boolean isHipPresent = false;
						// In this path the torso flag is true, so the 22/23 pair is also clamped
						// when an outer part is present and the category is not 4.
						boolean isTorsoPresent = true;
						if (slots[modelCategory].outer != null)
						{
							isHipPresent = true;
						}

						boneWorld = applyMarginClamp(boneWorld, bodyMargin, false, isHipPresent, isTorsoPresent, modelCategory);
						mesh.applyBoneData(boneWorld, skeletons[modelCategory]);
					} else
					{
						mesh.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
					}
				}
				slots[modelCategory].body = mesh;
				mesh.addReference();
				mesh.markUsed();
				break;
			}
			case HEAD:
			{
				if (slots[modelCategory].head != null)
				{
					slots[modelCategory].head.removeReference();
					// The shape value is read before the slot field is overwritten with the new
					// mesh.
					spos = slots[modelCategory].head.getShapeValue();
				}
				if (slots[modelCategory].getBoneData() != null)
				{
					mesh.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
				}
				// When colorOnly is true, the new mesh keeps its own shape value instead of
				// inheriting the old part's.
				if (colorOnly == false)
				{
					mesh.setShapeValue(spos);
				}

				slots[modelCategory].head = mesh;
				mesh.addReference();
				mesh.markUsed();
				break;
			}
			case HAIR:
			{
				if (slots[modelCategory].hair != null)
				{
					slots[modelCategory].hair.removeReference();
					spos = slots[modelCategory].hair.getShapeValue();
				}
				if (slots[modelCategory].getBoneData() != null)
				{
					mesh.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
				}
				if (colorOnly == false)
				{
					mesh.setShapeValue(spos);
				}

				slots[modelCategory].hair = mesh;
				mesh.addReference();
				mesh.markUsed();
				break;
			}
			case HAIR_ACC:
			{
				if (slots[modelCategory].hairAcc != null)
				{
					slots[modelCategory].hairAcc.removeReference();
					spos = slots[modelCategory].hairAcc.getShapeValue();
				}
				if (slots[modelCategory].getBoneData() != null)
				{
					mesh.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
				}
				if (colorOnly == false)
				{
					mesh.setShapeValue(spos);
				}
				slots[modelCategory].hairAcc = mesh;
				mesh.addReference();
				mesh.markUsed();
				break;
			}
			case OUTER:
			{
				if (slots[modelCategory].outer != null)
				{
					slots[modelCategory].outer.removeReference();
				}
				if (slots[modelCategory].getBoneData() != null)
				{
					mesh.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
				}
				slots[modelCategory].outer = mesh;
				mesh.addReference();
				mesh.markUsed();
				break;
			}
			case INNER:
			{
				if (slots[modelCategory].inner != null)
				{
					slots[modelCategory].inner.removeReference();
				}
				if (slots[modelCategory].getBoneData() != null)
				{
					if (slots[modelCategory].innerMarginEnabled)
					{
						float[] boneWorld = slots[modelCategory].getBoneData().clone();
						// The hip flag reflects only an outer part already attached; attaching an
						// outer later changes the result on the next updateSlotTransforms call.
						boolean isHipPresent = (slots[modelCategory].outer != null);
						boneWorld = applyMarginClamp(boneWorld, innerMargin, true, isHipPresent, true, modelCategory);
						mesh.applyBoneData(boneWorld, skeletons[modelCategory]);
					} else
					{
						mesh.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
					}
				}
				slots[modelCategory].inner = mesh;
				mesh.addReference();
				mesh.markUsed();
				break;
			}
			case PANTS:
			{
				if (slots[modelCategory].pants != null)
				{
					slots[modelCategory].pants.removeReference();
				}
				if (slots[modelCategory].getBoneData() != null)
				{
					mesh.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
				}
				slots[modelCategory].pants = mesh;
				mesh.addReference();
				mesh.markUsed();
				break;
			}
			case ONEPIECE:
			{
				if (slots[modelCategory].onePiece != null)
				{
					slots[modelCategory].onePiece.removeReference();
				}
				if (slots[modelCategory].getBoneData() != null)
				{
					if (slots[modelCategory].innerMarginEnabled)
					{
						float[] boneWorld = slots[modelCategory].getBoneData().clone();
						boolean isHipPresent = (slots[modelCategory].outer != null);
						boneWorld = applyMarginClamp(boneWorld, onePieceMargin, true, isHipPresent, true, modelCategory);
						mesh.applyBoneData(boneWorld, skeletons[modelCategory]);
					} else
					{
						mesh.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
					}
				}
				slots[modelCategory].onePiece = mesh;
				mesh.addReference();
				mesh.markUsed();
				break;
			}
			case SHOES:
			{
				if (slots[modelCategory].shoes != null)
				{
					slots[modelCategory].shoes.removeReference();
				}
				if (slots[modelCategory].getBoneData() != null)
				{
					mesh.applyBoneData(slots[modelCategory].getBoneData(), skeletons[modelCategory]);
				}
				slots[modelCategory].shoes = mesh;
				mesh.addReference();
				mesh.markUsed();
				break;
			}
			default:
				// An unmatched clothing type attaches nothing, but refresh and
				// updateSlotTransforms below still run.
				Log.e("FXResourceMgr : ", "[c] ERROR: AttachMeshToAvatar case default!");
				break;
		}
		// Runs after every case, so all enabled parts get bone data reapplied, including any
		// margin clamps that changed because an outer part came or went.
		slots[modelCategory].refresh();
		updateSlotTransforms(modelCategory);
	}

	public void detachPart(int modelCategory, ClothingType c)
	{
		// Each case drops the part's reference and nulls its field, even if it was already null.
		// The mesh stays registered until removeUnusedMeshes clears it.
		switch (c)
		{
			case BODY:
			{
				if (slots[modelCategory].body != null)
				{
					slots[modelCategory].body.removeReference();
				}
				slots[modelCategory].body = null;
				break;
			}
			case HEAD:
			{
				if (slots[modelCategory].head != null)
				{
					slots[modelCategory].head.removeReference();
				}
				slots[modelCategory].head = null;
				break;
			}
			case HAIR:
			{
				if (slots[modelCategory].hair != null)
				{
					slots[modelCategory].hair.removeReference();
				}
				slots[modelCategory].hair = null;
				break;
			}
			case HAIR_ACC:
			{
				if (slots[modelCategory].hairAcc != null)
				{
					slots[modelCategory].hairAcc.removeReference();
				}
				slots[modelCategory].hairAcc = null;
				break;
			}
			case OUTER:
			{
				if (slots[modelCategory].outer != null)
				{
					slots[modelCategory].outer.removeReference();
				}
				slots[modelCategory].outer = null;
				break;
			}
			case INNER:
			{
				if (slots[modelCategory].inner != null)
				{
					slots[modelCategory].inner.removeReference();
				}
				slots[modelCategory].inner = null;
				break;
			}
			case PANTS:
			{
				if (slots[modelCategory].pants != null)
				{
					slots[modelCategory].pants.removeReference();
				}
				slots[modelCategory].pants = null;
				break;
			}
			case ONEPIECE:
			{
				if (slots[modelCategory].onePiece != null)
				{
					slots[modelCategory].onePiece.removeReference();
				}
				slots[modelCategory].onePiece = null;
				break;
			}
			case SHOES:
			{
				if (slots[modelCategory].shoes != null)
				{
					slots[modelCategory].shoes.removeReference();
				}
				slots[modelCategory].shoes = null;
				break;
			}
			default:
				break;
		}
		// Removing an outer part switches off the hip pairs in later clamps, so the remaining
		// parts are reapplied straight away.
		slots[modelCategory].refresh();
		updateSlotTransforms(modelCategory);
	}

	/**
	 * Returns the avatar slot of the model category
	 */
	public AvatarSlot getSlot(int modelCategory)
	{
		return slots[modelCategory];
	}

	/**
	 * Returns the workspace's own array rather than a copy, so writes through the result change
	 * the skeleton's table. It returns null, with a log entry, when the workspace or table is
	 * missing.
	 */
	public float[] getRealDQTable(int modelCategory)
	{
		float[] realDQTable = null;
		Workspace workspace = skeletons[modelCategory].getWorkspace();
		if (workspace != null && workspace.realDQTable != null)
		{
			realDQTable = skeletons[modelCategory].getWorkspace().realDQTable;
		} else
		{
			Log.e("FXResourceMgr : ", "mRealDQTable is null");
		}
		return realDQTable;
	}
	
	/**
	 * Copies the tail of the real dual quaternion table into the given array
	 */
	public void copyRealDQTail(int modelCategory, float[] src)
	{
		// If the workspace or table is missing, nothing is copied and nothing is logged, so src
		// keeps its earlier contents.
		Workspace workspace = skeletons[modelCategory].getWorkspace();
		if (workspace != null && workspace.realDQTable != null)
		{
			// Copies floats 184 to 527, which is 344 values. realDQTable must hold at least 528
			// floats and src at least 344. src receives the data.
			System.arraycopy(workspace.realDQTable, 184, src, 0, 344);
		}
	}

	public void copyRealDQFull(int modelCategory, float[] src)
	{
		// Reads the parent skeleton's workspace, so the slot's skeleton must have a parent. src
		// must be at least as long as realDQTable.
		Workspace workspace = skeletons[modelCategory].getParent().getWorkspace();
		if (workspace != null && workspace.realDQTable != null)
		{
			System.arraycopy(workspace.realDQTable, 0, src, 0, workspace.realDQTable.length);
		}
	}

	/**
	 * Same pattern as getRealDQTable: it returns the live dualDQTable array, or null with an error
	 * log.
	 */
	public float[] getDualDQTable(int modelCategory)
	{
		float[] dualDQTable = null;
		Workspace workspace = skeletons[modelCategory].getWorkspace();
		if (workspace != null && workspace.dualDQTable != null)
		{
			dualDQTable = skeletons[modelCategory].getWorkspace().dualDQTable;
		} else
		{
			Log.e("FXResourceMgr : ", "mDualDQTable is null");
		}
		return dualDQTable;
	}

	public void copyDualDQTail(int modelCategory, float[] src)
	{
		Workspace workspace = skeletons[modelCategory].getWorkspace();
		if (workspace != null && workspace.dualDQTable != null)
		{
			// Same range as copyRealDQTail: 344 floats from offset 184, so dualDQTable needs at least
			// 528.
			System.arraycopy(workspace.dualDQTable, 184, src, 0, 344);
		}
	}

	public void copyDualDQFull(int modelCategory, float[] src)
	{
		// Needs a parent skeleton. src must be at least as long as the parent's dualDQTable.
		Workspace workspace = skeletons[modelCategory].getParent().getWorkspace();
		if (workspace != null && workspace.dualDQTable != null)
		{
			System.arraycopy(workspace.dualDQTable, 0, src, 0, workspace.dualDQTable.length);
		}
	}

	/**
	 * Without a parent, this returns the workspace's own positions array. With a parent, it builds
	 * a new array of this skeleton's first 436 floats followed by all of the parent's. For
	 * example, a parent table of 200 floats gives a 636-float result, with the parent data
	 * starting at index 436. The parent's workspace is dereferenced without a check.
	 */
	public float[] getBindPosTable(int modelCategory)
	{
		float[] bindPosTable = null;
		Workspace workspace = skeletons[modelCategory].getWorkspace();
		if (workspace != null && workspace.positions != null)
		{
			Skeleton tParent = skeletons[modelCategory].getParent();
			if (tParent != null)
			{
				bindPosTable = new float[436 + tParent.getWorkspace().positions.length];
				System.arraycopy(workspace.positions, 0, bindPosTable, 0, 436);
				System.arraycopy(tParent.getWorkspace().positions, 0, bindPosTable, 436, tParent.getWorkspace().positions.length);
			} else
			{
				bindPosTable = workspace.positions;
			}
		} else
		{
			Log.e("FXResourceMgr : ", "mBindPosTable is null");
		}
		return bindPosTable;
	}

	/**
	 * Without a parent, this returns the live aniPosTable array. With a parent, it returns a newly
	 * allocated merged copy.
	 */
	public float[] getAniPosTable(int modelCategory)
	{
		float[] aniPosTable = null;
		Workspace workspace = skeletons[modelCategory].getWorkspace();
		if (workspace != null && workspace.aniPosTable != null)
		{
			Skeleton tParent = skeletons[modelCategory].getParent();
			if (tParent != null)
			{
				// Same layout as getBindPosTable: 436 floats from this skeleton, then all of the
				// parent's aniPosTable.
				aniPosTable = new float[436 + tParent.getWorkspace().aniPosTable.length];
				System.arraycopy(workspace.aniPosTable, 0, aniPosTable, 0, 436);
				System.arraycopy(tParent.getWorkspace().aniPosTable, 0, aniPosTable, 436, tParent.getWorkspace().aniPosTable.length);
			} else
			{
				aniPosTable = workspace.aniPosTable;
			}
		} else
		{
			Log.e("FXResourceMgr : ", "mAniPosTable is null");
		}
		return aniPosTable;
	}

	/**
	 * Unlike the bind and animated tables, the absolute table is never merged with the parent's
	 * and is always returned directly.
	 */
	public float[] getAbsPosTable(int modelCategory)
	{
		float[] absPosTable = null;
		Workspace workspace = skeletons[modelCategory].getWorkspace();
		if (workspace != null && workspace.absPosTable != null)
		{
			absPosTable = workspace.absPosTable;
		} else
		{
			Log.e("FXResourceMgr : ", "mAbsPosTable is null");
		}
		return absPosTable;
	}

	/**
	 * Builds one line segment per joint-to-child link, at 8 floats each: joint x, y, z and 1, then
	 * child x, y, z and 0. Positions are read at 4 floats per joint. For example, a joint with
	 * children 1 and 2 contributes 16 floats. The result is null only without a valid skeleton or
	 * workspace; with no links it is an empty array.
	 */
	public float[] getBindVertexData(int modelCategory)
	{
		float[] vdata = null;
		Skeleton skeleton = getValidSkeleton(modelCategory);
		if (skeleton != null && skeleton.getWorkspace() != null)
		{
			// A raw list of boxed Float values is filled first, because the final length is only
			// known once every link has been counted.
			ArrayList resultList = new ArrayList();
			Joint joint = null;
			ArrayList<Joint> tmpJoints = skeleton.getJoints();
			float[] posA;
			float[] posB;
			ArrayList<Integer> children = null;
			ArrayList<Joint> parentsList;

			for (int i = 0; i < tmpJoints.size(); i++)
			{
				// With a parent skeleton only the first 108 joints are taken from this one
				if (skeleton.getParent() != null && i > 107) continue;
				joint = tmpJoints.get(i);
				posA = new float[]{skeleton.getWorkspace().positions[i * 4 + 0], skeleton.getWorkspace().positions[i * 4 + 1], skeleton.getWorkspace().positions[i * 4 + 2], 1};
				children = joint.getIndices();
				for (int k = 0; k < children.size(); k++)
				{
					int index = children.get(k);
					// Child indices are filtered too, so a link from a kept joint to a child above
					// 107 is dropped.
					if (skeleton.getParent() != null && index > 107) continue;
					posB = new float[]{skeleton.getWorkspace().positions[index * 4 + 0], skeleton.getWorkspace().positions[index * 4 + 1], skeleton.getWorkspace().positions[index * 4 + 2], 0};

					if (modelCategory == 4)
					{
						resultList.add(posA[0]);
						resultList.add(posA[1]);
						resultList.add(posA[2]);
						resultList.add(1.0f);
						resultList.add(posB[0]);
						resultList.add(posB[1]);
						resultList.add(posB[2]);
						resultList.add(0.0f);
					} else
					{
						resultList.add(posA[0]);
						resultList.add(posA[1]);
						resultList.add(posA[2]);
						resultList.add(1.0f);
						resultList.add(posB[0]);
						resultList.add(posB[1]);
						resultList.add(posB[2]);
						resultList.add(0.0f);
					}
				}
			}

			// Parent joints are read from the parent's own positions using the parent's child
			// indices, with no offset. Their segments are appended after this skeleton's segments.
			if (skeleton.getParent() != null)
			{
				parentsList = skeleton.getParent().getJoints();
				for (int i = 0; i < parentsList.size(); i++)
				{
					joint = parentsList.get(i);
					posA = new float[]{skeleton.getParent().getWorkspace().positions[i * 4 + 0], skeleton.getParent().getWorkspace().positions[i * 4 + 1], skeleton.getParent().getWorkspace().positions[i * 4 + 2], 1.0f};
					children = joint.getIndices();
					for (int k = 0; k < children.size(); k++)
					{
						int index = children.get(k);
						posB = new float[]{skeleton.getParent().getWorkspace().positions[index * 4 + 0], skeleton.getParent().getWorkspace().positions[index * 4 + 1], skeleton.getParent().getWorkspace().positions[index * 4 + 2], 0.0f};

						if (modelCategory == 4)
						{
							resultList.add(posA[0]);
							resultList.add(posA[1]);
							resultList.add(posA[2]);
							resultList.add(1.0f);
							resultList.add(posB[0]);
							resultList.add(posB[1]);
							resultList.add(posB[2]);
							resultList.add(0.0f);
						} else
						{
							resultList.add(posA[0]);
							resultList.add(posA[1]);
							resultList.add(posA[2]);
							resultList.add(1.0f);
							resultList.add(posB[0]);
							resultList.add(posB[1]);
							resultList.add(posB[2]);
							resultList.add(0.0f);
						}
					}
				}
			}
			// Each boxed element is cast back to Float and unboxed into the primitive array.
			vdata = new float[resultList.size()];
			for (int i = 0; i < vdata.length; i++)
			{
				vdata[i] = (Float) resultList.get(i);
			}
		}
		return vdata;
	}

	/**
	 * getValidSkeleton must succeed and the workspace's aniPosTable must already be filled;
	 * otherwise the result is null or the lookups below fail.
	 */
	public float[] getAniVertexData(int modelCategory)
	{
		float[] vdata = null;
		Skeleton skeleton = getValidSkeleton(modelCategory);
		if (skeleton != null && skeleton.getWorkspace() != null)
		{
			ArrayList resultList = new ArrayList();
			Joint joint = null;
			ArrayList<Joint> tmpJoints = skeleton.getJoints();
			float[] posA = null;
			float[] posB = null;
			ArrayList<Integer> children = null;
			ArrayList<Joint> parentsList = null;

			// Same pairing and 8-float layout as getBindVertexData, read from aniPosTable instead
			// of positions.
			for (int i = 0; i < tmpJoints.size(); i++)
			{
				// With a parent skeleton only the first 108 joints are taken from this one
				if (skeleton.getParent() != null && i > 107) continue;
				joint = tmpJoints.get(i);
				posA = new float[]{skeleton.getWorkspace().aniPosTable[i * 4 + 0], skeleton.getWorkspace().aniPosTable[i * 4 + 1], skeleton.getWorkspace().aniPosTable[i * 4 + 2], 1};
				children = joint.getIndices();
				for (int k = 0; k < children.size(); k++)
				{
					int index = children.get(k);
					if (skeleton.getParent() != null && index > 107) continue;
					posB = new float[]{skeleton.getWorkspace().aniPosTable[index * 4 + 0], skeleton.getWorkspace().aniPosTable[index * 4 + 1], skeleton.getWorkspace().aniPosTable[index * 4 + 2], 0};

					if (modelCategory == 4)
					{
						resultList.add(posA[0]);
						resultList.add(posA[1]);
						resultList.add(posA[2]);
						resultList.add(1.0f);
						resultList.add(posB[0]);
						resultList.add(posB[1]);
						resultList.add(posB[2]);
						resultList.add(0.0f);
					} else
					{
						resultList.add(posA[0]);
						resultList.add(posA[1]);
						resultList.add(posA[2]);
						resultList.add(1.0f);
						resultList.add(posB[0]);
						resultList.add(posB[1]);
						resultList.add(posB[2]);
						resultList.add(0.0f);
					}
				}
			}

			// The parent section reads the parent's aniPosTable, so the parent's workspace must
			// hold animated positions as well.
			if (skeleton.getParent() != null)
			{
				parentsList = skeleton.getParent().getJoints();
				for (int i = 0; i < parentsList.size(); i++)
				{
					joint = parentsList.get(i);
					posA = new float[]{skeleton.getParent().getWorkspace().aniPosTable[i * 4 + 0], skeleton.getParent().getWorkspace().aniPosTable[i * 4 + 1], skeleton.getParent().getWorkspace().aniPosTable[i * 4 + 2], 1};
					children = joint.getIndices();
					for (int k = 0; k < children.size(); k++)
					{
						int index = children.get(k);
						posB = new float[]{skeleton.getParent().getWorkspace().aniPosTable[index * 4 + 0], skeleton.getParent().getWorkspace().aniPosTable[index * 4 + 1], skeleton.getParent().getWorkspace().aniPosTable[index * 4 + 2], 0};

						if (modelCategory == 4)
						{
							resultList.add(posA[0]);
							resultList.add(posA[1]);
							resultList.add(posA[2]);
							resultList.add(1.0f);
							resultList.add(posB[0]);
							resultList.add(posB[1]);
							resultList.add(posB[2]);
							resultList.add(0.0f);
						} else
						{
							resultList.add(posA[0]);
							resultList.add(posA[1]);
							resultList.add(posA[2]);
							resultList.add(1.0f);
							resultList.add(posB[0]);
							resultList.add(posB[1]);
							resultList.add(posB[2]);
							resultList.add(0.0f);
						}
					}
				}
			}
			vdata = new float[resultList.size()];
			for (int i = 0; i < vdata.length; i++)
			{
				vdata[i] = (Float) resultList.get(i);
			}
		}
		return vdata;
	}

	/**
	 * Returns the number of joints of the skeleton belonging to an avatar slot
	 */
	public int getSkeletonBoneCount(int modelCategory)
	{
		// Returns 0 when the joint list is null. An empty list also yields 0.
		if (skeletons[modelCategory].getJoints() == null)
		{
			return 0;
		}
		return skeletons[modelCategory].getJoints().size();
	}

	public float getSkeletonScale(int modelCategory)
	{
		// Returns the workspace's lastWeight value; the workspace must be non-null here, because
		// it is dereferenced without a check.
		return skeletons[modelCategory].getWorkspace().lastWeight;
	}
	
	/**
	 * All three margins are 0.4 and no method in this class changes them. They are the offsets for
	 * the body, inner and one-piece clamps, so hip pairs are lowered by 0.6.
	 */
	private float bodyMargin = 0.4f;
	private float innerMargin = 0.4f;
	private float onePieceMargin = 0.4f;

	/**
	 * The array length of 5 sets the valid modelCategory range to 0 to 4. Each skeletons entry is
	 * the slot's current skeleton and is swapped by replaceSkeleton.
	 */
	private Skeleton[] skeletons = new Skeleton[5];
	private AvatarSlot[] slots = new AvatarSlot[5];
	/**
	 * The three lists are the registry searched by the find methods, updated each frame, and
	 * pruned by the removeUnused methods. The constructor assigns them before any use.
	 */
	private ArrayList<Mesh> meshList = null;
	private ArrayList<Skeleton> skeletonList = null;
	private ArrayList<BlendShape> blendShapeList = null;
}
