/*
 * Builds a GLES 2.0 program from vertex and fragment shader source: each source is compiled and
 * attached, then the program is linked and its handle returned.
 */
package net.torlelix.customface;

import android.opengl.GLES20;

public class ShaderProgram {

    public static int createProgram(String vertexShader, String fragmentShader) {

        int programHandle = GLES20.glCreateProgram();
        GLES20.glAttachShader(programHandle, compileShader(vertexShader, GLES20.GL_VERTEX_SHADER));
        GLES20.glAttachShader(programHandle, compileShader(fragmentShader, GLES20.GL_FRAGMENT_SHADER));

        GLES20.glLinkProgram(programHandle);

        return programHandle;
    }

    private static int compileShader(String source, int type) {

        int handle = GLES20.glCreateShader(type);
        GLES20.glShaderSource(handle, source);
        GLES20.glCompileShader(handle);

        final int[] status = new int[1];
        GLES20.glGetShaderiv(handle, GLES20.GL_COMPILE_STATUS, status, 0);
        // A zero compile status throws an AssertionError, which also ends createProgram before the
        // failed shader is attached.
        if (status[0] == 0) {
            throw new AssertionError("Shader compilation failed");
        }

        return handle;
    }
}
