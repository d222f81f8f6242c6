/*
 * Produces a face photo file path for the calling activity, either from the capture fragment or
 * from a gallery image. On create it adds the capture fragment as the base page. Unless a saved
 * preference says otherwise, it stacks the guide fragment over it, and when launched with the
 * gallery extra it opens the image picker at once. A picked image goes to cropImage, which starts
 * the crop intent writing to a timestamped JPEG under SAVE_DIR, or copies the image there when
 * nothing handles that intent. Every exit goes through finishActivity, which turns an ImageResult
 * or a Long into result extras.
 */
package net.torlelix.fitnshop;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.fitnshop.fixou.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.torlelix.fitnshop.home.BaseFragment;
import net.torlelix.fitnshop.home.FaceCaptureFragment;
import net.torlelix.fitnshop.home.FaceGuideFragment;

public class AvatarFaceCameraActivity extends Activity {
	
	private final String TAG = AvatarFaceCameraActivity.class.getSimpleName();

	/**
	 * Built once when the class loads, as a folder directly under the external storage root.
	 */
	public static final String SAVE_DIR = Environment.getExternalStorageDirectory()
			+ File.separator + "FITNSHOP";

	private final int containerId = R.id.layout_fragment_container;

	/*
	 * REQUEST CODE
	 */
	private final int REQUEST_PICK_IMAGE = 11;
	private final int REQUEST_CROP_IMAGE = 12;

	/**
	 * Set in cropImage before the crop activity starts, and read in onActivityResult when the crop
	 * result carries no Uri.
	 */
	private File cropOutputFile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()+");

		setContentView(R.layout.activity_avatar_face);

		initFragments();
	}

	/**
	 * Order matters: the capture fragment uses flag 1, which clears the stack and adds it without
	 * a back-stack entry, so it is the base. The guide uses flag 0, which hides the capture page
	 * and adds a back-stack entry, so Back pops the guide and shows capture again.
	 */
	private void initFragments() {
		
		FaceCaptureFragment captureFragment = new FaceCaptureFragment(cameraCallback);
		addFragment(captureFragment, 1);
		SharedPreferences sp = getSharedPreferences(
				"Avatar_Face_Preference", Context.MODE_PRIVATE);

		if (!sp.getBoolean("BOOL_Never_Show_Changing_Face_Guide_Again", false)) {
			FaceGuideFragment guideFragment = new FaceGuideFragment(guideCallback);
			addFragment(guideFragment, 0);
		}

		// 갤러리로 진입한 것인지 검사하여 갤러리 화면 구현
		Intent intent = getIntent();
		if (intent != null
				&& intent.getBooleanExtra("face_picture_from_gallery", false)) {

			Intent pickIntent = new Intent(Intent.ACTION_PICK);
			pickIntent.setType("image/*");
			startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
			
		}
	}
	
	private Fragment getCurrentFragment() {
		return getFragmentManager().findFragmentById(containerId);
	}
	
	/**
	 * Pops every back-stack entry at once and queues removal of each fragment on one transaction,
	 * which is committed at the end; with an empty stack the commit carries nothing.
	 */
	private void clearFragmentStack() {

		Log.d(TAG, "ClearFragmentStack()");

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		int backStackCount = fm.getBackStackEntryCount();

		// clear fragmentstack
		if (backStackCount > 0) {

			Log.e(TAG, "Remaing stack size(before) : "
					+ backStackCount);

			// backStackCount is read before the loop, so it runs once per entry present at the
			// start. Each pass looks up a fragment by the name of entry 0, which addFragment set
			// equal to the fragment tag.
			for (int idx = 0; idx < backStackCount; idx++) {

				Fragment removeFragment = fm
						.findFragmentByTag(fm.getBackStackEntryAt(0).getName());

				Log.e(TAG, "Remove remaing stackFragment : "
						+ removeFragment.getTag());

				fm.popBackStackImmediate();
				ft.remove(removeFragment);
			}

			Log.e(TAG, "Remaing stack size(after) : "
					+ fm.getBackStackEntryCount());
		}

		ft.commit();

	}
	
	/**
	 * A fragmentFlag of 0 stacks the page over the current one with a back-stack entry; any other
	 * value clears the stack and adds the page as the new base.
	 */
	private void addFragment(BaseFragment page, int fragmentFlag) {
		Log.d(TAG, "AddFragment()+, fragmentFlag: " + fragmentFlag);

		if (page != null) {
			String tag = page.getFragmentTag();

			switch (fragmentFlag) {
			case 0:
				// add after hiding current top fragment
				FragmentTransaction ft1 = getFragmentManager()
						.beginTransaction();
				// initialized transtion mode
				ft1.setTransition(FragmentTransaction.TRANSIT_NONE);
				// commit is asynchronous, so pending transactions are run first to let
				// getCurrentFragment see a fragment committed just before, such as the capture
				// page added in initFragments; otherwise it might not be hidden.
				getFragmentManager().executePendingTransactions();
				Fragment f = getCurrentFragment();
				if (f != null) {
					ft1.hide(f);
				}
				ft1.add(containerId, page, tag);
				// The back-stack name equals the tag, which is what clearFragmentStack uses to
				// find the fragment again.
				ft1.addToBackStack(tag);

				ft1.commit();
				break;

			default:

				clearFragmentStack();

				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				// initialized transtion mode
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.add(containerId, page, tag);
				ft.commit();
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()+");
		// Applied on every resume, because returning from the picker or the crop screen can bring
		// the system bars back.
		DeviceUtils.setImmersiveMode(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause()+");
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()+");

		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		Log.i(TAG, "OnBackPressed()+");
		
		Fragment fragment = getCurrentFragment();
		// When the capture page is on top there is nothing to pop, so Back cancels the activity;
		// when the guide is on top, super pops it.
		if(fragment != null && fragment instanceof FaceCaptureFragment){
			finishActivity(Activity.RESULT_CANCELED, null);
		} else {
			super.onBackPressed();
		}
		
	}

	/**
	 * Extras depend on the pair of code and object: RESULT_OK with an ImageResult adds three
	 * extras, code 4 with a Long adds the space-size extra, and any other pair returns an intent
	 * with no extras.
	 */
	private void finishActivity(int resultCode, Object obj){
		Log.i(TAG, "FinishAvatarFaceCameraActivity(), resultCode: " + resultCode);
		
		Intent intent = new Intent();
		if(resultCode == Activity.RESULT_OK){
			
			if(obj != null
					&& obj instanceof ImageResult){
				ImageResult result = (ImageResult) obj;
				intent.putExtra("face_image_file_path", result.filePath);
				intent.putExtra("face_image_file_orientation", result.orientation);
				intent.putExtra("face_picture_from_gallery", result.fromGallery);
			}
		} else if(resultCode == 4
				&& obj != null
				&& obj instanceof Long) {
			intent.putExtra("detecting_face_need_space_size", ((Long)obj).longValue());
		}
		
		setResult(resultCode, intent);
		finish();
	}
	
	/**
	 * Field defaults describe a camera capture with no file: null path, orientation 0 and not from
	 * the gallery.
	 */
	private class ImageResult {
		String filePath = null;
		int orientation = 0;
		boolean fromGallery = false;
	}

	private void cropImage(Uri imageUri) {
		Log.i(TAG, "RequestCropImage()+, uri : " + imageUri);

		if (imageUri != null) {

			// if directory doesn't exists, create it
			File myDir = new File(SAVE_DIR);
			if (!myDir.exists()) {
				myDir.mkdirs();
			}

			// The name is month_day_year hours:minutes:seconds, so two crops in the same second
			// get the same file name.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"MM_dd_yyyy HH:mm:ss");
			Date now = new Date(System.currentTimeMillis());
			String fileName = dateFormat.format(now) + ".jpg";

			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			cropIntent.setDataAndType(imageUri, "image/*");
			cropOutputFile = new File(SAVE_DIR, fileName);
			cropIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(cropOutputFile));
			cropIntent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			// An aspect of 1 to 1 asks the crop screen for a square image.
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			cropIntent.putExtra("scaleUpIfNeeded", true);
			cropIntent.putExtra("scale", true);

			// The crop intent is not public: where nothing answers it, the picked image is copied
			// uncropped to the same file.
			if (cropIntent.resolveActivity(getPackageManager()) == null) {
				File copied = new File(SAVE_DIR, fileName);
				try (InputStream in = getContentResolver().openInputStream(imageUri);
						OutputStream out = new FileOutputStream(copied)) {
					byte[] buffer = new byte[8192];
					// The loop stops when read returns 0 or -1, after writing each chunk of up to
					// 8192 bytes.
					for (int n; (n = in.read(buffer)) > 0; )
						out.write(buffer, 0, n);
				} catch (IOException e) {
					Log.e(TAG, "[ERROR] :: failed to copy the picked image", e);
					// After a failed copy the result still reports RESULT_OK, but with a null
					// filePath.
					copied = null;
				}
				ImageResult result = new ImageResult();
				result.filePath = copied != null ? copied.getAbsolutePath() : null;
				result.fromGallery = true;
				finishActivity(Activity.RESULT_OK, result);
				return;
			}
			startActivityForResult(cropIntent, REQUEST_CROP_IMAGE);

		} else {

			// A picker result without a Uri still ends the activity with RESULT_OK and a null
			// path.
			Log.e(TAG, "RequestCropImage()-, imageUri is null");

			ImageResult result = new ImageResult();
			result.filePath = null;
			result.orientation = 0;
			result.fromGallery = true;
			
			finishActivity(Activity.RESULT_OK, result);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not OK are only logged and the activity stays open, so a cancelled
		// picker or crop leaves the capture or guide page showing.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				if (requestCode == REQUEST_PICK_IMAGE) {
					cropImage(data.getData());
				} else if (requestCode == REQUEST_CROP_IMAGE) {
					File croppedFile = null;

					// The path from the crop result's Uri is preferred; if there is none, the file
					// chosen in cropImage is used.
					Uri croppedUri = data.getData();
					if (croppedUri != null) {
						String path = croppedUri.getPath();

						if (path != null) {
							croppedFile = new File(path);
						}
					}
					
					ImageResult result = new ImageResult();
					if (croppedFile == null) {
						croppedFile = cropOutputFile;
					}
					result.filePath = croppedFile != null? croppedFile.getAbsolutePath() : null;
					result.orientation = 0;
					result.fromGallery = true;
					
					finishActivity(Activity.RESULT_OK, result);
				}
			}

			// super sees only OK results; cancelled ones return before reaching it.
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.e(TAG, "resultCode != RESILT_OK");
		}
	}

	/******************************************************************************
	 * LISTENERS
	 ******************************************************************************/

	private FaceCaptureFragment.CaptureListener cameraCallback = new FaceCaptureFragment.CaptureListener() {

		@Override
		public void onCaptureSaved(String filePath) {
			Log.d(TAG, "OnSavedImageFile()+, filePath: " + filePath);

			// The media scanner broadcast makes the newly saved capture appear in gallery apps.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));

			ImageResult result = new ImageResult();
			result.filePath = filePath;
			result.orientation = 0;
			result.fromGallery = false;
			
			finishActivity(Activity.RESULT_OK, result);
		}

		@Override
		public void onGalleryRequested() {
			Log.d(TAG, "OnGoToGallery");

			Intent pickIntent = new Intent(Intent.ACTION_PICK);
			pickIntent.setType("image/*");
			startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
		}

		@Override
		public void onCaptureFailed(int resultCode, Object obj) {
			Log.d(TAG, "OnCloseCaptureView");

			// The fragment's code and object pass through unchanged, for example code 4 with a
			// Long that becomes the space-size extra.
			finishActivity(resultCode, obj);
		}
	};

	private FaceGuideFragment.GuideListener guideCallback = new FaceGuideFragment.GuideListener() {

		@Override
		public void onConfirm(boolean neverShowAgain) {
			Log.d(TAG, "OnCloseGuideView()+, neverShowAgain: " + neverShowAgain);

			// This writes the same preference key that initFragments reads, so the guide is
			// skipped on later launches.
			if (neverShowAgain) {
				SharedPreferences sp2 = getSharedPreferences(
						"Avatar_Face_Preference", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp2.edit();
				editor.putBoolean("BOOL_Never_Show_Changing_Face_Guide_Again", true);
				editor.commit();
			}

			// Clearing the stack pops the guide's back-stack entry, which shows the hidden capture
			// page again.
			clearFragmentStack();
		}
	};

}
