/*
 * Draws a fixed number of points as 8-pixel squares in one colour, using positions already in clip
 * space, so no matrix is applied. The constructor compiles the program, setVertices fills a direct
 * buffer that draw hands to GL, and setColors changes the colour used by the next draw. All of
 * these calls need the GL thread with a current context.
 */
package net.torlelix.customface;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a set of points (landmark dots) in one colour, in normalised device coordinates. Needs
 * the GL thread.
 */
public class ColorPointDrawer {

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  gl_PointSize = 8.0;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform vec4 uColor;\n" +
            "void main() {\n" +
            "  gl_FragColor = uColor;\n" +
            "}\n";

    private final int count;
    private final FloatBuffer vertices;
    private final float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
    private final int program;

    public ColorPointDrawer(int count) {
        this.count = count;
        // Each point takes three floats of four bytes, in native order as GL reads client arrays,
        // so 21 points take 252 bytes.
        this.vertices = ByteBuffer.allocateDirect(count * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.program = ShaderProgram.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * xyz per point; the values are copied.
     */
    public void setVertices(float[] xyz) {
        vertices.clear();
        // xyz must hold at least count * 3 values, or put throws. Rewinding to 0 lets draw read
        // from the first point.
        vertices.put(xyz, 0, count * 3).position(0);
    }

    /**
     * Alpha is never changed and stays 1.
     */
    public void setColors(float r, float g, float b) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
    }

    public void draw() {
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uColor"), 1, color, 0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, count);
        GLES20.glDisableVertexAttribArray(position);
    }
}
