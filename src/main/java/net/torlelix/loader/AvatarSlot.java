package net.torlelix.loader;

import android.opengl.Matrix;

/**
 * The parts worn by one avatar (one model category of ResourceManager), with the slot's body-size
 * weights ("bone data"), its world matrix, flags and pose parameters.
 */
public class AvatarSlot {

    public Mesh body, head, hair, hairAcc, outer, inner, pants, onePiece, shoes;

    // the body is pulled in under clothes, and inner clothes under an outer, so nothing pokes through
    public boolean bodyMarginEnabled = false;
    public boolean innerMarginEnabled = false;

    private float[] boneData = null;
    private float[] worldMatrix = new float[16];
    private boolean isEditor = false;
    private boolean isOuter = false;
    private boolean isShoes = false;
    private float margin = 0.0f;

    private float headWeight, trunkWeight, pelvisWeight, upperBodyWeight;
    private float[] leftEyeTranslate, rightEyeTranslate, pelvisTranslate, upperBodyTranslate;
    private float leftEyeRotate, rightEyeRotate;

    public AvatarSlot() {
        Matrix.setIdentityM(worldMatrix, 0);
    }

    public float[] getBoneData() {
        return boneData;
    }

    public void setBoneData(float[] data) {
        this.boneData = (data != null) ? data.clone() : null;
    }

    public void setWorldMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, worldMatrix, 0, 16);
    }

    public float[] getWorldMatrix() {
        return worldMatrix;
    }

    public void setFlags(boolean isEditor, boolean isOuter, boolean isShoes) {
        this.isEditor = isEditor;
        this.isOuter = isOuter;
        this.isShoes = isShoes;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    public void setPoseFull(float headWeight, float trunkWeight, float pelvisWeight, float[] leftEyeTranslate, float[] rightEyeTranslate, float[] pelvisTranslate, float leftEyeRotate, float rightEyeRotate) {
        this.headWeight = headWeight;
        this.trunkWeight = trunkWeight;
        this.pelvisWeight = pelvisWeight;
        this.leftEyeTranslate = leftEyeTranslate;
        this.rightEyeTranslate = rightEyeTranslate;
        this.pelvisTranslate = pelvisTranslate;
        this.leftEyeRotate = leftEyeRotate;
        this.rightEyeRotate = rightEyeRotate;
    }

    public void setPoseBasic(float headWeight, float trunkWeight, float upperBodyWeight, float[] leftEyeTranslate, float[] rightEyeTranslate, float[] upperBodyTranslate, float leftEyeRotate) {
        this.headWeight = headWeight;
        this.trunkWeight = trunkWeight;
        this.upperBodyWeight = upperBodyWeight;
        this.leftEyeTranslate = leftEyeTranslate;
        this.rightEyeTranslate = rightEyeTranslate;
        this.upperBodyTranslate = upperBodyTranslate;
        this.leftEyeRotate = leftEyeRotate;
    }

    /**
     * Called after a part is attached or detached: the body takes its margin while any clothing
     * covers it, an inner or one-piece while an outer is worn.
     */
    public void refresh() {
        bodyMarginEnabled = (inner != null || onePiece != null || outer != null || pants != null);
        innerMarginEnabled = (outer != null);
    }
}
