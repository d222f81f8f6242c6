package net.torlelix.loader;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A skinned part of the avatar (body, head, hair or a piece of clothing). The CPU side keeps the
 * base positions and the positions after the body-size blend; the GPU side holds them in vertex
 * buffers, skinned in the shader with the dual-quaternion tables of the skeleton. Reference
 * counted by ResourceManager.
 */
public class Mesh {

    private String name = "FXMesh";
    private AvatarTypes.ClothingType clothingType = AvatarTypes.ClothingType.NONE;
    private float[] positions;
    private float[] blendedPositions;
    private float[] offsets2D;
    private float[] uvs;
    private short[] indices;
    private float[] boneIndices;
    private float[] boneWeights;
    private float boundX, boundY, boundZ;
    private BlendShape blendShape;
    private float shapeValue = 0.0f;
    private boolean head = false;
    private int textureId = 0;

    private int refCount = 0;
    private long idleSince = 0;
    private boolean timerActive = false;
    private boolean persistent = false;
    private boolean disabled = false;

    // GL buffers: positions, uvs, bone indices, bone weights, indices
    private int[] buffers = null;
    private boolean dirty = true;

    public Mesh() {
    }

    /**
     * A mesh from a plain mesh file (NativeImporter.loadMesh).
     */
    public Mesh(String name, AvatarTypes.ClothingType type, MeshData data) {
        this.name = name;
        this.clothingType = type;
        setPositions(data.getPositions());
        this.uvs = data.getUvs();
        this.indices = data.getIndices();
        this.boneIndices = data.getBoneIndices();
        this.boneWeights = data.getBoneWeights();
        this.offsets2D = data.getOffsets2D();
        this.boundX = data.getBoundX();
        this.boundY = data.getBoundY();
        this.boundZ = data.getBoundZ();
    }

    public void setPositions(float[] positions) {
        this.positions = positions;
        this.blendedPositions = positions;
        this.dirty = true;
    }

    public float[] getPositions() {
        return blendedPositions;
    }

    public void setOffsets2D(float[] offsets) {
        this.offsets2D = offsets;
    }

    public void setBoundX(float v) { boundX = v; }
    public void setBoundY(float v) { boundY = v; }
    public void setBoundZ(float v) { boundZ = v; }

    public void setUvs(float[] uvs) {
        this.uvs = uvs;
        this.dirty = true;
    }

    public String getName() {
        return name;
    }

    public AvatarTypes.ClothingType getClothingType() {
        return clothingType;
    }

    public void setTextureId(int id) {
        this.textureId = id;
    }

    public int getTextureId() {
        return textureId;
    }

    public short[] getIndices() {
        return indices;
    }

    /**
     * Applies the slot's body-size weights through the blend shape; without one the positions stay
     * as read.
     */
    public void applyBoneData(float[] boneData, Skeleton skeleton) {
        float[] blended = (blendShape != null) ? blendShape.blend(boneData, positions) : null;
        blendedPositions = (blended != null) ? blended : positions;
        dirty = true;
    }

    public float getShapeValue() {
        return shapeValue;
    }

    public void setShapeValue(float value) {
        this.shapeValue = value;
    }

    /**
     * Set on the head mesh: true while it is drawn as the avatar's own head.
     */
    public void setFlag(boolean isHead) {
        this.head = isHead;
    }

    public BlendShape getBlendShape() {
        return blendShape;
    }

    public void setBlendShape(BlendShape shape) {
        this.blendShape = shape;
    }

    /**
     * Per frame, on the GL thread: uploads the vertex data changed since the last frame.
     */
    public void update() {
        if (!dirty || blendedPositions == null || refCount <= 0) return;
        if (buffers == null) {
            buffers = new int[5];
            GLES20.glGenBuffers(5, buffers, 0);
        }
        upload(GLES20.GL_ARRAY_BUFFER, buffers[0], floats(blendedPositions));
        if (uvs != null) upload(GLES20.GL_ARRAY_BUFFER, buffers[1], floats(uvs));
        if (boneIndices != null) upload(GLES20.GL_ARRAY_BUFFER, buffers[2], floats(boneIndices));
        if (boneWeights != null) upload(GLES20.GL_ARRAY_BUFFER, buffers[3], floats(boneWeights));
        if (indices != null) {
            ShortBuffer sb = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
            sb.put(indices).position(0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[4]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.length * 2, sb, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
        dirty = false;
    }

    /**
     * Draws with the given attribute locations (-1 for an attribute the program lacks).
     */
    public void draw(int positionLoc, int uvLoc, int boneIndexLoc, int boneWeightLoc) {
        if (buffers == null || indices == null || disabled) return;
        bind(buffers[0], positionLoc, 3);
        if (uvs != null) bind(buffers[1], uvLoc, 2);
        if (boneIndices != null) bind(buffers[2], boneIndexLoc, 4);
        if (boneWeights != null) bind(buffers[3], boneWeightLoc, 4);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[4]);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private static void bind(int buffer, int loc, int size) {
        if (loc < 0) return;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        GLES20.glEnableVertexAttribArray(loc);
        GLES20.glVertexAttribPointer(loc, size, GLES20.GL_FLOAT, false, 0, 0);
    }

    private static FloatBuffer floats(float[] data) {
        FloatBuffer fb = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(data).position(0);
        return fb;
    }

    private static void upload(int target, int buffer, FloatBuffer data) {
        GLES20.glBindBuffer(target, buffer);
        GLES20.glBufferData(target, data.capacity() * 4, data, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(target, 0);
    }

    /**
     * An unreferenced mesh that still holds GL buffers.
     */
    public boolean needsRelease() {
        return refCount <= 0 && buffers != null;
    }

    public void releaseBuffers() {
        if (buffers != null) {
            GLES20.glDeleteBuffers(buffers.length, buffers, 0);
            buffers = null;
        }
        dirty = true;
    }

    public void destroy(GL10 gl) {
        releaseBuffers();
        positions = null;
        blendedPositions = null;
        uvs = null;
        indices = null;
        boneIndices = null;
        boneWeights = null;
        offsets2D = null;
    }

    public void addReference() {
        refCount++;
    }

    public void removeReference() {
        refCount--;
        if (refCount == 0) {
            idleSince = System.currentTimeMillis();
        }
    }

    public int getReferenceCount() {
        return refCount;
    }

    /**
     * Once used, an unreferenced mesh is kept for 5 seconds before it is freed.
     */
    public void markUsed() {
        timerActive = true;
    }

    public boolean isTimerActive() {
        return timerActive;
    }

    public float getIdleTime() {
        return (System.currentTimeMillis() - idleSince) / 1000.0f;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
