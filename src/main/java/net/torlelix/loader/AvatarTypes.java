/*
 * Groups the enums for avatar body parts, skeleton display, clothing slots and camera modes.
 * CameraMode selects the branch AvatarCamera.updateMatrices takes.
 */
package net.torlelix.loader;

public class AvatarTypes {

    public enum BodyPart {
        PART_NONE,
        LEFT_ARM,
        LEFT_SHOULDER_UPPER_ARM,
        LEFT_UPPER_ARM,
        LEFT_LOWER_ARM,
        LEFT_HAND,
        RIGHT_ARM,
        RIGHT_SHOULDER_UPPER_ARM,
        RIGHT_UPPER_ARM,
        RIGHT_LOWER_ARM,
        RIGHT_HAND,
        LEFT_LEG,
        RIGHT_LEG,
        NECK,
        UNDER_HIP_CENTER
    }
    
    public enum SkeletonMode {
    	NONE,
    	MESH,
    	SKELETON
    }
    
    public enum ClothingType {
    	NONE,
    	BODY,
    	OUTER,
    	INNER,
    	PANTS,
    	ONEPIECE,
		COAT,
    	HEAD,
    	HAIR,
        HAIR_ACC,
    	SHOES,
    	CAT
    }
    
    /**
     * NONE matches no branch in AvatarCamera.updateMatrices, so only identity matrices and the
     * previous projection feed its result.
     */
    public enum CameraMode {
    	NONE,
    	AVATAR,
    	AVATAR_CUSTOM_FACE_EDITING,
        AVATAR_FACE_EDITING,
    	AVATAR_HAIR_EDITING,
        AVATAR_SKIN_TONE_EDITING,
        AVATAR_BODY_EDITING,
    	REAL,
    	CAPTURE
    }

}
