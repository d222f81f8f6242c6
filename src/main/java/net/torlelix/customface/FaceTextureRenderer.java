/*
 * Renders the custom face texture offscreen, with calls in a fixed order. initialize compiles the
 * shader, uploads the base face and mask, and takes the output size from the base face width (1024
 * when there is none). createFramebuffer then allocates a size x size colour texture and a
 * framebuffer. generateTexture draws each mesh triangle at its UV position, samples the photo at
 * each vertex's projected position, reads the pixels back and writes the PNG. Calling
 * createFramebuffer before initialize fixes the target at 1024, whatever the base face is.
 */
package net.torlelix.customface;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import net.torlelix.fitting.data.ClothFileUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Makes the custom face texture: the face mesh is drawn in its texture (UV) layout into a
 * framebuffer, each vertex sampling the photo where the fitted mesh projects onto it, and the
 * photo is mixed into the model's base face through the face mask. The result is read back and
 * saved as PNG at ClothFileUtil.getCustomTexture(). Needs the GL thread.
 */
public class FaceTextureRenderer {
    private static final String TAG = FaceTextureRenderer.class.getSimpleName();

    /**
     * A UV in 0..1 becomes clip space -1..1, so the mesh is laid out as its texture atlas, not as
     * the camera sees it; UV (0.25, 0.5) lands at (-0.5, 0).
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aUv;\n" +
            "attribute vec2 aPhoto;\n" +
            "varying vec2 vUv;\n" +
            "varying vec2 vPhoto;\n" +
            "void main() {\n" +
            "  vUv = aUv;\n" +
            "  vPhoto = aPhoto;\n" +
            "  gl_Position = vec4(aUv * 2.0 - 1.0, 0.0, 1.0);\n" +
            "}\n";
    /**
     * The mask's red channel weights the mix: 0 keeps the base face, 1 takes the photo, and 0.6
     * gives 40% base and 60% photo.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uPhoto;\n" +
            "uniform sampler2D uBase;\n" +
            "uniform sampler2D uMask;\n" +
            "varying vec2 vUv;\n" +
            "varying vec2 vPhoto;\n" +
            "void main() {\n" +
            "  float m = texture2D(uMask, vUv).r;\n" +
            "  gl_FragColor = mix(texture2D(uBase, vUv), texture2D(uPhoto, vPhoto), m);\n" +
            "}\n";

    private final CustomFaceModel model;
    private final ClothFileUtil options;
    private int program;
    private int size = 1024;
    private int[] framebuffer = new int[1];
    private int[] renderTexture = new int[1];
    private Texture baseTexture;
    private Texture maskTexture;

    public FaceTextureRenderer(CustomFaceModel model, ClothFileUtil options) {
        this.model = model;
        this.options = options;
    }

    public void initialize() {
        program = ShaderProgram.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        if (model.getBaseFaceBitmap() != null) {
            size = model.getBaseFaceBitmap().getWidth();
            baseTexture = TextureLoader.loadTexture(model.getBaseFaceBitmap());
        }
        if (model.getFaceMaskBitmap() != null) maskTexture = TextureLoader.loadTexture(model.getFaceMaskBitmap());
    }

    public void createFramebuffer() {
        GLES20.glGenTextures(1, renderTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTexture[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, size, size, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Linear filtering without mipmaps keeps this single-level texture complete. Unbinding at
        // the end sends later drawing back to the default framebuffer.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, renderTexture[0], 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * vertexPositions are the fitted vertices in viewport pixels (CustomFaceMesh
     * .computeVertexPositions), x y z per vertex. Returns false when the model has no UVs or
     * triangles, or the texture cannot be written.
     */
    public boolean generateTexture(Texture photo, float[] vertexPositions) {
        MeshLoader.MeshData mesh = model.getMesh();
        if (mesh == null || mesh.texCoords == null || mesh.faceIndices == null || vertexPositions == null) {
            Log.e(TAG, "[c] ERROR: generateTexture - no face mesh");
            return false;
        }
        // The number of UV pairs gives the vertex count. The loop also stops when vertexPositions
        // runs short, which leaves the remaining photo coordinates at (0, 0).
        int vertexCount = mesh.texCoords.length / 2;
        float[] photoCoords = new float[vertexCount * 2];
        for (int i = 0; i < vertexCount && i * 3 + 1 < vertexPositions.length; i++) {
            // Pixels are divided by the viewport size, which equals the photo size, and y is
            // inverted; a vertex at (256, 128) on 512 x 512 samples the photo at (0.5, 0.75).
            photoCoords[i * 2 + 0] = vertexPositions[i * 3 + 0] / FaceConstants.viewportSize[0];
            photoCoords[i * 2 + 1] = 1.0f - vertexPositions[i * 3 + 1] / FaceConstants.viewportSize[1];
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glViewport(0, 0, size, size);
        // Clearing to transparent black leaves any texel that no triangle covers at alpha 0 in the
        // PNG.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        bindTexture(0, photo, "uPhoto");
        bindTexture(1, baseTexture, "uBase");
        bindTexture(2, maskTexture, "uMask");
        int uv = GLES20.glGetAttribLocation(program, "aUv");
        int ph = GLES20.glGetAttribLocation(program, "aPhoto");
        GLES20.glEnableVertexAttribArray(uv);
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 0, floats(mesh.texCoords));
        GLES20.glEnableVertexAttribArray(ph);
        GLES20.glVertexAttribPointer(ph, 2, GLES20.GL_FLOAT, false, 0, floats(photoCoords));
        // Indices are read as unsigned shorts, so the mesh can address at most 65536 vertices.
        ShortBuffer indices = ByteBuffer.allocateDirect(mesh.faceIndices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indices.put(mesh.faceIndices).position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.faceIndices.length, GLES20.GL_UNSIGNED_SHORT, indices);

        ByteBuffer pixels = ByteBuffer.allocateDirect(size * size * 4).order(ByteOrder.nativeOrder());
        // The read comes before the framebuffer is unbound, so the pixels come from the render
        // texture.
        GLES20.glReadPixels(0, 0, size, size, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        pixels.position(0);
        bitmap.copyPixelsFromBuffer(pixels);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(options.getCustomTexture());
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "[c] ERROR: generateTexture - " + e);
            return false;
        } finally {
            // The bitmap is recycled whether or not compress succeeded; a failed close is ignored.
            bitmap.recycle();
            if (out != null) try { out.close(); } catch (IOException e) { }
        }
    }

    private void bindTexture(int unit, Texture texture, String name) {
        // The same unit number selects the texture and is written to the sampler uniform, so
        // uPhoto, uBase and uMask read units 0, 1 and 2.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture != null ? texture.getId() : 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), unit);
    }

    private static FloatBuffer floats(float[] data) {
        // GLES20 takes client vertex data only from direct buffers. Rewinding makes GL read from
        // the first float.
        FloatBuffer fb = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(data).position(0);
        return fb;
    }
}
