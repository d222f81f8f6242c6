/*
 * Builds a small face model in a temporary folder, using little-endian .bin files for a base index
 * list and position samples, plus XML cluster files. It then checks that CustomFaceMesh fits the
 * model to 21 landmarks. The landmarks are the model's own vertices, shifted by (0.5, 0.3),
 * projected through the model's MVP matrix and mapped to viewport pixels. Every fitted texture
 * coordinate must land within 1.5 pixels of its landmark.
 */
package net.torlelix.customface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.torlelix.fitting.data.ClothFileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The custom face fitted to 21 landmarks, on a hand-made face model: a 21-vertex face patch
 * (the landmark vertices) in the customface .bin format, its 3 groups of 5 position samples and
 * the 4 cluster files. The landmarks are the patch seen by the model camera, moved 0.5 right and
 * 0.3 up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomFaceTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lays out 21 vertices as 3 rows of 7, scaling x and the row spacing by 1+grow, with z bending
     * back by the unscaled x. For example, i=8 is column 1 and row 1, giving x=-4, y=155,
     * z=10-1.6=8.4.
     */
    static float[] face(float grow) {
        float[] v = new float[63];
        for (int i = 0; i < 21; i++) {
            float x = (i % 7 - 3) * 2.0f;
            v[i * 3] = x * (1 + grow);
            v[i * 3 + 1] = 155 + (i / 7 - 1) * 2.5f * (1 + grow);
            v[i * 3 + 2] = 10 - 0.1f * x * x;
        }
        return v;
    }

    /**
     * The layout is a flags int, then an optional count and indices, then an optional vertex count
     * (floats/3) and the floats. 21 vertices take 4+4+252=260 bytes, well inside the 4096-byte
     * buffer.
     */
    static void write(File f, int flags, int[] indices, float[] positions) throws IOException {
        f.getParentFile().mkdirs();
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN).putInt(flags);
        if (indices != null) { b.putInt(indices.length); for (int i : indices) b.putInt(i); }
        if (positions != null) { b.putInt(positions.length / 3); for (float p : positions) b.putFloat(p); }
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b.array(), 0, b.position()); }
    }

    /**
     * Each cluster has one shape point at (0, 155, 10) and gives weight 1 to a single vertex.
     */
    static void cluster(File f, int vertex) throws IOException {
        String xml = "<c><shape size=\"1\"><point a=\"0\" b=\"0 155 10\"/></shape>"
                + "<weights max=\"1\"><point a=\"" + vertex + "\" b=\"1\"/></weights></c>";
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(xml.getBytes("UTF-8")); }
    }

    ClothFileUtil faceFiles() throws IOException {
        File dir = tmp.getRoot();
        write(new File(dir, "base.bin"), 0x10, new int[] {0, 1, 7}, null);
        // Type1 has a single sample, while each other type has five samples growing by 0.02 a
        // step: 0, 0.02, 0.04, 0.06 and 0.08.
        write(new File(dir, "Type1/pos1.bin"), 0x40, null, face(0));
        for (String type : new String[] {"Type5", "Type2", "Type4"})
            for (int s = 1; s <= 5; s++)
                write(new File(dir, type + "/pos" + s + ".bin"), 0x40, null, face((s - 1) * 0.02f));
        // The clusters weight vertices 2, 4, 17 and 10, all within the 21-vertex patch.
        cluster(new File(dir, "eyeL.xml"), 2);
        cluster(new File(dir, "eyeR.xml"), 4);
        cluster(new File(dir, "mouth.xml"), 17);
        cluster(new File(dir, "nose.xml"), 10);
        return new ClothFileUtil(1, "face", null, ClothFileUtil.Gender.FEMALE, 1, dir.getPath() + "/", dir.getPath() + "/", dir.getPath() + "/");
    }

    @Test
    public void faceMeshIsFittedToLandmarks() throws IOException {
        CustomFaceModel model = new CustomFaceModel(RuntimeEnvironment.getApplication(), faceFiles());
        // what the model camera sees of the (x-mirrored) patch, moved by (0.5, 0.3)
        int[] landmarks = new int[42];
        float[] mvp = model.getMvpMatrix();
        float[] v = model.getVertices();
        float[] p = new float[4];
        for (int i = 0; i < 21; i++) {
            Matrix.multiplyMV(p, 0, mvp, 0, new float[] {v[i * 3] + 0.5f, v[i * 3 + 1] + 0.3f, v[i * 3 + 2], 1}, 0);
            // Normalised device coordinates from -1 to 1 map to pixels as (ndc+1)/2 times the
            // viewport size, so ndc 0 lands at half the viewport width.
            landmarks[i * 2] = Math.round((p[0] / p[3] + 1) * 0.5f * FaceConstants.viewportSize[0]);
            landmarks[i * 2 + 1] = Math.round((p[1] / p[3] + 1) * 0.5f * FaceConstants.viewportSize[1]);
        }
        CustomFaceMesh mesh = new CustomFaceMesh(model, new FeaturePositions(null, landmarks));

        assertTrue(mesh.createCustomMesh(ClothFileUtil.Gender.FEMALE, 1));
        // Gives 42 values, an x,y pair for each of the 21 landmarks, compared pairwise with the
        // input pixels.
        float[] fitted = mesh.computeTexCoords(0);
        for (int i = 0; i < 42; i++) {
            assertEquals(landmarks[i], fitted[i], 1.5f);
        }

        // no landmarks: nothing is fitted
        new FeaturePositions(null, null);
        assertFalse(mesh.createCustomMesh(ClothFileUtil.Gender.FEMALE, 1));
    }
}
