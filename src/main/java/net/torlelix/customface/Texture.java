/*
 * Holds the target, GL name and pixel size of a texture; deleteTexture frees the GL name and needs
 * the GL context current on the calling thread.
 */
package net.torlelix.customface;

import android.opengl.GLES20;

public class Texture {
    
    private int target;   
    private int id;

    private int width; 
    private int height;

    public Texture( int target, int id) {    
        this.target = target;         
        this.id = id; 
    }
 
    public final void deleteTexture() {
        // glDeleteTextures reads names from an array, so the single id is wrapped in a one-element
        // array.
        int[] tex = {this.id};
        GLES20.glDeleteTextures( 1, tex, 0);
    }
    
    public final int getTarget() {
        return this.target;
    }
    
    public final int getId() {
        return this.id;
    }

   
    public void setWidth(int width) {
        this.width = width;
    }
  
    public void setHeight(int height) {
        this.height = height;
    }
   
}
