package net.torlelix.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The avatar engine on small hand-made files in the formats NativeImporter reads: a three-joint
 * skeleton (hip, spine, head) with a two-frame animation, a triangle mesh, and blend targets.
 * The engine needs no app start, so the plain Application runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AvatarEngineTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Little-endian writer for the test files. */
    static class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Out i(int... v) { for (int x : v) put(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(x)); return this; }
        Out f(float... v) { for (float x : v) put(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(x)); return this; }
        Out s(String... v) { for (String x : v) { i(x.length()); bytes.write(x.getBytes(), 0, x.length()); } return this; }
        void put(ByteBuffer b) { bytes.write(b.array(), 0, 4); }
        String save(File f) throws IOException { try (FileOutputStream o = new FileOutputStream(f)) { o.write(bytes.toByteArray()); } return f.getPath(); }
    }

    /** Bone file: hip at 100 up, spine 20 above it, head spineLength above the spine. */
    String boneFile(String name, float spineLength) throws IOException {
        Out o = new Out().i(3).s("HIP", "SPINE", "HEAD").s("", "HIP", "SPINE");
        o.f(0, 0, 0, 0, 0, 0, 0, 0, 0);                        // orientation (Euler degrees)
        o.f(0, 100, 0, 0, 20, 0, 0, spineLength, 0);           // translation, body-size blended
        o.f(0, 100, 0, 0, 20, 0, 0, spineLength, 0);           // position
        o.f(0, 0, 0, 0, 0, 0, 0, 0, 0);                        // pivot
        return o.save(tmp.newFile(name));
    }

    /** Two frames at times 0 and 1: the hip moves 10 along x, the spine turns 90 degrees about z. */
    String animationFile() throws IOException {
        Out o = new Out().i(3, 2).f(0, 1);
        o.f(0, 0, 0, 0, 0, 0, 0, 0, 0).f(0, 0, 0, 0, 0, 90, 0, 0, 0);          // rotations
        o.f(0, 100, 0, 0, 20, 0, 0, 30, 0).f(10, 100, 0, 0, 20, 0, 0, 30, 0);  // positions
        o.f(new float[18]);
        return o.save(tmp.newFile("anim.bin"));
    }

    /** Plain mesh file: one triangle with positions, UVs and indices. */
    String meshFile(String name) throws IOException {
        return new Out().i(0x0E, 3).f(0, 150, 0, 1, 150, 0, 0, 151, 0).f(0, 0, 1, 0, 0, 1).i(3, 0, 1, 2).save(tmp.newFile(name));
    }

    static void assertPoint(float[] table, int joint, float x, float y, float z) {
        assertEquals(x, table[joint * 4], 1e-3f);
        assertEquals(y, table[joint * 4 + 1], 1e-3f);
        assertEquals(z, table[joint * 4 + 2], 1e-3f);
    }

    Skeleton loadSkeleton() throws IOException {
        return NativeImporter.loadSkeleton(boneFile("bones.bin", 30), animationFile(), 7, new int[] {0, 1, 2});
    }

    @Test
    public void skeletonIsPosedClothesAttachAndBodySizeBlends() throws IOException {
        Skeleton skeleton = loadSkeleton();
        ResourceManager rm = new ResourceManager();
        rm.setSkeletonForSlot(skeleton, 0, true);
        assertSame(skeleton, rm.getValidSkeleton(0));

        // bind pose, and the pose half way: hip at x 5, spine turned 45 degrees
        assertPoint(rm.getBindPosTable(0), 2, 0, 150, 0);
        AnimationBinder.pose(skeleton, 0.5f);
        float s = (float) Math.sqrt(0.5);
        assertPoint(rm.getAniPosTable(0), 1, 5, 120, 0);
        assertPoint(rm.getAniPosTable(0), 2, 5 - 30 * s, 120 + 30 * s, 0);
        // the skinning dual quaternion of the spine is a 45 degree turn about z
        float[] real = rm.getRealDQTable(0);
        assertEquals((float) Math.cos(Math.PI / 8), real[4], 1e-4f);
        assertEquals((float) Math.sin(Math.PI / 8), real[7], 1e-4f);

        // clothes in their slots
        Mesh shirt = new Mesh("shirt", AvatarTypes.ClothingType.INNER, NativeImporter.loadMesh(meshFile("shirt.bin"), 0, skeleton, false));
        Mesh shoes = new Mesh("shoes", AvatarTypes.ClothingType.SHOES, NativeImporter.loadMesh(meshFile("shoes.bin"), 0, skeleton, false));
        assertEquals(3, shirt.getIndices().length);
        rm.attachMesh(shirt, 0, false);
        rm.attachMesh(shoes, 0, false);
        assertSame(shirt, rm.getSlot(0).inner);
        assertSame(shoes, rm.getSlot(0).shoes);
        assertEquals(1, shoes.getReferenceCount());
        rm.detachPart(0, AvatarTypes.ClothingType.SHOES);
        assertNull(rm.getSlot(0).shoes);
        assertEquals(0, shoes.getReferenceCount());

        // body size: half way to a skeleton whose head sits 40 above the spine, and a shirt 2 taller
        BlendShape body = new BlendShape("body");
        body.addTarget(NativeImporter.loadBlendTargetMeshWithIds(boneFile("tall.bin", 40), new int[] {0, 1, 2}));
        rm.bindBlendShape(skeleton, body);
        BlendShape shirtShape = new BlendShape("shirt");
        BlendTargetMesh tallShirt = new BlendTargetMesh();
        tallShirt.setPositions(new float[] {0, 152, 0, 1, 152, 0, 0, 153, 0});
        shirtShape.addTarget(tallShirt);
        rm.attachBlendShapeToMesh(shirt, shirtShape);
        float[] weights = new float[24];
        weights[0] = 0.5f;
        rm.getSlot(0).setBoneData(weights);
        rm.updateSlotTransforms(0);
        AnimationBinder.computeBindPose(skeleton);
        assertPoint(rm.getBindPosTable(0), 2, 0, 155, 0);
        assertEquals(151f, shirt.getPositions()[1], 1e-4f);
    }

    @Test
    public void missingShortAndUnknownInputsAreRefused() throws IOException {
        String missing = new File(tmp.getRoot(), "none.bin").getPath();
        assertNull(NativeImporter.loadBoneIds(missing));
        assertNull(NativeImporter.loadPackageBin(missing));
        assertNull(NativeImporter.loadMesh(missing, 0, null, false).getIndices());
        assertNull(NativeImporter.loadPackageBin(new Out().s("NOTFX").save(tmp.newFile("bad.pkg"))));
        assertEquals(-1, NativeImporter.boneNameToId("NO_SUCH_J"));

        // a blend target cut short gives no positions, and the body size then leaves the pose as it is
        Out cut = new Out().i(3).s("HIP", "SPINE", "HEAD").s("", "HIP", "SPINE").f(0, 0, 0);
        assertNull(NativeImporter.loadBoneIds(new Out().i(3).s("HIP").save(tmp.newFile("short.bin"))));
        Skeleton skeleton = loadSkeleton();
        ResourceManager rm = new ResourceManager();
        rm.setSkeletonForSlot(skeleton, 0, true);
        BlendShape body = new BlendShape("body");
        body.addTarget(NativeImporter.loadBlendTargetMeshWithIds(cut.save(tmp.newFile("cut.bin")), new int[] {0, 1, 2}));
        rm.bindBlendShape(skeleton, body);
        float[] weights = new float[24];
        weights[0] = 1;
        rm.getSlot(0).setBoneData(weights);
        rm.updateSlotTransforms(0);
        AnimationBinder.computeBindPose(skeleton);
        assertPoint(rm.getBindPosTable(0), 2, 0, 150, 0);

        // a part with no slot is not attached
        Mesh coat = new Mesh("coat", AvatarTypes.ClothingType.COAT, NativeImporter.loadMesh(meshFile("coat.bin"), 0, skeleton, false));
        rm.attachMesh(coat, 0, false);
        assertEquals(0, coat.getReferenceCount());
        assertNull(rm.getSlot(0).outer);
    }

    @Test
    public void trackedAnimationPlacesJointsWhereTheVideoShowsThem() throws IOException {
        // 90 joints, J1..J89 under J0, and a mirror video's tracked animation: head (tracked 3) at
        // (0.1, 1.6, 2.0) m and left knee (tracked 12) at (0.2, 0.9, 2.0) m in three frames
        Out bones = new Out().i(90);
        for (int j = 0; j < 90; j++) bones.s("J" + j);
        for (int j = 0; j < 90; j++) bones.s(j == 0 ? "" : "J0");
        bones.f(new float[90 * 12]);
        int[] mapping = new int[90];
        for (int j = 0; j < 90; j++) mapping[j] = j;
        Skeleton skeleton = NativeImporter.loadSkeleton(bones.save(tmp.newFile("bones90.bin")),
                new Out().i(90, 1).f(0).f(new float[90 * 9]).save(tmp.newFile("anim90.bin")), 1, mapping);
        for (Joint joint : skeleton.getJoints()) joint.clearKeyframes();

        Out tracked = new Out();
        tracked.bytes.write(new byte[] {0, 'F', 'X'}, 0, 3);
        tracked.i(2, 5).f(0, 0, 0, 0, 0).i(75).f(new float[75]).i(0, 0, 0, 0).i(3);
        for (int frame = 0; frame < 3; frame++) {
            float[] positions = new float[75];
            positions[9] = 0.1f; positions[10] = 1.6f; positions[11] = 2.0f;
            positions[36] = 0.2f; positions[37] = 0.9f; positions[38] = 2.0f;
            tracked.f(0).i(75).f(positions).i(100);
            for (int k = 0; k < 25; k++) tracked.f(1, 0, 0, 0);
            tracked.i(25);
            for (int k = 0; k < 25; k++) tracked.i(2);
        }
        NativeImporter.loadCustomAnimation(skeleton, tracked.save(tmp.newFile("tracked.bin")));

        ResourceManager rm = new ResourceManager();
        rm.setSkeletonForSlot(skeleton, 0, true);
        AnimationBinder.pose(skeleton, 1 / 30.0f);
        // metres to cm, z towards the viewer; lower-body joints sit 5 further back
        assertPoint(rm.getAniPosTable(0), 75, 10, 160, -200);
        assertPoint(rm.getAniPosTable(0), 68, 20, 90, -205);
    }
}
