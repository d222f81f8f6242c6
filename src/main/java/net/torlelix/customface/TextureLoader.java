/*
 * Uploads a Bitmap into a newly generated 2D texture with linear filtering, then wraps the GL name
 * and the bitmap's size in a Texture; a current GL context is required.
 */
package net.torlelix.customface;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class TextureLoader {

    
    public static Texture loadTexture( Bitmap bmp) {

        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        
        int target = GLES20.GL_TEXTURE_2D;
        
        // Binding first makes the upload and the parameter calls below apply to this new texture
        // rather than to whatever was bound before.
        GLES20.glBindTexture(target, tex[0]);

        // texImage2D() 會根據所指定的 bitmap 自動計算寬與高
        GLUtils.texImage2D(target, 0, bmp, 0);
        
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        Texture texture = new Texture( target, tex[0]);

        texture.setWidth( bmp.getWidth());
        texture.setHeight( bmp.getHeight());    
        
        return texture;
    }

}
