/*
 * Lets the user check the face region on a photo that an avatar will use, in one of two modes
 * picked by FittingModeUtils.settings.useConfirmFlow. In confirm flow the image path and points
 * arrive in the intent and go straight to DetectingFaceView once it is laid out. Otherwise a
 * background thread decodes and rotates the image, writes it as a BMP in a FACE_TEMP folder on
 * external storage, runs detection through NetworkUtil and posts the outcome to the main-thread
 * handler. The handler either fills the view or ends the activity, and every exit goes through
 * finishWithResult, which packs the path, points or missing byte count into the result intent.
 */
package net.torlelix.fittingmodenative;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

import java.io.File;

import net.torlelix.res.ResourceIds;
import net.torlelix.cache.NetworkUtil;
import net.torlelix.fittingmodenative.dialog.WaitDialog;

/**
 * Avatar face configuration class for fitting mode.
 */
public class AvatarFaceSettingActivity extends Activity {
	private final String logTag = AvatarFaceSettingActivity.class.getSimpleName();
	
	/**
	 * Filled in either from the intent or from the worker's result; released and nulled in
	 * onDestroy, so the handler and click listener check it for null first.
	 */
	private DetectingFaceView detectingFaceView;
	/**
	 * Non-null only while a detection run is in flight; the worker clears it itself when done, and
	 * it keeps a second run from starting.
	 */
	private Thread faceDetectThread;
	private WaitDialog progressDialog;
	
	/**
	 * Read from the intent only outside confirm flow; it picks the negative button's label and is
	 * echoed back in the result intent.
	 */
	private boolean isFromGallery;
	
	/**
	 * The first code carries a FaceDetectResult in obj; the second carries a result code in arg1
	 * and, for code 5, a Long byte count in obj.
	 */
	private final int MSG_SET_UP_DETECTING_VIEW = 100;
	private final int MSG_FINISH_WITH_ERROR = 101;
	/**
	 * Runs on the thread that created the activity, so the worker thread never touches the view or
	 * the dialog directly.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case MSG_SET_UP_DETECTING_VIEW:
					Log.d(logTag, "mHandler - MSG_SET_UP_DETECTING_VIEW");
					dismissProgressDialog();
					
					String filePath = null;
					int[] points = null;
					
					// A null obj leaves path and points null, and the view is still initialized
					// with them.
					if (msg.obj != null) {
						FaceDetectResult faceDetectResult = (AvatarFaceSettingActivity.FaceDetectResult) msg.obj;
						filePath = faceDetectResult.filePath;
						points = faceDetectResult.facePoints;
					}
					
					if (detectingFaceView != null) {
						detectingFaceView.initialize(filePath, points);
					} else {
						Log.e(logTag, "mDetectingFaceView is null");
					}
					break;
					
				case MSG_FINISH_WITH_ERROR:
					Log.d(logTag, "mHandler - MSG_FINISH_ACTIVITY_WITH_ERROR");
					
					dismissProgressDialog();
					finishWithResult(msg.arg1, msg.obj);
					break;
				}
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(logTag, "onCreate()+");
		setContentView(ResourceIds.LayoutRes.avatar_face_setting_activity);
		detectingFaceView = (DetectingFaceView) findViewById(ResourceIds.IdRes.detacting_face_view);
		
		Resources resources = getResources();
		
		// In confirm flow the points are already known, so no detection runs; a missing path or
		// point array ends the activity with code 2, and a missing intent gives code 1.
		if (FittingModeUtils.settings.useConfirmFlow) {
			Button defaultButton = (Button) findViewById(ResourceIds.IdRes.button_negative);
			defaultButton.setText(resources.getString(ResourceIds.StringRes.cancel));
			defaultButton.setOnClickListener(buttonClickListener);
			
			Button confirmButton = (Button) findViewById(ResourceIds.IdRes.button_positive);
			confirmButton.setText(resources.getString(ResourceIds.StringRes.confirm));
			confirmButton.setOnClickListener(buttonClickListener);
			
			Intent intent = getIntent();
			if (intent != null) {
				final String filePath = intent.getStringExtra("detecting_face_file_path");
				final int[] facePoints = intent.getIntArrayExtra("detecting_face_points");
				// Initialization waits for the view's first global layout, and the listener
				// removes itself so it runs only once even if layout repeats.
				detectingFaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@Override
					public void onGlobalLayout() {
						if (filePath != null && facePoints != null) {
							detectingFaceView.initialize(filePath, facePoints);
						} else {
							Log.e(logTag, "[ERROR] :: wrong info for detecting face view");
							finishWithResult(2, null);
						}
						
						detectingFaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
			} else {
				Log.e(logTag, "[ERROR] :: wrong info for detecting face view");
				finishWithResult(1, null);
			}
		} else {
			// Outside confirm flow the negative button's text is set further down, after
			// isFromGallery is known from the intent.
			Button defaultButton = (Button) findViewById(ResourceIds.IdRes.button_negative);
			defaultButton.setOnClickListener(buttonClickListener);
			
			Button confirmButton = (Button) findViewById(ResourceIds.IdRes.button_positive);
			confirmButton.setText(getResources().getString(ResourceIds.StringRes.apply));
			confirmButton.setOnClickListener(buttonClickListener);
			
			Intent intent = getIntent();
			if (intent != null) {
				final String filePath = intent.getStringExtra("detecting_face_file_path");
				final int imageOrientation = intent.getIntExtra("detecting_face_file_orientation", 0);
				final int gender = intent.getIntExtra("detecting_face_gender", 1);
				final int age = intent.getIntExtra("detecting_face_age", 2);
				isFromGallery = intent.getBooleanExtra("bool_face_image_from_gallery", false);
				
				// Starts the worker at once; when extras are missing, orientation defaults to 0,
				// gender to 1 and age to 2.
				detectFacePositionsFromFile(filePath, imageOrientation, gender, age);
			} else {
				Log.e(logTag, "[ERROR] :: intent is null");
				finishWithResult(1, null);
			}
			
			if (isFromGallery) {
				defaultButton.setText(getResources().getString(ResourceIds.StringRes.face_config_select_again));
			} else {
				defaultButton.setText(getResources().getString(ResourceIds.StringRes.face_config_take_photo_again));
			}
		}
	}
	
	
	/**
	 * Show progress dialog.
	 */
	private void showProgressDialog() {
		// dismissProgressDialog drops the instance, so each show after a dismiss builds a new
		// WaitDialog.
		if (progressDialog == null) {
			progressDialog = new WaitDialog(AvatarFaceSettingActivity.this, 0);
		}
		
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	/**
	 * Dismiss progress dialog.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			progressDialog = null;
		}
	}
	
	/**
	 * Detect face positions from file.
	 * @param filePath			file path to detect face positions.
	 * @param imageOrientation	target image file's orientation.
	 * @param gender			face's gender.
	 * @param age				face's age.
	 */
	private void detectFacePositionsFromFile(final String filePath, final int imageOrientation, final int gender, final int age) {
		Log.i(logTag, "DetectFacePositionsFromFile()+, filePath: " + filePath + ", imageOrientation: " + imageOrientation + ", gender: " + gender + ", age: " + age);
		
		// Only one run at a time; a second call while faceDetectThread is set just logs and
		// returns.
		if (faceDetectThread != null) {
			Log.e(logTag, "mFaceDetectThread is running");
		} else {
			faceDetectThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Codes set by this worker: 2 no path, 3 BMP write failed, 4 no face found, 5
					// not enough disk space, 6 out of memory, RESULT_OK otherwise.
					int resultType = RESULT_OK;
					File faceFile = null;
					int[] facePoints = null;
					// Set only in the disk-space branch and sent as msg.obj, so the caller can
					// learn how many bytes are missing.
					Long needSpaceSize = null;
					
					//1. prepare image bitmap
					Bitmap faceBitmap = null;
					
					if (filePath != null) {
						try {
							// A nonzero orientation rotates the decoded bitmap before any size
							// check or detection.
							if (imageOrientation != 0) {
								faceBitmap = FittingModeUtils.rotateBitmap(BitmapFactory.decodeFile(filePath), imageOrientation); 
							} else {
								faceBitmap = BitmapFactory.decodeFile(filePath);
							}
							
							//2. save face image
							File faceTempDirectory = null;
							BmpWriter bmpWriter = null;
							
							// Both the resized copy and the full-size BMP are written in this
							// folder, which is created on first use.
							faceTempDirectory = new File(Environment.getExternalStorageDirectory(), "FACE_TEMP");
							if (!faceTempDirectory.exists()) {
								faceTempDirectory.mkdirs();
							}
							
							File tempImageFile = null;
							bmpWriter = new BmpWriter();
							long availableDiskSize = FittingModeUtils.getAvailableBytes(faceTempDirectory.getAbsoluteFile());
							// Space is checked against the full-size BMP before anything is
							// written; for example 12,000,000 bytes needed with 2,000,000 free
							// gives code 5 and needSpaceSize 10,000,000.
							int neededDiskSize = bmpWriter.calculateFileSize(faceBitmap);
							
							if (neededDiskSize <= availableDiskSize) {
								int width = 0;
								int height = 0;
								
								if (faceBitmap != null) {
									width = faceBitmap.getWidth();
									height = faceBitmap.getHeight();
								}
								
								// An integer divisor against a 1024 by 1024 limit; a scale of 1 or
								// less skips the coarse pass, and the region search below then
								// receives null points.
								int scale = NetworkUtil.calculateScaleRatio(width, height, 1024, 1024);
								
								int[] detectingFacePoints = null;
								
								if (scale > 1) {
									Bitmap resizedBitmap = null;
									File resizedImageFile = null;
									
									try {
										// Integer division, e.g. 3000x2000 with scale 2 gives a
										// 1500x1000 copy, used only for the first detection.
										resizedBitmap = Bitmap.createScaledBitmap(faceBitmap, width / scale, height / scale, true);
										resizedImageFile = new File(faceTempDirectory, "FACE_TEMP");
										
										if (resizedImageFile.exists()) {
											resizedImageFile.delete();
										}
										
										if (bmpWriter.saveBitmap(resizedBitmap, resizedImageFile.getAbsolutePath())) {
											detectingFacePoints = NetworkUtil.detectFacePositions(AvatarFaceSettingActivity.this, resizedImageFile, gender, age);
										} else {
											Log.e(logTag, "[ERROR] :: mFaceDetectThread - fail to save resized bitmap");
										}
									} catch (Exception e) {
										Log.e(logTag, "[ERROR] :: mFaceDetectThread - resize image exception");
										e.printStackTrace();
									} finally {
										// The resized bitmap and its file are cleaned up here
										// whether detection on them succeeded or not.
										if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
											resizedBitmap.recycle();
											resizedBitmap = null;
										}
										
										if (resizedImageFile != null && resizedImageFile.exists()) {
											resizedImageFile.delete();
										}
									}
								}
								
								// A leftover temp_bitmap.bmp from an earlier run is removed so
								// saveBitmap writes a fresh file.
								tempImageFile = new File(faceTempDirectory, "temp_bitmap.bmp");
								if (tempImageFile.exists()) {
									tempImageFile.delete();
								}
								
								boolean result = bmpWriter.saveBitmap(faceBitmap, tempImageFile.getAbsolutePath());
								if (result) {
									if (detectingFacePoints != null) {
										// points were detected on the resized image, scale them back to the original size
										for (int i = 0; i < 4; ++i) {
											// Only the first four values are scaled; with scale 2
											// a coordinate of 300 on the 1500-wide copy becomes
											// 600 on the full image.
											detectingFacePoints[i] *= scale;
										}
									}
									
									// Refines detection on the full-size BMP, seeded by the coarse
									// points when the coarse pass ran; a null return means no face
									// and gives code 4.
									facePoints = NetworkUtil.detectFacePositionsInRegion(AvatarFaceSettingActivity.this, tempImageFile, gender, age, detectingFacePoints);
									if (facePoints != null) {
										faceFile = tempImageFile;
										resultType = RESULT_OK;
									} else {
										if (facePoints == null) {
											Log.e(logTag, "[ERROR] :: face detect error.");
											
											resultType = 4;
										}
									}
								} else {
									Log.e(logTag, "[ERROR] :: fail to save bitmap file.");
									
									resultType = 3;
								}
								
								// the temporary image is only kept when detection succeeded
								if (resultType != RESULT_OK) {
									if (tempImageFile.exists()) {
										tempImageFile.delete();
									}
								}
							} else {
								Log.e(logTag, "[ERROR] :: There is No enough space for saving.");
								
								resultType = 5;
								// neededDiskSize is widened to long before the subtraction, and
								// the difference is boxed into the Long passed as message obj.
								needSpaceSize = neededDiskSize - availableDiskSize;
							}
						} catch (OutOfMemoryError e) {
							// Decoding or rotating a large photo can exhaust the heap; this is
							// reported as code 6 instead of ending the thread with the error.
							Log.e(logTag, "[ERRPR] :: OutOfMemoryError");
							e.printStackTrace();
							
							resultType = 6;
						} finally {
							// The decoded bitmap is recycled on every path; the saved BMP file,
							// not the bitmap, is what the view is later given.
							if (faceBitmap != null && !faceBitmap.isRecycled()) {
								faceBitmap.recycle();
								faceBitmap = null;
							}
						}
					} else {
						Log.e(logTag, "[ERROR] :: file path is null");
						resultType = 2;
					}
					
					// Read once, since onDestroy may clear the field while this thread finishes.
					final Handler handler = AvatarFaceSettingActivity.this.handler;
					// On success the kept temp BMP path and points go to the main thread; every
					// other code goes out as MSG_FINISH_WITH_ERROR.
					if (resultType == RESULT_OK) {
						String faceFilePath = faceFile.getAbsolutePath();
						
						if (faceFilePath != null && facePoints != null) {
							if (handler != null) {
								FaceDetectResult faceDetectResult = new FaceDetectResult();
								faceDetectResult.filePath = faceFilePath;
								faceDetectResult.facePoints = facePoints;
								
								handler.obtainMessage(MSG_SET_UP_DETECTING_VIEW, faceDetectResult).sendToTarget();
							}
						} else {
							Log.e(logTag, "[ERROR] :: faceFilePath or faceDetectingPoints is null");
							
							if (handler != null) {
								Message message = new Message();
								message.what = MSG_FINISH_WITH_ERROR;
								message.arg1 = resultType;
								message.obj = needSpaceSize;
								
								handler.sendMessage(message);
							}
						}
					} else {
						Log.e(logTag, "[ERROR] :: resultType: " + resultType);
						
						if (handler != null) {
							Message message = new Message();
							message.what = MSG_FINISH_WITH_ERROR;
							message.arg1 = resultType;
							message.obj = needSpaceSize;
							
							handler.sendMessage(message);
						}
					}
					
					// Cleared from the worker so a later call to detectFacePositionsFromFile can
					// start a new run.
					faceDetectThread = null;
				}
			});
			
			// The dialog is shown before the thread starts and is dismissed by whichever handler
			// message arrives.
			showProgressDialog();
			
			faceDetectThread.start();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(logTag, "onResume()+");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(logTag, "onPause()+");
	}
	
	@Override
	protected void onDestroy() {
		Log.i(logTag, "onDestroy()+");
		
		// Pending messages are removed before the field is nulled; the worker reads the field once
		// and sends nothing when it finds null, so no result reaches a destroyed activity.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		
		if (faceDetectThread != null) {
			faceDetectThread.interrupt();
			faceDetectThread = null;
		}
		
		dismissProgressDialog();
		
		// Released once and nulled so later callbacks see no view.
		if (detectingFaceView != null) {
			detectingFaceView.release();
			detectingFaceView = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Finish avatar face setting activity with given resultCode.
	 * @param resultCode	result code.
	 */
	private void finishWithResult(int resultCode, Object resultData) {
		Log.i(logTag, "FinishAvatarFaceSettingActivity(), resultCode: " + resultCode);
		
		Intent intent = new Intent();
		// The gallery flag goes back only outside confirm flow, where it was read from the intent.
		if (!FittingModeUtils.settings.useConfirmFlow) {
			intent.putExtra("bool_face_image_from_gallery", isFromGallery);
		}
		
		// RESULT_OK carries path and points when a FaceDetectResult is given, code 5 carries the
		// missing byte count, and other codes carry only the gallery flag.
		if (resultCode == RESULT_OK) {
			if (resultData != null && resultData instanceof FaceDetectResult) {
				FaceDetectResult faceDetectResult = (net.torlelix.fittingmodenative.AvatarFaceSettingActivity.FaceDetectResult) resultData;
				intent.putExtra("detecting_face_file_path", faceDetectResult.filePath);
				intent.putExtra("detecting_face_points", faceDetectResult.facePoints);
			}
		} else if (resultCode == 5) {
			if (resultData != null && resultData instanceof Long) {
				intent.putExtra("detecting_face_need_space_size", ((Long) resultData).longValue());
			}
		}
		
		setResult(resultCode, intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		Log.i(logTag, "onBackPressed()+");
		// Back acts like the negative button: RESULT_CANCELED with no data.
		finishWithResult(RESULT_CANCELED, null);
	}
	
	/**
	 * Plain holder passed between the worker, the handler, the click listener and
	 * finishWithResult.
	 */
	private class FaceDetectResult {
		String filePath;
		int[] facePoints;
	}
	
	/**
	 * Click listener for buttons.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v != null) {
				int id = v.getId();
				
				// The negative button always cancels; its label (cancel, select again or take
				// photo again) changes only the wording.
				if (id == ResourceIds.IdRes.button_negative) {
					Log.i(logTag, "onClick - cancel button");
					finishWithResult(RESULT_CANCELED, null);
				} else if (id == ResourceIds.IdRes.button_positive) {
					Log.i(logTag, "onClick - confirm button");
					
					FaceDetectResult faceDetectResult = null;
					
					// Path and points are read from the view at click time; with no view the
					// result is RESULT_OK with no path or points extras.
					if (detectingFaceView != null) {
						faceDetectResult = new FaceDetectResult();
						faceDetectResult.filePath = detectingFaceView.getFaceFilePath();
						faceDetectResult.facePoints = detectingFaceView.getFaceDetectPoints();
					}
					
					finishWithResult(RESULT_OK, faceDetectResult);
				}
			}
		}
	};
}
