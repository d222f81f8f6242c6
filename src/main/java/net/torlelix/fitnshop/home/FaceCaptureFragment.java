/*
 * Shows a live camera preview for taking a face picture and turns each capture into a saved JPEG,
 * whose outcome goes to a CaptureListener. onCreate picks the preview view by API level: a
 * TextureView subclass from Lollipop on, a SurfaceView before it. onCreateView then places that
 * view in the preview layout. onResume starts the camera at once if the surface is already usable;
 * otherwise it registers a surface listener that starts the camera when the surface appears,
 * provided the fragment is still in the foreground. onPause stops the camera and onDestroy
 * finalizes it. Captured bytes come back through cameraCallback into saveFaceImageFile, which
 * writes, rotates, mirrors and reports the file.
 */
package net.torlelix.fitnshop.home;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fitnshop.fixou.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.torlelix.fitnshop.AvatarFaceCameraActivity;
import net.torlelix.fitnshop.camera.AspectRatioTextureView;
import net.torlelix.fitnshop.camera.CameraUtil;
import net.torlelix.fittingmodenative.BmpWriter;
import net.torlelix.fittingmodenative.FittingModeUtils;

public class FaceCaptureFragment extends BaseFragment implements View.OnClickListener{
	private final String tag = FaceCaptureFragment.class.getSimpleName();
	private CaptureListener listener;
	private View cameraView;
	private CameraUtil cameraController;
	private RelativeLayout previewLayout;
	/**
	 * Set in onResume and cleared in onPause; both surface callbacks check it, so a surface that
	 * becomes ready after the fragment has paused does not start the camera.
	 */
	private boolean foreground = false;
	// The camera controller takes 0 for the front camera and 1 for the back camera
	private boolean frontCamera = true;

	/**
	 * Receives the screen's outcome: a gallery request, a saved file path, or a failure cause. The
	 * close button sends cause 0, and saveFaceImageFile sends 1 to 4, with the byte shortfall as
	 * extra for cause 4.
	 */
	public static interface CaptureListener {
		public abstract void onGalleryRequested();
		public abstract void onCaptureFailed(final int cause, Object extra);
		public abstract void onCaptureSaved(final String path);
	}
	
	public FaceCaptureFragment(CaptureListener listener) {
		this.listener = listener;
	}
	
	/**
	 * With this constructor the listener is null; every call to it is null-checked, so button
	 * presses and captures then report nothing.
	 */
	public FaceCaptureFragment() {
		this(null);
	}
	
	/**
	 * Only the picture callback does work; decode results are ignored. The direction the camera
	 * passes in decides mirroring in saveFaceImageFile.
	 */
	private CameraUtil.MirrorCameraListener cameraCallback = new CameraUtil.MirrorCameraListener() {
		
		@Override
		public void onDecodeResult(int result, String message) {
		}

		@Override
		public void onPictureCaptured(byte[] data, int directionOfCamera) {
			saveFaceImageFile(data, directionOfCamera);			
		}
	};
	
	/**
	 * Used only below Lollipop, where the preview is a SurfaceView; onResume adds it when the
	 * holder's surface is not yet valid.
	 */
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder arg0) {
			Log.d(tag, "surfaceCreated()+, mIsForeground: " + foreground);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				if(foreground && cameraController != null) {
					cameraController.SetPreviewView((SurfaceView)cameraView);
					int cameraId = frontCamera ? 0 : 1;
					cameraController.StartCamera(cameraId, cameraView.getWidth(), cameraView.getHeight());
				}
			}
		}
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.d(tag, "surfaceChanged()+");
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(tag, "surfaceDestroyed()+");
			Log.d(tag, "holder.removeCallback");
			// Because it removes itself, onResume must add it again the next time the surface is
			// not valid, or a later surfaceCreated would not start the camera.
			holder.removeCallback(this);
		}
	};
	
	/**
	 * Used only on Lollipop and later, where the preview is an AspectRatioTextureView; onResume
	 * sets it when the texture is not yet available.
	 */
	private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			Log.d(tag, "onSurfaceTextureAvailable()+, mIsForeground: " + foreground);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if(foreground && cameraController != null) {
					cameraController.SetPreviewView((AspectRatioTextureView)cameraView);
					int cameraId = frontCamera ? 0 : 1;
					// Here the size comes from the callback arguments, not from the view's
					// getWidth and getHeight as in onResume.
					cameraController.StartCamera(cameraId, width, height);
				}
			}
		}
		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			Log.d(tag, "onSurfaceTextureSizeChanged()+");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				if(null != cameraController){
					cameraController.focusOnPoint(width, height);
				}
			}
		}
		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			Log.d(tag, "onSurfaceTextureDestroyed()+");			
			if(cameraView != null) {
				Log.d(tag, "remove SurfaceTextureListener");
				((AspectRatioTextureView)cameraView).setSurfaceTextureListener(null);
			}
			// Returning true tells TextureView to release the SurfaceTexture itself once this call
			// returns.
			return true;
		}
		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(tag, "onCreate()+");
		// Keeps the display from turning off while this activity's window is visible.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Every later cast and listener choice in this class repeats this same API-level test, so
		// the view type built here must match it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cameraView = new AspectRatioTextureView(getActivity());	
		} else {
			cameraView = new SurfaceView(getActivity());
		}
		cameraView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// One controller serves the fragment's whole lifetime; it is stopped on each pause and
		// finalized only in onDestroy.
		cameraController = new CameraUtil(context, cameraCallback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(tag, "onCreateView()+");
		View root = null;
		if(inflater != null) {
			root = inflater.inflate(R.layout.fragment_face_capture, container, false);
			((Button)root.findViewById(R.id.face_capture_switch_camera_btn)).setOnClickListener(this);
			((Button)root.findViewById(R.id.face_capture_close_btn)).setOnClickListener(this);
			((Button)root.findViewById(R.id.face_capture_shoot_btn)).setOnClickListener(this);
			((Button)root.findViewById(R.id.face_capture_gallery_btn)).setOnClickListener(this);
			
			// cameraView is created once in onCreate and reused whenever the view hierarchy is
			// rebuilt.
			previewLayout = (RelativeLayout)root.findViewById(R.id.layout_face_capture_preview);
			if(null != cameraView){
				previewLayout.addView(cameraView);
			}
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(tag, "onResume()+");
		foreground = true;
		if(cameraView != null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				boolean isAvailable = ((AspectRatioTextureView)cameraView).isAvailable();
				Log.d(tag, "textureView.isAvailable: " + isAvailable);
				// When the texture is already available, no texture-available callback will
				// follow, so the camera is started here with the view's current size.
				if(isAvailable){
					if(cameraController != null) {
						int cameraId = frontCamera ? 0 : 1;
						cameraController.StartCamera(cameraId, cameraView.getWidth(), cameraView.getHeight());
					}
				}
				else {
					Log.d(tag, "setSurfaceTextureListener");
					((AspectRatioTextureView)cameraView).setSurfaceTextureListener(textureListener);
				}
			}
			else {
				SurfaceHolder holder = ((SurfaceView)cameraView).getHolder();
				Surface surface= holder.getSurface();
				// A null surface counts as not valid, so the callback path is used.
				boolean isValid = surface != null ? surface.isValid() : false;
				Log.d(tag, "surface.isValid: " + isValid);
				if(isValid) {
					if(cameraController != null) {
						int cameraId = frontCamera ? 0 : 1;
						cameraController.StartCamera(cameraId, cameraView.getWidth(), cameraView.getHeight());
					}
				}
				else {
					Log.d(tag, "cameraSurfaceHolder.addCallback");
					holder.addCallback(surfaceCallback);
				}
			}
		}
	}

	@Override
	public void onPause() {
		Log.i(tag, "onPause()+");
		// Cleared before the camera stops, so a surface callback that arrives afterwards does not
		// start the camera again.
		foreground = false;
		if(cameraController != null) {
			cameraController.StopCamera();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		Log.i(tag, "onDestroyView()+");
		// Detaching cameraView lets the next inflated layout add it again; Android refuses to add
		// a view that still has a parent.
		if(previewLayout != null){
			previewLayout.removeAllViews();
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.i(tag, "onDestroy()+");
		// Dropping the listener first means a capture that completes during teardown reports to no
		// one.
		listener = null;
		if(cameraController != null) {
			cameraController.Finalize();
			cameraController = null;
		}
		if(previewLayout != null) {
			previewLayout.removeAllViews();
		}
		if(cameraView != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				((AspectRatioTextureView)cameraView).setSurfaceTextureListener(null);
			}
			else {
				((SurfaceView)cameraView).getHolder().removeCallback(surfaceCallback);
			}
			cameraView = null;
		}
		super.onDestroy();
	}

	@Override
	public String getFragmentTag() {
		return tag;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onEnter() {
	}

	@Override
	public void onExit() {
	}

	@Override
	public void onClick(View v) {
		if(v != null) {
			switch(v.getId()) {
			case R.id.face_capture_close_btn:
				Log.i(tag, "onClick(), close current view");
				if(listener != null) {
					listener.onCaptureFailed(0, null);
				}
				break;
			case R.id.face_capture_shoot_btn:
				Log.i(tag, "onClick(), take a picture");
				if(cameraController != null) {
					cameraController.takePicture();
				}
				break;
			case R.id.face_capture_gallery_btn:
				Log.i(tag, "onClick(), go to gallery");
				if(listener != null) {
					listener.onGalleryRequested();
				}
				break;
			case R.id.face_capture_switch_camera_btn:
				Log.i(tag, "onClick(), switch camera front or back");
				// Asks for the other camera at the current view size; frontCamera flips only when
				// SwitchCamera returns true, so a failed switch leaves the stored choice
				// unchanged.
				int switchTo = frontCamera ? 1 : 0;
				boolean switchResult = cameraController.SwitchCamera(switchTo, cameraView.getWidth(), cameraView.getHeight());
				if(switchResult) {
					frontCamera = frontCamera ? false : true;
				}
				break;
			}
		}
	}

	/**
	 * Error codes: -1 success, 1 no data or no directory path, 2 the JPEG was not written, 3 the
	 * rotated or mirrored bitmap could not be saved, 4 not enough free space, with excessBytes
	 * holding the shortfall. Example: a 3,000,000-byte JPEG with 2,000,000 bytes free gives code 4
	 * and excessBytes 1,000,000.
	 */
	private void saveFaceImageFile(byte[] data, int directionOfCamera){
		Log.i(tag, "SaveFaceImageFile()+, directionOfCamera: " + directionOfCamera);
		
		int errorCode = -1;
		Long excessBytes = null;
		
		File imageFile = null;		
		// The name is the capture time to the second. Two captures in the same second therefore
		// share a name, and FileOutputStream replaces the earlier file.
		SimpleDateFormat sdf = new SimpleDateFormat("MM_dd_yyyy HH:mm:ss");
		String fileName = sdf.format(new Date(System.currentTimeMillis())) + ".jpg";
		File fileDirectory = new File(AvatarFaceCameraActivity.SAVE_DIR);
		if(!fileDirectory.exists()) {
			fileDirectory.mkdirs();
		}
		String fileDirectoryPath = fileDirectory.getAbsolutePath();
		
		if(data == null || fileDirectoryPath == null ){
			errorCode = 1;
			Log.e(tag, "[ERROR] :: data is null");
		} else {

			long availableSize = FittingModeUtils.getAvailableBytes(fileDirectory.getAbsoluteFile());
			// Free space is checked against the raw JPEG length before anything is written.
			if ( data.length <= availableSize )	{		
				imageFile = saveImageFile(data, fileDirectoryPath, fileName);	
				if(imageFile != null && imageFile.exists()){
					String imageFilePath = imageFile.getAbsolutePath();
					int rotateDegree = 0;
					ExifInterface exif;
					try {
						exif = new ExifInterface(imageFilePath);
						// A missing orientation tag reads as ORIENTATION_NORMAL, which maps to 0
						// degrees.
						int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						Log.e(tag, "SaveFaceImageFile(), exifOrientation: " + exifOrientation 
								+ " (0: ORIENTATION_UNDEFINED, 3: ORIENTATION_ROTATE_180, 6: ORIENTATION_ROTATE_90, 8: ORIENTATION_ROTATE_270");
						switch(exifOrientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotateDegree = 90; break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotateDegree = 180; break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotateDegree = 270; break;
						case ExifInterface.ORIENTATION_NORMAL:
						case ExifInterface.ORIENTATION_UNDEFINED:
						default: 
							rotateDegree = 0; break;
						}
					} catch (IOException e) {
						// If EXIF reading fails, rotateDegree stays 0, so only front-camera
						// pictures are decoded and rewritten.
						Log.e(tag, "[ERROR] :: ExifInterface IOException");
						e.printStackTrace();
					}
					
					Log.i(tag, "SaveFaceImageFile(), rotateDegree: " + rotateDegree);
					// Pictures from the front camera (0) are always mirrored, others only when rotated
					if(rotateDegree != 0 || directionOfCamera == 0){
						
						errorCode = -1;
						Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath);
						bitmap = FittingModeUtils.rotateBitmap(bitmap, rotateDegree);
						if(bitmap != null && directionOfCamera == 0) {
							Matrix matrix = new Matrix();
							matrix.preScale(-1.0f, 1.0f);
							// preScale(-1, 1) flips the already rotated bitmap left to right
							// across its full width and height.
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						}
						
						BmpWriter bmpWriter = new BmpWriter();
						
						// Free space is read again because the JPEG now occupies part of it. The
						// decoded bitmap is checked against the size BmpWriter computes for it,
						// not against the JPEG length.
						availableSize = FittingModeUtils.getAvailableBytes(fileDirectory.getAbsoluteFile());
						long bitmapSize = bmpWriter.calculateFileSize(bitmap);
						if(bitmapSize <= availableSize)
						{
							File saveResult = FittingModeUtils.saveBitmap(bitmap, fileDirectoryPath, fileName);
							
							// saveBitmap gets the same directory and file name as the original
							// JPEG. If it returns nothing or its file is missing, the capture is
							// reported as failed even though imageFile is set.
							if(null == saveResult || (null != saveResult && !saveResult.exists())){
								errorCode = 3;
								Log.e(tag, "[ERROR] :: failed to save rotated bitmap file.");
							}
							
						}
						else
						{
							errorCode = 4;
							excessBytes = bitmapSize - availableSize;
						}
					}
					else {
						Log.d(tag, "rotateDegree is 0");
						errorCode = -1;
					}
				} else {
					errorCode = 2;
					Log.e(tag, "[ERROR] :: faceImageFile is not exist.");
				}

			}
			else
			{
				errorCode = 4;
				excessBytes = data.length - availableSize;
			}
		
		}
		
		if(listener != null) {
			// Success needs both code -1 and a written file. It reports the path from
			// saveImageFile, which is built from the same directory and name that saveBitmap was
			// given.
			if(errorCode == -1 && imageFile != null) {
				listener.onCaptureSaved(imageFile.getAbsolutePath());
			}
			else {
				listener.onCaptureFailed(errorCode, excessBytes);
			}
		}
	}
	
	/**
	 * Writes the bytes unchanged, creating the directory if needed. On a write error the partial
	 * file is deleted and null is returned. A failure only when closing is logged, and the file is
	 * still returned.
	 */
	private File saveImageFile(byte[] data, String fileDirectoryPath, String fileName) {
		Log.d(tag, "SaveImageFile()+, fileDirectoryPath: " + fileDirectoryPath + ", fileName: " + fileName);
		if(data != null) {
			File mediaStorageDir = new File(fileDirectoryPath);
			if(!mediaStorageDir.exists()) {
				mediaStorageDir.mkdirs();
			}
			
			File imageFile = new File(mediaStorageDir.getAbsolutePath(), fileName);
			
			
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(imageFile);
				outStream.write(data);
			} catch (IOException e) {
				Log.e(tag, "[ERROR] :: failed to write image file");
				e.printStackTrace();
				if(imageFile != null) {
					if(imageFile.exists()) {
						imageFile.delete();
					}
					imageFile = null;
				}
			}
			finally{
				try {
					if(outStream != null) {
						outStream.close();	
					}
				} catch (IOException e) {
					Log.e(tag, "[ERROR] :: failed to close FileOutputStream for image file.");
					e.printStackTrace();
				}
			}
			return imageFile;
		}
		else {
			Log.e(tag, "[ERROR] :: data is null");
			return null;
		}
	}
}
