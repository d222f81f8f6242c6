/*
 * Turns touch gestures, a camera mode and face-tracker output into one combined matrix for drawing
 * the avatar. Touch handlers drive a small state machine in touchState that changes rotationAngle,
 * scale and modelOffset, with getPointerSpread both measuring the two-finger spread and panning
 * the model vertically. updateMatrices resets the six working matrices, fills them according to
 * mode, then chains them into modelMatrix. getModelMatrix reruns that chain on each call, so
 * setViewport must run first for a finite aspect ratio. Only the parameterized constructor
 * computes referenceDepth and creates a FaceTracker.
 */
package net.torlelix.loader;

import android.graphics.Point;
import android.opengl.Matrix;
import android.view.MotionEvent;

public class AvatarCamera {
	
	private final int INDEX_ZERO = 0x0;
	private final int INDEX_ONE   = 0x1;
	private final int INDEX_TWO   = 0x2;
	private final int INDEX_THREE = 0x3;
	
	/**
	 * Pointer spread in pixels at the last accepted pinch step; each move zooms by the new spread
	 * over this one, so 300 then 330 gives a zoom of 1.1.
	 */
	float   previousPinchDistance = 0;
	float   pinchDistance         = 0;
    /**
     * Gesture state: 0 idle, 1 one-finger drag rotating the model, 2 two-finger pinch, 3 ignoring
     * moves and extra pointers until the next onTouchDown or onTouchUp.
     */
    int     touchState            = 0;
    
    private float       tiltAngle        = 0;
    private float       rotationAngle    = 0;
    private float       scale            = 1;
    private Point       lastTouchPoint   = new Point();
    /**
     * Receives the final combined matrix; getModelMatrix hands out this same array, so its
     * contents change on every later update.
     */
    private float[]     modelMatrix      = new float[16];
    private float[]     projectionMatrix = new float[16];
    private float[]     viewMatrix       = new float[16];
    private float[]     scaleMatrix      = new float[16];
    private float[]     rotationMatrix   = new float[16];
    private float[]     translateMatrix  = new float[16];
    private float[]     offsetMatrix     = new float[16];
    /**
     * Scratch buffer for leftMultiply, because multiplyMM's result must not share storage with its
     * inputs.
     */
    private float[]     productMatrix    = new float[16];
    /**
     * Overwritten from defaultEye or alternateEye by the parameterized constructor, reset and
     * setAlternateView, so these literals matter only after the default constructor.
     */
    private final float[]     eyePosition = {0, 65+8,  410};
    private final float[]     lookAtPoint = {0, 7,  0};
    private final float[]     upVector    = {0, 1,  0};
    
    /**
     * Base translation of the avatar; only the y component is ever set non-zero, to defaultYOffset
     * or alternateYOffset.
     */
    private float[]     bodyOffset  = new float[3];
    /**
     * Vertical pan from two-finger drags, kept within plus or minus 30 times scale by
     * getPointerSpread.
     */
    private float[]     modelOffset = new float[3];
    /**
     * The y entry holds the pinch midpoint in pixels measured upward from the screen centre,
     * rescaled as zoom changes.
     */
    private float[]     pinchFocus = new float[3];
    /**
     * An x value below -100000 marks that no pinch midpoint has been seen yet; onTouchDown and
     * reset store -1000000 to restart panning.
     */
    private float[]     lastMidpoint = new float[3];
    
    private float       realFieldOfView   = 53.8f;
    private float       avatarFieldOfView = 30.8f;
    /**
     * Height in world units visible at the look-at point, 2 times tan(fov/2) times the eye
     * distance; for the default eye it is about 2 × 0.2754 × 415.3 ≈ 228.8.
     */
    private float       referenceDepth    = 0;
    /**
     * World units per pixel of view height, set by setViewport as referenceDepth / viewHeight; a
     * 1080-pixel height gives about 0.212, and it stays 0 if referenceDepth was never computed.
     */
    private float       pixelsPerUnit     = 0.0f;
    private boolean     pinchActive       = false;
    
    /**
     * Scale at the previous pan step, so scale / pinchStartScale is the zoom applied since then.
     */
    private float       pinchStartScale = 1;
    private float       viewWidth = 0, viewHeight = 0;
    private float	    defaultYOffset = -80;
    private float		alternateYOffset = -60;
    private final float[]     defaultEye = {0, 65+8, 410};
    private final float[]     alternateEye = {0, 40, 410};
    
    /**
     * Subtracted from the vertical translation in the face, custom-face, hair and skin-tone
     * editing modes.
     */
    private float		faceOffset = 0.0f;
    /**
     * Subtracted from bodyOffset's y in the body editing and capture modes.
     */
    private float		bodyVerticalOffset = 0.0f;
    
    private boolean		alternateView = false;
    
    AvatarTypes.CameraMode 	mode = AvatarTypes.CameraMode.NONE;
    private FaceTracker		faceTracker;
    
    public AvatarCamera() {
    	
    }
    
    /**
     * Sets the starting pose and mode, and places body and eye at their default positions. It then
     * derives referenceDepth from that eye and creates a FaceTracker that setFaceTracker can
     * replace.
     */
    public AvatarCamera(float tilt, float rotation, float scale, AvatarTypes.CameraMode mode) {
        this.tiltAngle     = tilt;
        this.rotationAngle = rotation;
        this.scale         = scale;
        this.mode          = mode;
        
        
        
        pinchFocus[0] = 0;
        pinchFocus[1] = 0;
        pinchFocus[2] = 0;
        bodyOffset[0] = 0;
        bodyOffset[1] = defaultYOffset;
        bodyOffset[2] = 0;
        modelOffset[0] = 0;
        modelOffset[1] = 0;
        modelOffset[2] = 0;
        lastMidpoint[0] = -1000000;
        lastMidpoint[1] = -106;
        lastMidpoint[2] = 0;
        
        eyePosition[0] = defaultEye[0]; eyePosition[1] = defaultEye[1]; eyePosition[2] = defaultEye[2];
        referenceDepth = (float) (Math.tan(toRadians(avatarFieldOfView)/ 2) * (float)Math.sqrt((eyePosition[0]-lookAtPoint[0])*(eyePosition[0]-lookAtPoint[0])+(eyePosition[1]-lookAtPoint[1])*(eyePosition[1]-lookAtPoint[1])+(eyePosition[2]-lookAtPoint[2])*(eyePosition[2]-lookAtPoint[2]))) * 2;
        
        faceTracker = new FaceTracker();
    }
    
    /**
     * Restores rotation, zoom, pan and pinch focus to their defaults while keeping mode and
     * alternateView, choosing body and eye positions to match the current view.
     */
    public void reset() {
    	this.tiltAngle     = 0;
        this.rotationAngle = 0;
        this.scale         = 1.0f;
        
        pinchFocus[0] = 0;
        pinchFocus[1] = 0;
        pinchFocus[2] = 0;
        if(alternateView) {
	        bodyOffset[0] = 0;
	        bodyOffset[1] = alternateYOffset;
	        bodyOffset[2] = 0;
	        eyePosition[0] = alternateEye[0]; eyePosition[1] = alternateEye[1]; eyePosition[2] = alternateEye[2];
	    }
	    else {
	    	bodyOffset[0] = 0;
	        bodyOffset[1] = defaultYOffset;
	        bodyOffset[2] = 0;
	    	eyePosition[0] = defaultEye[0]; eyePosition[1] = defaultEye[1]; eyePosition[2] = defaultEye[2];
	    }
        modelOffset[0] = 0;
        modelOffset[1] = 0;
        modelOffset[2] = 0;
        lastMidpoint[0] = -1000000;
        lastMidpoint[1] = -106;
        lastMidpoint[2] = 0;
    }
    
    /**
     * Applies the chosen body-height and eye-height preset at once; reset keeps honouring the
     * choice later.
     */
    public void setAlternateView(boolean view) {
    	alternateView = view;
    	
    	if( alternateView ) {
    		bodyOffset[0] = 0;
    		bodyOffset[1] = alternateYOffset;
    		bodyOffset[2] = 0;
    		eyePosition[0] = alternateEye[0]; eyePosition[1] = alternateEye[1]; eyePosition[2] = alternateEye[2];
    	}
    	else {
    		bodyOffset[0] = 0;
            bodyOffset[1] = defaultYOffset;
            bodyOffset[2] = 0;
            eyePosition[0] = defaultEye[0]; eyePosition[1] = defaultEye[1]; eyePosition[2] = defaultEye[2];
    	}
    }
    
    public void setFaceOffset(float offset) {
    	faceOffset = offset;
    }
    
    public void setBodyOffset(float offset) {
    	bodyVerticalOffset = offset;
    }
    
    /**
     * Uses a float approximation of pi, so 30.8 degrees gives about 0.5376.
     */
    public float toRadians(float degrees) {
        return 3.1415927f * degrees / 180.0f;
    }
    
    public void updateMatrices() {
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.setIdentityM(translateMatrix, 0);
        Matrix.setIdentityM(offsetMatrix, 0);
        
        Matrix.setIdentityM(rotationMatrix, 0);
        
        // Width over height from setViewport; with both still 0 this is NaN, and with only the
        // height 0 it is infinite.
        float aspectRatio = viewWidth / (float) viewHeight;
        // Vertical base for the editing modes, separate from bodyOffset; face editing without
        // alternateView gives -80 minus faceOffset.
        float yOffset = alternateView?-20:-80;
        
        // Free viewing mode: body translation, pinch pan, user zoom and drag rotation all apply.
        if(mode == AvatarTypes.CameraMode.AVATAR) {
        	Matrix.perspectiveM(projectionMatrix, 0, avatarFieldOfView, aspectRatio, 10f, 600f);
        	Matrix.setLookAtM(viewMatrix, 0, eyePosition[0], eyePosition[1], eyePosition[2], lookAtPoint[0], lookAtPoint[1], lookAtPoint[2], upVector[0], upVector[1], upVector[2]);
        	Matrix.translateM(translateMatrix, 0, bodyOffset[0], bodyOffset[1], bodyOffset[2]);
            Matrix.translateM(offsetMatrix, 0, modelOffset[0], modelOffset[1], modelOffset[2]);
            Matrix.scaleM(scaleMatrix, 0,   scale, scale, scale);
            Matrix.rotateM(rotationMatrix, 0, rotationAngle, 0, 1, 0);
        }
        else if(mode == AvatarTypes.CameraMode.AVATAR_HAIR_EDITING) {
        	// Hair, custom-face and face editing share one framing with zoom fixed at 3 and a
        	// fixed -70 offset, so pinch zoom and pan have no effect here and only drag rotation
        	// carries over.
        	Matrix.perspectiveM(projectionMatrix, 0, avatarFieldOfView, aspectRatio, 10f, 600f);
        	Matrix.setLookAtM(viewMatrix, 0, eyePosition[0], eyePosition[1], eyePosition[2], lookAtPoint[0], lookAtPoint[1], lookAtPoint[2], upVector[0], upVector[1], upVector[2]);
        	Matrix.translateM(translateMatrix, 0, 0, yOffset - faceOffset, 0);
            Matrix.translateM(offsetMatrix, 0, 0, -70, 0);
            Matrix.scaleM(scaleMatrix, 0,   3.0f, 3.0f, 3.0f);
            Matrix.rotateM(rotationMatrix, 0, rotationAngle, 0, 1, 0);
        }
        else if(mode == AvatarTypes.CameraMode.AVATAR_CUSTOM_FACE_EDITING) {
        	Matrix.perspectiveM(projectionMatrix, 0, avatarFieldOfView, aspectRatio, 10f, 600f);
        	Matrix.setLookAtM(viewMatrix, 0, eyePosition[0], eyePosition[1], eyePosition[2], lookAtPoint[0], lookAtPoint[1], lookAtPoint[2], upVector[0], upVector[1], upVector[2]);
        	Matrix.translateM(translateMatrix, 0, 0, yOffset - faceOffset, 0);
            Matrix.translateM(offsetMatrix, 0, 0, -70, 0);
            Matrix.scaleM(scaleMatrix, 0,   3.0f, 3.0f, 3.0f);
            Matrix.rotateM(rotationMatrix, 0, rotationAngle, 0, 1, 0);
        }
        else if(mode == AvatarTypes.CameraMode.AVATAR_FACE_EDITING) {
        	Matrix.perspectiveM(projectionMatrix, 0, avatarFieldOfView, aspectRatio, 10f, 600f);
        	Matrix.setLookAtM(viewMatrix, 0, eyePosition[0], eyePosition[1], eyePosition[2], lookAtPoint[0], lookAtPoint[1], lookAtPoint[2], upVector[0], upVector[1], upVector[2]);
        	Matrix.translateM(translateMatrix, 0, 0, yOffset - faceOffset, 0);
            Matrix.translateM(offsetMatrix, 0,  0, -70, 0);
            Matrix.scaleM(scaleMatrix, 0,   3.0f, 3.0f, 3.0f);
            Matrix.rotateM(rotationMatrix, 0, rotationAngle, 0, 1, 0);
        }
        else if(mode == AvatarTypes.CameraMode.AVATAR_SKIN_TONE_EDITING) {
        	Matrix.perspectiveM(projectionMatrix, 0, avatarFieldOfView, aspectRatio, 10f, 600f);
        	Matrix.setLookAtM(viewMatrix, 0, eyePosition[0], eyePosition[1], eyePosition[2], lookAtPoint[0], lookAtPoint[1], lookAtPoint[2], upVector[0], upVector[1], upVector[2]);

        	// Sits 5 units higher than the other editing modes.
        	Matrix.translateM(translateMatrix, 0, 0, 5 + yOffset - faceOffset, 0);

            Matrix.translateM(offsetMatrix, 0, 0, -70, 0);
            Matrix.scaleM(scaleMatrix, 0,   3.0f, 3.0f, 3.0f);
            Matrix.rotateM(rotationMatrix, 0, rotationAngle, 0, 1, 0);
        }
        else if(mode == AvatarTypes.CameraMode.AVATAR_BODY_EDITING) {
        	Matrix.perspectiveM(projectionMatrix, 0, avatarFieldOfView, aspectRatio, 10f, 600f);
        	Matrix.setLookAtM(viewMatrix, 0, eyePosition[0], eyePosition[1], eyePosition[2], lookAtPoint[0], lookAtPoint[1], lookAtPoint[2], upVector[0], upVector[1], upVector[2]);
        	// Same as AVATAR, but lowered by bodyVerticalOffset.
        	Matrix.translateM(translateMatrix, 0, bodyOffset[0], bodyOffset[1] - bodyVerticalOffset, bodyOffset[2]);
            Matrix.translateM(offsetMatrix, 0, modelOffset[0], modelOffset[1], modelOffset[2]);
            Matrix.scaleM(scaleMatrix, 0,   scale, scale, scale);
            Matrix.rotateM(rotationMatrix, 0, rotationAngle, 0, 1, 0);
        }
        else if(mode == AvatarTypes.CameraMode.REAL) {
            // REAL mode starts from a 53.8-degree perspective with a 50 to 400 depth range, which
            // tracking data below may replace.
            Matrix.perspectiveM(projectionMatrix, 0, realFieldOfView, aspectRatio, 50f, 400f);

            // Tracking state 1 hands the whole camera to the tracker: every working matrix is
            // cleared and rebuilt from its translation, rotation and projection.
            if(faceTracker.getTrackingState() == 1) {
                Matrix.setIdentityM(translateMatrix, 0);
                Matrix.setIdentityM(offsetMatrix, 0);
                Matrix.setIdentityM(scaleMatrix, 0);
                Matrix.setIdentityM(rotationMatrix, 0);

                Matrix.setIdentityM(viewMatrix, 0);
                Matrix.setIdentityM(projectionMatrix, 0);

                float[] matrixTranslation = faceTracker.getTranslation();
                float[] matrixRotation    = faceTracker.getRotation();
                float[] matrixProjection  = faceTracker.getProjection();


                // Transposes the element order, so a projection read row by row lands in the
                // column-major layout that android.opengl.Matrix uses.
                projectionMatrix[0] = matrixProjection[0];
                projectionMatrix[1] = matrixProjection[4];
                projectionMatrix[2] = matrixProjection[8];
                projectionMatrix[3] = matrixProjection[12];
                projectionMatrix[4] = matrixProjection[1];
                projectionMatrix[5] = matrixProjection[5];
                projectionMatrix[6] = matrixProjection[9];
                projectionMatrix[7] = matrixProjection[13];
                projectionMatrix[8] = matrixProjection[2];
                projectionMatrix[9] = matrixProjection[6];
                projectionMatrix[10] = matrixProjection[10];
                projectionMatrix[11] = matrixProjection[14];
                projectionMatrix[12] = matrixProjection[3];
                projectionMatrix[13] = matrixProjection[7];
                projectionMatrix[14] = matrixProjection[11];
                projectionMatrix[15] = matrixProjection[15];

                // Rescale the tracker's 608x1080 projection to the current aspect ratio
                float xFocalLength   = projectionMatrix[0]*608.0f;
                float xPrincipalPoint = -0.5f*(projectionMatrix[8]-1.0f)*608.0f;
                float yFocalLength = projectionMatrix[5]*1080.0f;
                float yPrincipalPoint = -0.5f*(projectionMatrix[9]-1.0f)*1080.0f;
                float scaledWidth = aspectRatio*1080.0f;

                // Traced through, elements 5, 8 and 9 end up equal to their copied values, so only
                // element 0 depends on the view; with aspect 0.75, scaledWidth is 810 and element
                // 0 is scaled by 608/810 ≈ 0.75.
                projectionMatrix[0] = xFocalLength/scaledWidth;
                projectionMatrix[8] = xPrincipalPoint*scaledWidth/608.0f*-2.0f/scaledWidth + 1.0f;

                projectionMatrix[5] = yFocalLength/1080.0f;
                projectionMatrix[9] = -2.0f*(1080.0f*yPrincipalPoint/1080.0f)/1080.0f + 1.0f;

                // Same transposition for the 3×3 rotation, padded to a 4×4 with no translation.
                rotationMatrix[0] = matrixRotation[0];
                rotationMatrix[1] = matrixRotation[3];
                rotationMatrix[2] = matrixRotation[6];
                rotationMatrix[3] = 0.0f;
                rotationMatrix[4] = matrixRotation[1];
                rotationMatrix[5] = matrixRotation[4];
                rotationMatrix[6] = matrixRotation[7];
                rotationMatrix[7] = 0.0f;
                rotationMatrix[8] = matrixRotation[2];
                rotationMatrix[9] = matrixRotation[5];
                rotationMatrix[10] = matrixRotation[8];
                rotationMatrix[11] = 0.0f;
                rotationMatrix[12] = 0.0f;
                rotationMatrix[13] = 0.0f;
                rotationMatrix[14] = 0.0f;
                rotationMatrix[15] = 1.0f;



                // The tracker translation is scaled by 100, with z negated, before being added to
                // offset3D.
                Matrix.translateM(translateMatrix, 0, faceTracker.offset3D[0] + 100.0f*matrixTranslation[0],
                                                        faceTracker.offset3D[1] + 100.0f*matrixTranslation[1],
                                                       faceTracker.offset3D[2] - 100.0f*matrixTranslation[2]);

            }
            else if(faceTracker.getFacePosition() != null) {
                // With no full tracking but a known face position, the camera sits at the mirrored
                // x and the face's y and z, looking straight along -z to depth -240; with neither,
                // the view stays identity.
                Matrix.setLookAtM(viewMatrix, 0, -faceTracker.getFacePosition()[0], faceTracker.getFacePosition()[1], faceTracker.getFacePosition()[2], -faceTracker.getFacePosition()[0], faceTracker.getFacePosition()[1], -240.0f, 0.0f, 1.0f, 0.0f);
            }
            // Resets zoom to 1 on each REAL update, so an earlier pinch zoom does not carry into
            // the modes that use scale.
            this.scale = 1.0f; 
        }
        
        else if(mode == AvatarTypes.CameraMode.CAPTURE) {
        	Matrix.perspectiveM(projectionMatrix, 0, avatarFieldOfView, aspectRatio, 220f, 600);    
        	// CAPTURE rebuilds from a clean pose on every call: reset clears rotation, zoom and
        	// pan before the matrices are filled, and the negated up vector turns the image upside
        	// down.
        	this.reset();
        	Matrix.setLookAtM(viewMatrix, 0, eyePosition[0], eyePosition[1], eyePosition[2], lookAtPoint[0], lookAtPoint[1], lookAtPoint[2], upVector[0], -upVector[1], upVector[2]);
        	Matrix.translateM(translateMatrix, 0, bodyOffset[0], bodyOffset[1] - bodyVerticalOffset, bodyOffset[2]);
            Matrix.translateM(offsetMatrix, 0, modelOffset[0], modelOffset[1], modelOffset[2]);
            Matrix.scaleM(scaleMatrix, 0,   scale, scale, scale);
            Matrix.rotateM(rotationMatrix, 0, rotationAngle, 0, 1, 0);
        }
        
        // Each step puts the new matrix on the left, giving projection × view × rotation × scale ×
        // offset × translate, so a vertex is translated first and projected last. In NONE mode no
        // branch runs, so projectionMatrix keeps its previous contents, all zeros before any mode
        // has set it.
        leftMultiply(translateMatrix);
        leftMultiply(offsetMatrix);
        leftMultiply(scaleMatrix);
        leftMultiply(rotationMatrix);
        leftMultiply(viewMatrix);
        leftMultiply(projectionMatrix);
    }
    
    private void leftMultiply(float[] lhs) {
        Matrix.multiplyMM(productMatrix, 0, lhs, 0, modelMatrix, 0);
        System.arraycopy(productMatrix, 0, modelMatrix, 0, 16);
    }
    
    /**
     * Starts a one-finger rotate and clears the pinch and pan markers, so the next two-finger
     * gesture records a fresh focus and midpoint.
     */
    public void onTouchDown(MotionEvent event) {
    	lastMidpoint[0] = -1000000;
        touchState     = 1;
        lastTouchPoint.x = (int)event.getX();
        lastTouchPoint.y = (int)event.getY();
        
        pinchActive = false;
    }

    /**
     * A second finger switches to pinch only when the fingers are more than 100 pixels apart;
     * getPointerSpread may itself set state 3, which the repeated check then respects.
     */
    public void onPointerDown(MotionEvent event) {
    	if(touchState == 3)
    		return;
    	
        previousPinchDistance = getPointerSpread(event);
        if (previousPinchDistance > 100 && touchState != 3) {
            touchState = 2;
        }
    }
    
    public void onTouchCancel(MotionEvent event) {
    	touchState = 3;
    	previousPinchDistance = 100;
    }
	    
    public void onTouchMove(MotionEvent event) {
    	if(touchState == 3)
    		return;
    	
    	if (touchState == 1) {
            // A horizontal drag turns the model about the y axis at 0.2 degrees per pixel, so a
            // 100-pixel swipe turns it 20 degrees.
            rotationAngle += (event.getX() - lastTouchPoint.x) * 0.2f;
            tiltAngle     += (event.getY() - lastTouchPoint.y) * 0.2f;
            lastTouchPoint.x = (int)event.getX();
            lastTouchPoint.y = (int)event.getY();
        } else if (touchState == 2) {
            pinchDistance = getPointerSpread(event);
            // Spreads of 100 pixels or less are skipped, and so is any step after getPointerSpread
            // has set state 3.
            if (pinchDistance > 100 && touchState == 2) {
                zoom((float) (pinchDistance / previousPinchDistance));
                previousPinchDistance = pinchDistance;
            }
        }
    	
    	tiltAngle = 0; 
    }
    
    /**
     * Returns the distance in pixels between the first two pointers and, as a side effect, pans
     * the model with the moving midpoint and shifts it to match zoom about the pinch focus. Any
     * pointer count other than two sets touchState to 3.
     */
    private float getPointerSpread(MotionEvent event) {
    	float distance = 0;
    	if (event.getPointerCount() == 2) {
    		if(!pinchActive) {
    			pinchActive = true;
    			pinchFocus[0] = 0;
    			// Measured upward from the screen centre: on a 1920-pixel-high view, a midpoint at
    			// y 760 gives 200.
    			pinchFocus[1] = -(event.getY(0)+event.getY(1))/2.0f + viewHeight/2.0f;
    			pinchFocus[2] = 0;
    			pinchStartScale = scale;
    		}
    		
    		float deltaX = event.getX(0) - event.getX(1);
		    float deltaY = event.getY(0) - event.getY(1);

		    if(lastMidpoint[0] > -100000) {
		    	// Converts pixels to model units at the current zoom: with pixelsPerUnit 0.212 and
		    	// scale 2, a 50-pixel midpoint move shifts modelOffset by 5.3.
		    	float scaleFactor = pixelsPerUnit/scale;
		    	modelOffset[1] -= ((event.getY(0)+event.getY(1))/2.0f - lastMidpoint[1]) * scaleFactor;
		    	lastMidpoint[0] = (event.getX(0)+event.getX(1))/2.0f;
		    	lastMidpoint[1] = (event.getY(0)+event.getY(1))/2.0f;
		    	
		    	// When scale has gone from 1 to 1.5 with the focus at 200 pixels, the focus moves
		    	// to 300 and the model shifts by scaleFactor × 100.
		    	float deltaOffset = scaleFactor * ((scale/pinchStartScale) * pinchFocus[1] - pinchFocus[1]);
		    	pinchFocus[1] = (scale/pinchStartScale) * pinchFocus[1];
		    	pinchStartScale = scale;
		    	
		    	modelOffset[1] -= deltaOffset;
				// The limit grows with zoom: at scale 2 the pan stays within plus or minus 60.
				if(modelOffset[1] > 30 * scale)
					modelOffset[1] = 30 * scale;
				if(modelOffset[1] < -30 * scale)
					modelOffset[1] = -30 * scale;
		    } else {
		    	lastMidpoint[0] = (event.getX(0)+event.getX(1))/2.0f;
		    	lastMidpoint[1] = (event.getY(0)+event.getY(1))/2.0f;
		    }
		    

		    distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    	} else if(event.getPointerCount() > 2) {
    		touchState = 3;
    	} else {
    		// A single pointer returns its distance from the screen origin, which onTouchMove and
    		// onPointerDown then ignore because the state is now 3.
    		touchState = 3;
    		
    		float deltaX = event.getX(0);
    		float deltaY = event.getY(0);
    		distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    	}
    	
    	return distance;
    }
    
    /**
     * Multiplies scale by the factor and clamps it to 0.5 to 3.8; 3.0 × 1.5 = 4.5 is cut to 3.8.
     */
    public void zoom(float zoom) {
        scale *= zoom;
        if(scale < 0.5f)
        	scale = 0.5f;
        
        if(scale > 3.8f)
        	scale = 3.8f;
    }
    
    public void onTouchUp(MotionEvent event) {
        touchState = 0;
    }
    
    /**
     * Recomputes before returning, and returns the internal array rather than a copy.
     */
    public float[] getModelMatrix() {
        updateMatrices();
        return modelMatrix;
    }
    
    public int getWidth() {
    	return (int)viewWidth;
    }
    
    public int getHeight() {
    	return (int)viewHeight;
    }

    public void setViewport(int width, int height) {
    	viewWidth  = width;
    	viewHeight = height;
    	
    	// Depends on referenceDepth from the parameterized constructor; a height of 0 makes this
    	// infinite.
    	pixelsPerUnit = referenceDepth/viewHeight;
    }
    
    public void setFaceTracker(FaceTracker tracker) {
        faceTracker = tracker;
    }
	
}
