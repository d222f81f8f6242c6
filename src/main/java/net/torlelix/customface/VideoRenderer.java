/*
 * Runs on a GLSurfaceView and draws two sets of 21 points: the detector's feature positions in
 * white and the face builder's texture coordinates in red. setDependencies must come before the
 * surface is created. onSurfaceCreated loads the cropped face bitmap as a texture and sets state
 * 1. The next frame then generates the custom face and builds both meshes, and it draws them from
 * then on. The state field is shared between these callbacks, and release frees the texture.
 */
package net.torlelix.customface;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import net.torlelix.fitting.data.ClothFileUtil.Gender;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoRenderer implements GLSurfaceView.Renderer{
	
	private final String tag = "VideoRender";
	
    private float[] vertices;
    private ColorPointDrawer baseMesh;
    private ColorPointDrawer targetMesh;
      
    private FeaturePositions detector;

    private Texture faceTexture;

    private CustomFaceModel config;

    private CustomFaceMesh faceBuilder;

    private int width;

    private int height;

    /**
     * Drawing stage: 0 before the surface is created, 1 while the face still has to be generated,
     * and 2 once the meshes are built and drawn each frame.
     */
    private int state = 0;

    private FaceTextureRenderer textureRenderer;
   
    private Context context;
    
    public VideoRenderer(Context context) {
        this.context = context;
    }

    /**
     * Must be called before the surface is created, because onSurfaceCreated and the first frames
     * use the detector, the face builder and the texture renderer.
     */
    public void setDependencies(
            CustomFaceModel config,
            FeaturePositions detector,
            CustomFaceMesh faceBuilder,
            FaceTextureRenderer textureRenderer) {
        this.config = config;
        this.detector = detector;
        this.faceBuilder = faceBuilder;
        this.textureRenderer = textureRenderer;
    }

    public void buildMeshes() {
                        
        // Holds 21 points of x, y, z; the same array is filled for the base mesh, then refilled
        // for the target mesh.
        vertices = new float[21 * 3];
        
        float imageWidth =(float) FaceConstants.imageSize[0];
        float imageHeight =(float) FaceConstants.imageSize[1];

        //**** Base mesh creation ***
        this.baseMesh = new ColorPointDrawer(21);
       
        // Positions come as interleaved x, y pixel pairs, so index i*2 is x and i*2+1 is y, and at
        // least 42 values are read.
        float[] base = this.detector.getFeaturePositions();
        // Map image pixel coordinates to normalized device coordinates (-1..1)
        for(int i=0;i<21;i++){
            // For example, with an image width of 200, x = 50 gives (50/200 - 0.5) * 2 = -0.5.
            vertices[i*3 + 0] = (base[i*2 + 0]/imageWidth  - 0.5f)*2.0f;
            vertices[i*3 + 1] = (base[i*2 + 1]/imageHeight - 0.5f)*2.0f;
            vertices[i*3 + 2] = 0;  // zero depth
        }
        this.baseMesh.setVertices(vertices);
        this.baseMesh.setColors(1.0f, 1.0f, 1.0f);  // white
        
        //**** Target mesh creation ***

        this.targetMesh = new ColorPointDrawer(21);
        
        // Target points use the same pair layout and are scaled by the same image size as the
        // feature positions.
        float[] target = this.faceBuilder.computeTexCoords(FaceConstants.meshType);
        
        for(int i=0;i<21;i++){
            vertices[i*3 + 0] = (target[i*2 + 0]/imageWidth  - 0.5f)*2.0f;
            vertices[i*3 + 1] = (target[i*2 + 1]/imageHeight - 0.5f)*2.0f;
            vertices[i*3 + 2] = 0;  // zero depth
        }
        this.targetMesh.setVertices(vertices);
        this.targetMesh.setColors(1.0f, 0.0f, 0.0f);  // red
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        // State 1 rebuilds on the GL thread until it succeeds, then moves to 2 so later frames only
        // draw. In state 0 the frame is only cleared.
        if (this.state == 1){
            if (generateCustomFace(Gender.FEMALE, 1)) {
                buildMeshes();
                this.state = 2;
            }
        }

        // Uses the size stored by onSurfaceChanged, which GLSurfaceView calls before drawing
        // frames for a surface.
        GLES20.glViewport(0, 0, this.width, this.height);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // 清除畫面及 Depth Test
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
       
        if (this.state == 2) {
            

            // Disable depth and cull for drawing the mesh (2D)
            // 開啟混和色彩狀態
            // GL_SRC_ALPHA: 取 source color 作混和色彩
            // GL_ONE_MINUS_SRC_ALPHA: 取目標色彩 (1 - source_alpha)

            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // With depth testing off, draw order decides overlap, so red target points are drawn
            // over white base points.
            baseMesh.draw();
            targetMesh.draw();
                       
            // 開啟 Depth Test
            // 還原為 cull back face
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
           GLES20.glEnable(GLES20.GL_CULL_FACE); // 背面剔除 cull faces  
           GLES20.glCullFace(GLES20.GL_BACK); 
           

        }    
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	Log.i(tag, "[c] onSurfaceChanged()+ width:"+width+", height:"+height);
       
        // Kept for glViewport in onDrawFrame, which runs on the same GL thread.
        this.width = width;
        this.height = height;
        
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // Loading happens here because GL objects belong to the context made for this surface;
        // setting state 1 lets the next frame generate the face.
        initTexture();
        this.state = 1;
    }

    public void initTexture() {
        // The texture is created first, so faceTexture exists before generateCustomFace passes it
        // to the texture renderer.
        this.faceTexture = TextureLoader.loadTexture(this.detector.getCropBitmap());
        this.textureRenderer.initialize();
        this.textureRenderer.createFramebuffer();

    }

    public boolean generateCustomFace(Gender gender, int groupIndex) {

    	// A false result skips texture generation, and onDrawFrame keeps state 1 and calls this
    	// again on the next frame.
    	boolean result = this.faceBuilder.createCustomMesh(gender, groupIndex);
        
        if (!result) {
        	Log.e(tag, "[c] ERROR: generateCustomFace - createCustomMesh() return false");
        	
            return false;
        }

        // Renders the loaded face texture using the builder's vertex positions for the configured
        // mesh type; initTexture must have run, or faceTexture is still null.
        this.textureRenderer.generateTexture(this.faceTexture, this.faceBuilder.computeVertexPositions(FaceConstants.meshType));
        
        return true;
    }

    /**
     * The null check makes repeated calls harmless; since it calls glDeleteTextures, it needs the
     * GL context current on the calling thread.
     */
    public void release() {
        this.vertices = null;

        if( this.faceTexture != null ) {
            this.faceTexture.deleteTexture();
            this.faceTexture = null;
        }
    }
        
}
