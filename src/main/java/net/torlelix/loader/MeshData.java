/*
 * Setters store and getters return the same array references, with no copying or checks. The
 * Mesh(String, ClothingType, MeshData) constructor reads positions, uvs, indices, bone indices and
 * weights, 2D offsets and the three bounds from it.
 */
package net.torlelix.loader;

/**
 * The arrays read from a plain mesh file by NativeImporter.readMeshData. Bone indices and weights
 * hold four entries per skinned vertex.
 */
public class MeshData {

    /**
     * The counts are stored apart from the arrays and are never checked against their lengths.
     */
    private int indexCount;
    private int vertexCount;
    private float boundX, boundY, boundZ;
    private float[] normals;
    private int[] boneIds;
    private float[] uvs;
    private float[] boneWeights;
    /**
     * Held as floats rather than ints, so Mesh uploads and binds them as a four-component GL_FLOAT
     * attribute.
     */
    private float[] boneIndices;
    /**
     * Mesh keeps this same array as both its base and its blended positions until applyBoneData
     * blends it.
     */
    private float[] positions;
    /**
     * Mesh draws these as GL_UNSIGNED_SHORT, so values above 32767 still address vertices up to
     * 65535.
     */
    private short[] indices;
    private float[] offsets2D;

    public void setIndexCount(int count) { indexCount = count; }
    public int getIndexCount() { return indexCount; }
    public void setVertexCount(int count) { vertexCount = count; }
    public int getVertexCount() { return vertexCount; }
    public void setBoundX(float v) { boundX = v; }
    public float getBoundX() { return boundX; }
    public void setBoundY(float v) { boundY = v; }
    public float getBoundY() { return boundY; }
    public void setBoundZ(float v) { boundZ = v; }
    public float getBoundZ() { return boundZ; }
    public void setNormals(float[] v) { normals = v; }
    public float[] getNormals() { return normals; }
    /** The converting table: for each skinned vertex, its vertex index. */
    public void setBoneIds(int[] v) { boneIds = v; }
    public int[] getBoneIds() { return boneIds; }
    public void setUvs(float[] v) { uvs = v; }
    public float[] getUvs() { return uvs; }
    public void setBoneWeights(float[] v) { boneWeights = v; }
    public float[] getBoneWeights() { return boneWeights; }
    public void setBoneIndices(float[] v) { boneIndices = v; }
    public float[] getBoneIndices() { return boneIndices; }
    public void setPositions(float[] v) { positions = v; }
    public float[] getPositions() { return positions; }
    public void setIndices(short[] v) { indices = v; }
    public short[] getIndices() { return indices; }
    public void setOffsets2D(float[] v) { offsets2D = v; }
    public float[] getOffsets2D() { return offsets2D; }
}
