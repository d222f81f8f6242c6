package net.torlelix.loader;

/**
 * One blend target: a position (xyz) per vertex or per joint, read by
 * NativeImporter.loadBlendTargetMesh or loadBlendTargetMeshWithIds.
 */
public class BlendTargetMesh {

    private int vertexCount;
    private float[] positions;
    private float[] offsets;

    public void setVertexCount(int count) { vertexCount = count; }
    public int getVertexCount() { return vertexCount; }
    public void setPositions(float[] v) { positions = v; }
    public float[] getPositions() { return positions; }
    public void setOffsets(float[] v) { offsets = v; }
    public float[] getOffsets() { return offsets; }
}
