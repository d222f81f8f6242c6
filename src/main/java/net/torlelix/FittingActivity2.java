/*
 * Runs a 3D avatar fitting screen by forwarding avatar, cloth, body-size, skin and camera requests
 * from subclasses to one lazily created FittingView. Every request is gated on that view existing,
 * and most also on it not being busy. The class also manages the files behind the avatar.
 * DownloadTask fetches a cloth zip, checks its version and free space, extracts it into the
 * clothes directory and reports progress and a result code to a DownloadListener. Other methods
 * back up, restore, verify and clear custom-face files under the runtime directory, and save
 * thumbnails and avatar directories with rename-based rollback when the database update fails.
 */
package net.torlelix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import net.torlelix.api.FitnApi;
import net.torlelix.cache.AvatarManager;
import net.torlelix.cache.DiskCache;
import net.torlelix.cache.DownloadManager;
import net.torlelix.cache.NetworkUtil;
import net.torlelix.customface.CustomFaceInterface;
import net.torlelix.fitting.callback.FittingCallback;
import net.torlelix.fitting.data.ClothFileUtil;
import net.torlelix.fittingmodenative.FittingModeUtils;
import net.torlelix.movie.ColorConverter;

/**
 * Abstract base for fitting screens. Subclasses call GetFittingView to obtain and place the view,
 * then drive it through the protected wrappers. The activity passes itself to the view as its own
 * callback, and the callback methods at the end of the class only log, so subclasses override them
 * to react.
 */
public abstract class FittingActivity2 extends Activity implements FittingView.Callback, FittingCallback {
	
	private final String TAG = FittingActivity2.class.getSimpleName();
	
	/**
	 * Null until GetFittingView runs, and null again after onDestroy. Every wrapper checks it and
	 * returns false, -1 or a default when it is null.
	 */
	protected FittingView mFittingView;
	
	/**
	 * Shared avatar and cloth data manager, taken in onCreate and released in onDestroy.
	 * DownloadClothFile and RequestClothDataList pass it on to their work.
	 */
	private AvatarManager mFXDataManager;
	/**
	 * Always this activity once onCreate has run. It is handed to each FittingView call so that
	 * view events come back to the callback methods below.
	 */
	private FittingView.Callback mFittingViewListener;
	
	/**
	 * Appended to a thumbnail path or an avatar directory path to name its temporary backup during
	 * a save. The rollback removes it again by trimming exactly this many characters.
	 */
	private final String BACKUP_FILE_SUFFIX = "_backup";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()+");

		super.onCreate(savedInstanceState);
		
		// Must run before GetFittingView or any cloth call, because those calls use this field.
		mFXDataManager = AvatarManager.getInstance(FittingActivity2.this);
		mFittingViewListener = this;
		
		// Two SDK checks run at startup: a local one through CustomFaceInterface, and a network
		// one that can end the process.
		CustomFaceInterface.checkSdkAllowed(this);
		CheckValidationSDK();
	}
	
	/**
	 * Asks the server about SDK permission only when a network is available, so offline starts are
	 * never checked here. The callback arrives asynchronously, after onCreate has returned.
	 */
	private void CheckValidationSDK()
	{
		if (FittingModeUtils.isNetworkAvailable(this)) {
			FitnApi.checkInfo(this, new FitnApi.ApiCallback() {
				
				@Override
				public void onStart() {
				}
				
				@Override
				public void onResult(AppUtils.TaskResult result) {
					// The process exits only when the result code is -1 and the returned
					// CheckInfoResult reports no sdkPermission. Any other code, such as a failed
					// request, leaves the app running.
					if (result.resultCode == -1 && !((FitnApi.CheckInfoTask.CheckInfoResult) result).sdkPermission) {
						// No permission. process termination
						System.exit(0);
					}
				}
			});
		}
	}
	
	/**
	 * The view is resumed before super.onResume and paused before super.onPause. Both calls are
	 * skipped if the view was never created.
	 */
	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()+");
		if (mFittingView != null) {
			mFittingView.onResume();
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause()+");
		if (mFittingView != null) {
			mFittingView.onPause();
		}
		super.onPause();
	}
	
	/**
	 * Releases the view and the data manager and clears the listener. After this every wrapper
	 * takes its null branch and reports false or -1 instead of touching released objects.
	 */
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()+");
		if (mFittingView != null) {
			mFittingView.release();
			mFittingView = null;
		}
		if (mFXDataManager != null) {
			mFXDataManager.release();
			mFXDataManager = null;
		}
		if (mFittingViewListener != null) {
			mFittingViewListener = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Creates the view at most once, attaches it to this activity and returns the same instance on
	 * later calls. It must be called before InitFittingView and the other setters, or they do
	 * nothing.
	 */
	protected View GetFittingView(){
		
		if( mFittingView == null ){
			mFittingView = new FittingView(FittingActivity2.this, mFittingViewListener);
			mFittingView.attachActivity(this);
		}
		
		return mFittingView;
	}
	
	/**
	 * Returns false when the view does not exist yet; otherwise it returns the view's own result.
	 */
	protected boolean SetBackgroundBGBitmap(Bitmap bitmap){
		
		boolean bret = false;

		if( mFittingView != null )
		{
			bret = mFittingView.setBackgroundBitmap(bitmap);
		}
		
		return bret;
	}

	/**
	 * Loads an avatar into the view. It looks up the avatar, scales its width and height for the
	 * gender and age, and turns off the custom face when the avatar directory's content no longer
	 * matches the runtime directory. It returns false when the view is busy or absent. The absent
	 * case is also sent to NetworkUtil.reportError, unlike the other wrappers, which only log.
	 */
	protected boolean InitFittingView(int mode, int gender, int age, int character, int avatarId, int[] cloths,Runnable onAfterGL){

		AvatarItem avatarItem;
		
		int width, height;
		
		boolean bret = false;

		if (mFittingView != null) {
			if (!mFittingView.isWorking()) {
				avatarItem = AvatarManager.getInstance(this).getAvatar(avatarId);
				width = AvatarHelper.getBodyWidth(this, avatarItem.width, gender, age);
				height = AvatarHelper.getBodyHeight(this, avatarItem.height, gender, age);
				// Clears useCustomFace on the looked-up item, so the view is told to use the
				// regular face whenever the saved avatar files and the runtime files differ.
				if (avatarItem.useCustomFace) {
					if (!AppUtils.isSameContent(this, AppUtils.getAvatarDir(this, gender, age, avatarItem.type).getAbsolutePath(), AppUtils.getRuntimeDir(this).getAbsolutePath())) {
						avatarItem.useCustomFace = false;
					}
				}
				// The third skin argument is the hue from GetSkinHue, next to bodySize and
				// skinTone from the item. onAfterGL is passed through for the view to run later.
				bret = mFittingView.initAvatar(mode, gender, age, width, height, character, avatarId, avatarItem.useCustomFace, cloths, avatarItem.bodySize, avatarItem.skinTone, GetSkinHue(avatarItem), mFittingViewListener, onAfterGL);
			} else {
				Log.d(TAG, "FittingView working.");
			}
		} else {
			NetworkUtil.reportError("ERROR :: illegal state error - fittingView is null.");
		}

		return bret;
	}
	
	/** The hue of the avatar's skin colour, the fitting view's second skin value (as FittingActivity passes it). */
	private static float GetSkinHue(AvatarItem avatarItem){
		return ColorConverter.rgbToHue(new float[] { NetworkUtil.getRed(avatarItem.hueRgbColor),
				NetworkUtil.getGreen(avatarItem.hueRgbColor), NetworkUtil.getBlue(avatarItem.hueRgbColor) });
	}

	protected boolean IsWorkingFittingView(){
		
		boolean bret = false;

		if( mFittingView != null )
		{
			bret = mFittingView.isWorking();
		}
		
		return bret;
	}

	/**
	 * Returns -1 when there is no view; otherwise it returns the view's current mode.
	 */
	protected int GetCurrentMode(){

		int mode = -1;
		
		if( mFittingView != null )
		{
			mode = mFittingView.getMode();
		}else{
			mode = -1;
		}
		
		return mode;
	}
	
	/**
	 * Only calls the view when nMode differs from its current mode. Asking for the mode already
	 * active returns false with no work done.
	 */
	protected boolean SetMode(int nMode, Runnable onAfterGL){
		
		Log.d(TAG, "SetMode()+, mode : " + nMode);

		boolean bret = false;

		if (mFittingView != null) {
			if (nMode != mFittingView.getMode()) {
				bret = mFittingView.setMode(nMode, mFittingViewListener, onAfterGL);
			}
		} else {
			Log.e(TAG, "WARNING :: fittingView was destroy.");
		}

		return bret;
	}
	
	/**
	 * Same preparation as InitFittingView, covering avatar lookup, body size, custom-face check
	 * and hue, but it applies mode and character together through setModeAndCharacter. A busy or
	 * absent view yields false.
	 */
	protected boolean SetModeAndCharacter(int mode, int gender, int age, int character, int avatarId, int[] clothIds, Runnable onAfterGL){

		AvatarItem avatarItem;
		
		int width, height;
		
		boolean bret = false;

		Log.d(TAG, "SetModeAndCharacter()+");

		if (mFittingView != null) {
			if (!mFittingView.isWorking()) {
				avatarItem = AvatarManager.getInstance(this).getAvatar(avatarId);
				width = AvatarHelper.getBodyWidth(this, avatarItem.width, gender, age);
				height = AvatarHelper.getBodyHeight(this, avatarItem.height, gender, age);
				if (avatarItem.useCustomFace) {
					if (!AppUtils.isSameContent(this, AppUtils.getAvatarDir(this, gender, age, avatarItem.type).getAbsolutePath(), AppUtils.getRuntimeDir(this).getAbsolutePath())) {
						avatarItem.useCustomFace = false;
					}
				}
				bret = mFittingView.setModeAndCharacter(mode, gender, age, width, height, character, avatarId, avatarItem.useCustomFace, clothIds, avatarItem.bodySize, avatarItem.skinTone, GetSkinHue(avatarItem), mFittingViewListener, onAfterGL);
			} else {
				Log.d(TAG, "FittingView working.");
			}
		} else {
			Log.e(TAG, "WARNING :: fittingView was destroy.");
		}

		return bret;
	}

	protected int GetCurrentGender(){

		int gender = -1;
		
		if( mFittingView != null )
		{
			gender = mFittingView.getGender();
		}
		
		return gender;
	}

	/**
	 * Rebuilds the character only when gender or age differs from the view's current values. For
	 * example, with the view at gender 1 and age 2, the call SetCharacter(1, 2, …) returns false
	 * without calling the view, even if the character or clothes differ.
	 */
	protected boolean SetCharacter(int gender, int age, int character, int avatarId, int[] clothIds, Runnable onAfterGL){

		AvatarItem avatarItem;
		
		int width, height;
		
		boolean bret = false;

		Log.d(TAG, "SetCharacter()+, gender : " + gender);
		
		if( mFittingView != null )
		{
			if( !mFittingView.isWorking() )
			{
				// Only gender and age are compared; a change of character, avatarId or clothIds
				// alone does not reach the view.
				if( ( gender != mFittingView.getGender() ) || ( age != mFittingView.getAge() ) ){
					
					avatarItem = AvatarManager.getInstance(FittingActivity2.this).getAvatar(avatarId);
					width = AvatarHelper.getBodyWidth(this, avatarItem.width, gender, age);
					height = AvatarHelper.getBodyHeight(this, avatarItem.height, gender, age);
					if( avatarItem.useCustomFace )
					{
						if( !AppUtils.isSameContent( FittingActivity2.this, AppUtils.getAvatarDir(FittingActivity2.this, gender, age, avatarItem.type).getAbsolutePath() , AppUtils.getRuntimeDir( FittingActivity2.this).getAbsolutePath() ))
						{
							avatarItem.useCustomFace = false;
						}
					}
					
					bret = mFittingView.setCharacter(gender, age, width, height, character, avatarId, avatarItem.useCustomFace, clothIds, avatarItem.bodySize, avatarItem.skinTone, GetSkinHue(avatarItem), mFittingViewListener, onAfterGL);
				}
			}else{
				Log.d(TAG, "FittingView working.");
			}
		}else {
			Log.e(TAG, "WARNING :: fittingView was destroy.");
		}

		return bret;
	}

	/**
	 * Returns false and logs when the view is gone; otherwise it returns the view's result.
	 */
	protected boolean ResetCamera( Runnable onAfterGL ){
			
		boolean bret = false;
		
		if( mFittingView != null ){
			bret = mFittingView.resetCamera(mFittingViewListener, onAfterGL);
		}else {
			Log.e(TAG, "WARNING :: fittingView was destroy.");
		}

		return bret;
	}
	
	protected int GetCurrentAge(){
		
		Log.d(TAG, "GetCurrentAge()+");
		
		int age = -1;

		if( mFittingView != null )
		{
			age = mFittingView.getAge();
		}

		return age;
	}

	protected int GetCurrentHeadTypeIndex(){

		Log.d(TAG, "GetCurrentHeadTypeIndex()+");
		
		int charIdx = -1;

		if( mFittingView != null )
		{
			charIdx = mFittingView.getHeadTypeIndex();
		}

		return charIdx;
	}

	protected int GetCurrentHairTypeIndex()
	{
		Log.d(TAG, "GetCurrentHairTypeIndex()+");
		
		int nHair = -1;

		if( mFittingView != null )
		{
			nHair = mFittingView.getHairTypeIndex();
		}
		return nHair;
	}


	/**
	 * Drops the cloth's disk-cache entry before removing it from the manager. It returns false
	 * when the index has no ClothItem, and in that case the cache is left untouched.
	 */
	protected boolean RemoveClothItem(int clothIndex){

		Log.d(TAG, "RemoveClothItem()+");
		
		boolean ret = false;

		AvatarManager.ClothItem clothItem = mFXDataManager.getClothItem(clothIndex);

		if (clothItem != null) {
			DiskCache.getInstance(this).removeCache(clothItem.cacheKey);

			ret = mFXDataManager.removeCloth(clothIndex);
		}

		return ret;
	}

	/**
	 * Returns null when the data manager has been released; otherwise it returns the manager's
	 * task for the given ids.
	 */
	public AvatarManager.ClothDataTask RequestClothDataList( int[] clothIds, AvatarManager.ClothDataCallback callback){
		
		AvatarManager.ClothDataTask task = null;
		
		if( mFXDataManager != null ){
			task = mFXDataManager.requestClothDataList(clothIds, callback);
		}
		
		return task;
	}

		/**
		 * Progress callbacks for DownloadTask. Start and step arrive from onPreExecute and
		 * onProgressUpdate. Finish arrives from onPostExecute, from onCancelled, or directly from
		 * stopTaskImmediately.
		 */
		public interface DownloadListener{
			
			public void onDownloadStart(int clothIndex);
			public void onDownloadStep(int clothIndex, int clothTotal ,int value);
			public void onDownloadFinish(AppUtils.TaskResult result);
		}
		
		/**
		 * Background download and install of one cloth's zip. The task returns -1 on success, -2
		 * when cancelled, 2 when the cloth is missing or unavailable, 3 for a bad or empty
		 * archive, and 4 for too little space, with the shortfall or size in result.extra. It is
		 * an inner class, so it uses the activity's application context in onPostExecute.
		 */
		public class DownloadTask extends AsyncTask< Void, Integer, Integer > implements DownloadManager.ProgressListener{
			
			private final String tag = DownloadTask.class.getSimpleName();
			
			private DownloadListener listener;
			private AvatarManager dataManager;

			
			/**
			 * Sent to the listener when the task finishes. resultCode is filled in by
			 * onPostExecute, onCancelled or stopTaskImmediately, and extra is set only for code 4
			 * failures.
			 */
			private AppUtils.TaskResult result = new AppUtils.TaskResult();
			
			/**
			 * One file to fetch: the remote path, the local zip path and the expected size in
			 * bytes, which is used to weight progress.
			 */
			private class DownloadItem{
				
				String path;
				String targetPath;
				long size;
				
				public DownloadItem( String path, String targetPath, long size ){
					this.path = path;
					this.targetPath = targetPath;
					this.size = size;
				}
				
			}
			
			private int clothIndex;
			
			/**
			 * Sum of all item sizes, set just before the download loop. It is the denominator in
			 * onProgress; the local totalSize in doInBackground is a separate variable.
			 */
			private long totalSize;
			/**
			 * Index into items of the file now downloading. It is advanced after each completed
			 * item so that onProgress can add up the sizes of earlier files.
			 */
			private int currentIndex;
			
			/**
			 * Set by stopTaskImmediately so that onCancelled and the end of doInBackground do not
			 * delete files again or report a second finish.
			 */
			private boolean cancelledImmediately;
			
			/**
			 * Built in doInBackground. Because only one add happens there, it holds zero or one
			 * entry, but the progress math works for any count.
			 */
			private ArrayList<DownloadItem> items;

			public DownloadTask(AvatarManager dataManager, int clothIndex ,DownloadListener listener) {
				
				this.clothIndex = clothIndex;
				
				this.dataManager = dataManager;
				this.listener = listener;
				// The request carries the cloth index, so listeners can tell which cloth a
				// finished result belongs to.
				this.result.request = new DownloadResult(clothIndex);
			}
			
			/**
			 * cancel(true) may interrupt the running download. It is skipped once the task has
			 * finished.
			 */
			public void stopTask(){
				Log.d( tag, "StopTask()+" );
				if( getStatus() != AsyncTask.Status.FINISHED ){
					cancel(true);
				}
			}
			
			/**
			 * Order matters. The flag and code -2 are set before cancelling so that onCancelled
			 * stays silent. The zip is deleted and the listener told at once, rather than waiting
			 * for the background thread to stop.
			 */
			public void stopTaskImmediately(){
				Log.d( tag, "StopTaskImmediately()+" );
				cancelledImmediately = true;
				result.resultCode = -2;
				stopTask();
				deleteDownloadFiles();
				if( listener != null ){
					listener.onDownloadFinish(result);
				}
			}

			@Override
			protected void onPreExecute(){
				if( listener != null ){
					listener.onDownloadStart(this.clothIndex);
				}
			}
			
			/**
			 * Steps are always reported against a total of 100, and none are sent once the task is
			 * cancelled.
			 */
			@Override
			protected void onProgressUpdate( Integer... values ){
				if( isCancelled() == false ){
					if( listener != null ){
						listener.onDownloadStep(this.clothIndex, 100, values[0]);
					}
				}
			}
			
			/**
			 * Flow: check for cancel, plan the zip download if the item is not cached, make sure
			 * the disk cache holds the item, compare the total size with free space, then for each
			 * item download, validate, compare versions and unzip into a time-named temp
			 * directory, and move the files into the clothes directory.
			 */
			@Override
			protected Integer doInBackground(Void... params) {
				
				// Stays 0 only when dataManager is null, a code the other branches never return.
				int resultCode = 0;
				
				if (dataManager != null) {
					AvatarManager.ClothItem clothItem = dataManager.getClothItem(clothIndex);

					if (clothItem != null) {
						
						String blendSubDir = null;
						
						String outputPath = null;
						long outputSize = 0;
						
						// Cancellation is checked before planning and again before any bytes are
						// written, returning -2 straight away.
						if( isCancelled() ){
							Log.d( tag, "Cancel download task." );
							return -2;
						}

						items = new ArrayList<DownloadItem>();
						
						Context context = dataManager.getContext();
						long totalSize = 0;
						
						// fetch zip file size
						if( dataManager.isCachedItem(clothItem) == false ){
							String tempZipPath = AppUtils.getDataUrl() + File.separator + clothItem.fileName + File.separator + clothItem.fileName + ".zip";
								// The zip's base name doubles as the subdirectory inside the
								// clothes directory that receives the extracted files. It stays
								// null when the item is already cached, in which case items is
								// empty and no extraction happens.
								blendSubDir = clothItem.fileName;
								outputPath = AppUtils.getDataUrl() + File.separator + clothItem.fileName + File.separator + clothItem.fileName + ".zip";
								// The remote size is fetched up front so that the free-space check
								// and the weighted progress can use it.
								outputSize = DownloadManager.fetchFileSize(context, outputPath,true);
								String expectedPath = AppUtils.getClothesDir( context, clothItem.gender, clothItem.age, clothItem.packType).getAbsolutePath() + File.separator + clothItem.fileName + ".zip";
								items.add( new DownloadItem(outputPath, expectedPath, outputSize) );
								totalSize += outputSize;
						}
						
						if( isCancelled() ){
							Log.d( tag, "Cancel download task." );
							return -2;
						}
						
						// check download zip file size
						long freeSpace = 0;
						
						// download cloth item
						if( dataManager.isStoredInDiskCache(clothItem) == false ){
							// The disk-cache entry is filled independently of the zip, and it
							// happens even when the zip was already cached.
							DiskCache.getInstance(context).download(clothItem.cacheKey);
						}
						
						// Free space is measured on the data root. The download goes ahead only
						// when the total is strictly smaller: for a 40 MB total against 30 MB
						// free, the task returns code 4 with extra = 10 MB.
						freeSpace = FittingModeUtils.getAvailableBytes(NetworkUtil.getDataRoot(context));
						if (totalSize < freeSpace) {
							// An empty plan, meaning the item was already cached, counts as
							// success (-1) without any download.
							if (items.isEmpty() == false) {
								this.currentIndex = 0;
								this.totalSize = totalSize;
								for (DownloadItem item : items) {
									// Passes this task as the progress listener, so the
									// DownloadManager's onProgress percentages are re-weighted
									// into overall progress.
									resultCode = DownloadManager.downloadBusting(context, item.path,
													item.targetPath, false, true, this);
									
									// -1: download complete
									if (resultCode == -1) {
										File targetFile = new File(item.targetPath);
										// If the file fails the validity check, nothing is
										// extracted and the loop moves on with the result still
										// -1.
										if (NetworkUtil.isValidFile(targetFile) == true) {
											// The archive's version must equal the app's local
											// blend version exactly; any other value ends the task
											// with code 3.
											if (NetworkUtil.readFileVersion(targetFile) == AppUtils
													.getLocalBlendVersion(context)) {
												// Extraction goes to a fresh directory named by the
												// current millisecond under the blend directory.
												// Files therefore appear in the clothes directory
												// only after a complete unzip.
												File blendTempDir = new File(AppUtils.getBlendDir(context), String.valueOf(System.currentTimeMillis()));
												if (blendTempDir.exists()) {
													NetworkUtil
															.deleteRecursive(blendTempDir);
												}
												NetworkUtil.prepareFile(targetFile);
												// Space is checked again at the temp location, this
												// time against the zip's size. For a 12 MB zip with
												// 8 MB free, the task returns code 4 with extra = 4
												// MB.
												if (NetworkUtil.sizeOf(targetFile) < FittingModeUtils
															.getAvailableBytes(blendTempDir)) {
													// The returned value selects the outcome: 0 is
													// success unless cancelled, a positive value is the
													// space shortfall, and a negative value means a
													// corrupt archive.
													long errorSize = NetworkUtil.unzipFile(targetFile,
															blendTempDir);
													if (errorSize == 0 && isCancelled() == false) {

														File saveDir = new File(AppUtils.getClothesDir( context, clothItem.gender, clothItem.age, clothItem.packType),blendSubDir);
														if( saveDir.exists() == false ){
															saveDir.mkdirs();
														}
														
														// An archive that extracts to nothing, or a listing
														// that fails, is treated as a bad file with code 3.
														File[] blendFiles = blendTempDir.listFiles();
														if (blendFiles == null || blendFiles.length <= 0) {
															Log.e( tag, "ERROR :: empty zip file or wrong file." );
															NetworkUtil.deleteRecursive(blendTempDir);
															resultCode = 3;
															break;
														}
														// Each extracted entry replaces any file or
														// directory of the same name in saveDir. The rename
														// moves it rather than copying it.
														for (File blendFile : blendFiles) {
															File copyFile = new File(saveDir, blendFile.getName());
															if( copyFile.exists() ){
																if( copyFile.isDirectory() ){
																	NetworkUtil.deleteRecursive(copyFile);
																} else {
																	copyFile.delete();
																}
															}
															
															blendFile.renameTo(copyFile);
														}

														NetworkUtil
																.deleteRecursive(blendTempDir);
														// On success the temp directory and the downloaded
														// zip are both removed, so only the extracted files
														// remain.
														targetFile.delete();
													} else {
														// This branch is reached when the unzip reported an
														// error or the task was cancelled. The order of the
														// checks sorts out which: 0 here can only mean
														// cancelled, so -2.
														if (errorSize == 0) {
															resultCode = -2;
														} else if (errorSize > 0) {
															this.result.extra = errorSize;
															resultCode = 4;
														} else {
															resultCode = 3;
														}
														NetworkUtil.deleteRecursive(blendTempDir);

														break;
													}
												} else {
													Log.e(tag, "ERROR :: INSUFFICIENT_SPACE");
													this.result.extra = (NetworkUtil
															.sizeOf(targetFile) - FittingModeUtils
															.getAvailableBytes(blendTempDir));
													resultCode = 4;
													NetworkUtil.deleteRecursive(blendTempDir);

													break;
												}
											} else {
												Log.e(tag, "ERROR :: Wrong blendShape file.");
												resultCode = 3;
												break;
											}
										}
										// Advanced only after an item has been handled, so that
										// onProgress adds the full size of the finished files.
										this.currentIndex++;
										
									} else {
										// A -2 from the download means it was cancelled and is not
										// logged as an error. A 4 means no space, and the item's
										// size becomes extra.
										if( resultCode != -2 ){
											Log.e( tag, "ERROR :: download fail - " + item.path );
										}
										if (resultCode == 4) {
											this.result.extra = item.size;
										}
										break;
									}
								}

								// On cancel or any failure the downloaded zip is removed, unless
								// stopTaskImmediately has already done it.
								if ((isCancelled() || resultCode != -1)
										&& cancelledImmediately == false) {
									deleteDownloadFiles();
								}

							} else {
								resultCode = -1;
							}
						} else {
							// The shortfall in bytes between the planned total and the free space.
							this.result.extra = (totalSize - freeSpace);
							resultCode = 4;
						}
						
						// When the data manager reports this cloth index as unavailable, the
						// result is forced to 2 whatever the download steps returned.
						if (dataManager.isUnavailable(this.clothIndex)) {
							resultCode = 2;
						}
						
					} else {
						// The index has no ClothItem in the manager.
						resultCode = 2;
					}
				}
				
				return resultCode;
			}
			
			/**
			 * Deletes only the zip targets listed in items and leaves extracted files alone. It
			 * does nothing before items has been built.
			 */
			private void deleteDownloadFiles(){
				// remove zip file
				Log.d( tag, "DeleteDownloadFiles()+" );
				if (items != null) {
					for (DownloadItem item : items) {
						File zipFile = new File(item.targetPath);
						if (zipFile.exists() == true) {
							zipFile.delete();
						}
					}
				}
			}
			
			/**
			 * Under AsyncTask, onCancelled runs in place of onPostExecute after cancel. The
			 * listener is told -2 here unless stopTaskImmediately already reported it.
			 */
			@Override
			protected void onCancelled( Integer result ){
				Log.d( tag, "onCancelled()+" );
				if( cancelledImmediately == false ){
					deleteDownloadFiles();
					this.result.resultCode = -2;
					if( listener != null ){
						listener.onDownloadFinish(this.result);
					}
				}
			}
			
			@Override
			protected void onPostExecute(Integer resultCode) {
	
				Log.d( tag, "onPostExecute()+" );
				
				// On success the data root is tidied through cleanupDir before the listener sees
				// the result.
				this.result.resultCode = resultCode;
				
				if (resultCode == -1) {
					NetworkUtil.cleanupDir(
							NetworkUtil.getDataRoot(getApplicationContext()),
							null);
				}

				if (listener != null) {
					listener.onDownloadFinish(this.result);
				}
			}

			/**
			 * Turns the percentage of the current file into overall progress, weighted by size.
			 * With sizes 300 and 700, a total of 1000, currentIndex 1 and value 50, the progress
			 * is 300 + 700·50/100 = 650, which is published as 65.
			 */
			@Override
			public void onProgress(int value) {
				long current;
				
				// Zero and negative percentages are ignored, so no step is published for them.
				if( value > 0 ){

					long previousSize = 0;
					
					for( int i = 0; i < currentIndex; i++ ){
						previousSize += items.get(i).size;
					}
					
					current = (long)( previousSize + ( items.get(currentIndex).size * value / 100 ) );
					
					value = (int) (100 * current / totalSize);
					
					// The result is capped at 100 before it is published.
					if( value < 100 ){
						publishProgress(value);
					}else{
						publishProgress(100);
					}
				}
			}
			
			public int getClothIndex(){
				return this.clothIndex;
			}
			
			/**
			 * Carries the cloth index of the task as its code, and is attached as the result's
			 * request.
			 */
			public class DownloadResult extends AppUtils.ApiRequest{
				public final int code;
				
				DownloadResult(int code){
					this.code = code;
				}
			}

		}

		/**
		 * Runs on the shared thread pool, so several cloth downloads can run in parallel. The
		 * caller keeps the returned task to stop or identify it later.
		 */
		protected DownloadTask DownloadClothFile(int clothIndex, DownloadListener listener){
			DownloadTask task = new DownloadTask( mFXDataManager, clothIndex, listener);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return task;
		}
		/**
		 * Puts one cloth id into the given slot of the view. It returns false and logs when the
		 * view is gone.
		 */
		protected boolean SetClothID(int slot, int clothId ,Runnable onAfterGL){			
			Log.d(TAG, "SetClothID()+");

			boolean bret = false;

			if (mFittingView != null) {
				bret = mFittingView.setClothId(slot, clothId, mFittingViewListener, onAfterGL);
			} else {
				Log.e(TAG, "WARNING :: fittingView was destroy.");
			}

			return bret;
		}

		protected boolean SetClothList(int[] clothIds, Runnable onAfterGL){			
			Log.d(TAG, "SetClothList()+");
			
			boolean bret = false;

			if( mFittingView != null )
			{
				bret = mFittingView.setClothList(clothIds, mFittingViewListener, onAfterGL);
			}else
			{
				Log.e(TAG, "WARNING :: fittingView was destroy.");
			}

			return bret;
		}

		/**
		 * Returns null when there is no view.
		 */
		protected BodySizeData GetCurrentBodySizeAll(){
	
			BodySizeData bodySize = null;
	
			if( mFittingView != null )
			{
				bodySize = mFittingView.getBodySizeAll();
			}
			return bodySize;
		}
		
		/**
		 * rollBackOnFailure is passed unchanged to the view, which decides what a rollback means.
		 * Without a view the method returns false.
		 */
		protected boolean SetBodySize( int bodyPart, float value, boolean rollBackOnFailure, Runnable onAfterGL){
			
			Log.d(TAG, "SetBodySize()+");
			
			boolean bret = false;
			
			if( mFittingView != null )
			{
				bret = mFittingView.setBodySize(bodyPart, value, rollBackOnFailure, mFittingViewListener, onAfterGL);
			}
			
			return bret;
		}
	
		protected boolean SetBodySizeAll(BodySizeData bodySize, Runnable onAfterGL){
			
			Log.d(TAG, "SetBodySizeAll()+");
			
			boolean bret = false;
	
			if( mFittingView != null )
			{
				bret = mFittingView.setBodySizeAll(bodySize, mFittingViewListener, onAfterGL);
			}
			
			return bret;
		}
		
		/**
		 * When there is no view, both threshold getters return AvatarHelper.DEFAULT_THRESHOLD
		 * instead of a per-part limit.
		 */
		protected double GetCurrentBodyThresHoldMaxValue(int bodyPart){
	
			double value = AvatarHelper.DEFAULT_THRESHOLD;
	
			if( mFittingView != null )
			{
				value = mFittingView.getBodyThresholdMax( bodyPart );
			}
	
			return value;
		}
		
		protected double GetCurrentBodyThresHoldMinValue(int bodyPart){
			
			double value = AvatarHelper.DEFAULT_THRESHOLD;
			
			if( mFittingView != null )
			{
				value = mFittingView.getBodyThresholdMin( bodyPart );
			}
			
			return value;
		}

		/**
		 * Like the other setters, the hair, head, skin and custom-face wrappers below just forward
		 * to the view. Each returns false when the view is gone, and the view's result otherwise.
		 */
		protected boolean SetAvatarHairType(int nHairType, Runnable onAfterGL){

			boolean bret = false;
			
			if( mFittingView != null )
			{
				bret = mFittingView.setHairType(nHairType, mFittingViewListener, onAfterGL);
			}
			
			return bret;
		}

		protected boolean SetAvatarHairTypeWithChangeAvatarMode(int nHairType, int nAvatarMode, Runnable onAfterGL){

			boolean bret = false;
			
			if( mFittingView != null )
			{
				bret = mFittingView.setHairTypeWithChangeMode(nHairType, nAvatarMode, mFittingViewListener, onAfterGL);
			}
			
			return bret;
		}

		protected boolean SetBodySizeAllWithChangeAvatarMode(int nAvatarMode, BodySizeData bodySize, Runnable onAfterGL){

			boolean bret = false;
			
			if( mFittingView != null )
			{
				bret = mFittingView.setBodySizeAllWithChangeMode(nAvatarMode, bodySize, mFittingViewListener, onAfterGL);
			}

			return bret;
		}

		protected boolean SetAvatarHeadType(int headType, boolean bUseCustomFace, Runnable onAfterGL){

			boolean bret = false;

			if( mFittingView != null )
			{
				bret = mFittingView.setHeadType(headType, bUseCustomFace, mFittingViewListener, onAfterGL);
			}
			
			return bret;
		}
		
		protected boolean SetAvatarHeadTypeWithChangeAvatarMode(int nAvatarMode, int headType, boolean bUseCustomFace, Runnable onAfterGL){

			boolean bret = false;
			
			if( mFittingView != null )
			{
				bret = mFittingView.setHeadTypeWithChangeMode(nAvatarMode, headType, bUseCustomFace, mFittingViewListener, onAfterGL);
			}

			return bret;
		}
		
		/**
		 * Builds a custom face in the view from an image file and its landmark array, and returns
		 * the view's result.
		 */
		protected boolean CreateCustomFaceData(File imageFile, int[] landmarks, Runnable onAfterGL){

			boolean bret = false;

			if( mFittingView != null )
			{
				bret = mFittingView.createCustomFace(imageFile, landmarks, mFittingViewListener, onAfterGL);
			}
			
			return bret;
		}
		
		protected boolean SetAvatarSkinAuto(float autoSkin, boolean force, Runnable onAfterGL){

			boolean bret = false;
			
			if( mFittingView != null )
			{
				bret = mFittingView.setSkinAuto(autoSkin, force, mFittingViewListener, onAfterGL);
			}
			
			return bret;
		}

		protected boolean SetAvatarSkinTone(float skinTone, boolean useCaptureTone, Runnable onAfterGL){

			boolean bret = false;
			
			if( mFittingView != null )
			{
				bret = mFittingView.setSkinTone(skinTone, useCaptureTone, mFittingViewListener, onAfterGL);
			}
			
			return bret;
		}

		protected boolean SetAvatarSkinToneWithAuto(float skinTone, float autoSkin, boolean useCaptureTone, Runnable onAfterGL){

			boolean bret = false;
			
			if( mFittingView != null )
			{
				bret = mFittingView.setSkinToneWithAuto(skinTone, autoSkin, useCaptureTone, mFittingViewListener, onAfterGL);
			}
			
			return bret;
		}

		protected boolean SetAvatarSkinToneWithChangeAvatarMode(int nAvatarMode, float skinTone, float autoSkin, Runnable onAfterGL){

			boolean bret = false;
			if( mFittingView != null )
			{
				bret = mFittingView.setSkinToneWithChangeMode(nAvatarMode, skinTone, autoSkin, mFittingViewListener, onAfterGL);
			}
			
			return bret;
		}
		
		/**
		 * The only synchronized wrapper; it locks on this activity instance, so concurrent calls
		 * to it run one after another.
		 */
		public synchronized boolean SetAvatarHeadTypeWithSkinValue(int headType, boolean bUseCustomFace, float skinTone, float autoSkin, Runnable onAfterGL){

			boolean bret = false;

			if (mFittingView != null) {
				bret = mFittingView.setHeadTypeWithSkinValue(headType, bUseCustomFace, skinTone, autoSkin, mFittingViewListener, onAfterGL);
			}
			
			return bret;
		}
		
		/**
		 * Returns the first non-null path whose file name starts with the mesh prefix for this
		 * type and ends in ".bin". For type 2, a name like "Mesh_Type_2_Custom_x.bin" matches. It
		 * returns null when no path matches.
		 */
		private File FindCustomFaceMeshFile( String[] path, int type ){
			
			File ret = null;
			
			final String customMeshPrefix = String.format( "Mesh_Type_%d_Custom", type );;
			String cur;
			File curFile;
			
			for( int i=0; i < path.length; i++ )
			{
				cur = path[i];
				if( cur != null )
				{
					curFile = new File( cur );
					if( curFile.getName().endsWith( ".bin" ) && curFile.getName().startsWith(customMeshPrefix) ) {
						ret = curFile;
						break;
					}
				}
			}
			
			return ret;
		}

		/**
		 * Custom face data counts as present only when the runtime directory exists, the texture
		 * path at index 3 of the listed custom files is an existing regular file, and every mesh
		 * type for this gender and age has a matching custom ".bin" file that exists as a regular
		 * file.
		 */
		protected boolean HasCustomFaceData(int gender, int age){
			
			boolean ret = false;
			
			String rootPath = AppUtils.getRuntimeDir(this).getAbsolutePath();

			File runtimeDir = new File( rootPath );
			if( runtimeDir.exists() && runtimeDir.isDirectory() )
			{
				String[] CustomList = ClothFileUtil.listCustomFiles(rootPath);

				int meshType = 0;
				File texFile = null, meshFile = null;
				
				if( CustomList != null && CustomList.length > 0 )
				{
					// check texture file
					if( CustomList[3] != null )
					{
						texFile = new File( CustomList[3] );
						// check texture file existence
						if( texFile != null && ( texFile.exists() && texFile.isFile() ) )
						{
							// The number of mesh types comes from AvatarHelper for this gender and
							// age. A single missing or non-file mesh makes the whole check return
							// false.
							int meshTotal = AvatarHelper.getTypeCount(this, gender, age);

							// check available meshes
							for( int i=0; i < meshTotal; i++ )
							{
								// check custom mesh file
								meshType = AvatarHelper.getMeshInfo(this, i, gender, age).type;

								meshFile = FindCustomFaceMeshFile(CustomList, meshType);
								if( meshFile != null )
								{
									if( meshFile.exists() == false || ( meshFile.exists() && meshFile.isFile() == false ) )
									{
										Log.e( TAG, "[ERROR] :: Not found custom mesh file.(type : " + meshType + ")" );
										return ret;
									}
								}else
								{
									Log.e( TAG, "[ERROR] :: Custom mesh file path is null.(type : " + meshType + ")" );
									return ret;
								}
							}
							
							// All check is complete
							ret = true;

						}else
						{
							Log.e( TAG, "[ERROR] :: Not found custom texture file." );
						}
					}else
					{
						Log.e( TAG, "[ERROR] :: Custom texture file path is null." );
					}
				}else
				{
					Log.w( TAG, "[WARNING] :: Not found custom face files." );
				}

			}else
			{
				Log.w( TAG, "[WARNING] :: Not found avatar runtime directory." );
			}

			return ret;
		}
		
		/**
		 * Deletes each listed custom-face file in the runtime directory, ignoring delete results.
		 * Missing directories or empty listings are only logged.
		 */
		protected void ClearCustomFaceFiles(){
			
			String rootPath = AppUtils.getRuntimeDir(this).getAbsolutePath();

			File runtimeDir = new File( rootPath );
			if( runtimeDir.exists() && runtimeDir.isDirectory() )
			{

				String[] requestList = ClothFileUtil.listCustomFiles(rootPath);
				if( requestList != null && requestList.length > 0 )
				{
	
					String curStr;
					File curFile;
	
					for( int i=0; i < requestList.length; i++ )
					{
						curStr = requestList[i];
						if( curStr != null )
						{
							curFile = new File( curStr );
							if( curFile.exists() )
							{
								curFile.delete();
							}
						}
					}

				}else
				{
					Log.w( TAG, "[WARNING] :: Not found custom face files." );
				}
			
			}else
			{
				Log.w( TAG, "[WARNING] :: Not found avatar runtime directory." );
			}
		}
		
		/**
		 * Copies the current runtime custom-face files into runtime/TEMP/<uuid>. Any earlier
		 * backup with that uuid is removed first. It returns false for an empty uuid or no files,
		 * and also on the first failed copy, which leaves a partial backup behind.
		 */
		protected boolean BackupCurrentCustomFaceData(Context context, String uuid)
		{
			Log.i( TAG, "BackupCurrentCustomFaceData()+, uuid: " + uuid );

			boolean bRet = false;

			if( uuid != null && uuid.length() > 0 )
			{
				String rootPath = AppUtils.getRuntimeDir(this).getAbsolutePath();

				File runtimeDir = new File( rootPath );
				File tempDir = new File( runtimeDir.getAbsolutePath(), "TEMP" );
				File uuidDir = new File( tempDir.getAbsolutePath(), uuid );

				if( uuidDir != null )
				{
					if( uuidDir.exists() == true )
					{
						// The old backup is wiped so that stale files from an earlier capture
						// cannot mix with the new ones.
						AppUtils.deleteRecursively( uuidDir.getAbsolutePath() );
					}

					uuidDir.mkdirs();
				}

				String[] requestList = ClothFileUtil.listCustomFiles( rootPath );
				if( requestList != null && requestList.length > 0 )
				{
					String curStr;
					File curSrcFile, curDstFile;

					for( int i = 0; i < requestList.length; i++ )
					{
						curStr = requestList[i];
						if( curStr != null )
						{
							curSrcFile = new File( curStr );
							curDstFile = new File( uuidDir, curSrcFile.getName() );

							try {
								AppUtils.copyFile( curSrcFile.getAbsolutePath(), curDstFile.getAbsolutePath() );
							} catch (IOException e) {
								e.printStackTrace();
								return bRet;
							}
						}
					}
					bRet = true;
				} else
				{
					Log.w( TAG, "[WARNING] :: Not found custom face files." );
				}

			}else
			{
				Log.e(TAG, "[ERROR] :: uuid is null" );
			}

			return bRet;
		}

		/**
		 * Copies every file in TEMP/<uuid> back into the runtime directory, then deletes the
		 * backup directory whether or not the copies worked. The result reflects the last copy, or
		 * false after a failed copy stops the loop. An existing but empty backup also returns
		 * false.
		 */
		protected boolean RestoreBackupCustomFaceData(Context context, String uuid)
		{
			Log.i( TAG, "RestoreBackupCustomFaceData()+, uuid: " + uuid );

			boolean bRet = false;

			if( uuid != null && uuid.length() > 0 )
			{
				String rootPath = AppUtils.getRuntimeDir(this).getAbsolutePath();

				File runtimeDir = new File( rootPath );
				File tempDir = new File( runtimeDir.getAbsolutePath(), "TEMP" );
				File uuidDir = new File( tempDir.getAbsolutePath(), uuid );

				if( uuidDir != null && uuidDir.exists() == false )
				{
					Log.i( TAG, "[ERROR] :: backup directory doesn't exist" );
				}  else
				{

					File[] requestList = uuidDir.listFiles();

					if( requestList != null && requestList.length > 0 )
					{
						File curSrcFile;

						for( int i = 0; i < requestList.length; i++ )
						{
							curSrcFile = requestList[i];
							if( curSrcFile != null )
							{
								try {
									bRet = AppUtils.copyFile( curSrcFile.getAbsolutePath(), runtimeDir.getAbsolutePath() + File.separator + curSrcFile.getName() );
								} catch (IOException e) {
									e.printStackTrace();
									bRet = false;
									break;
								}
							}
						}

					}

					// Reached whenever the backup directory existed, so a backup can be restored
					// only once.
					AppUtils.deleteRecursively( uuidDir.getAbsolutePath() );
				}

			} else
			{
				Log.e(TAG, "[ERROR] :: uuid is null" );
			}

			return bRet;
		}

		/**
		 * True whenever the TEMP directory exists, even when it is empty or holds only other
		 * uuids.
		 */
		protected boolean HasBackupCustomFaceData(Context context)
		{
			Log.i( TAG, "HasBackupCustomFaceData()+" );

			boolean bRet = false;

			String rootPath = AppUtils.getRuntimeDir(context).getAbsolutePath();

			File runtimeDir = new File( rootPath );
			File tempDir = new File( runtimeDir.getAbsolutePath(), "TEMP" );

			if( tempDir.exists() == true )
			{
				bRet = true;
			}

			return bRet;
		}
		
		protected boolean HasBackupCustomFaceData(Context context, String uuid)
		{
			Log.i( TAG, "HasBackupCustomFaceData()+, uuid: " + uuid );

			boolean bRet = false;

			if( uuid != null && uuid.length() > 0 )
			{
				String rootPath = AppUtils.getRuntimeDir(context).getAbsolutePath();

				File runtimeDir = new File( rootPath );
				File tempDir = new File( runtimeDir.getAbsolutePath(), "TEMP" );
				File uuidDir = new File( tempDir.getAbsolutePath(), uuid );

				if( uuidDir != null )
				{
					if( uuidDir.exists() == true )
					{
						bRet = true;
					}
				}

			}else
			{
				Log.e(TAG, "[ERROR] :: uuid is null" );
			}

			return bRet;
		}
		
		/**
		 * Returns the uuid taken from the runtime texture file name: the text between its last '_'
		 * and its last '.'. For ".../face_1234.png" that is "1234". It returns null unless
		 * HasCustomFaceData passes for this gender and age.
		 */
		protected String GetRuntimeCustomFaceDataUUID(int gender, int age)
		{
			String uuid = null;
			
			if( HasCustomFaceData( gender, age ) )
			{
				String rootPath = AppUtils.getRuntimeDir( FittingActivity2.this ).getAbsolutePath();

				File runtimeDir = new File( rootPath );
				if( runtimeDir.exists() && runtimeDir.isDirectory() )
				{
					String[] CustomList = ClothFileUtil.listCustomFiles(rootPath);

					File texFile = null;
					String texPath;
					
					int nIndex = -1;

					if( CustomList != null && CustomList.length > 0 )
					{
						// check texture file
						if( CustomList[3] != null )
						{
							texPath = CustomList[3];
							texFile = new File( texPath );
							// check texture file existence
							if( texFile != null && ( texFile.exists() && texFile.isFile() ) )
							{
								nIndex = texPath.lastIndexOf("_");
								uuid = texPath.substring( nIndex+1, texPath.lastIndexOf(".") );
							}
						}
					}

				}
			}
			
			Log.d(TAG, "GetRuntimeCustomFaceDataUUID()-, uuid: " + uuid );
			return uuid;
		}
		
		/**
		 * Deletes TEMP/<uuid> and returns the result of deleteRecursively. It returns false when
		 * the uuid is empty or no such backup exists.
		 */
		protected boolean DeleteBackupCustomFaceData(Context context, String uuid)
		{
			Log.i( TAG, "DeleteBackupCustomFaceData()+, uuid: " + uuid );

			boolean bRet = false;

			if( uuid != null && uuid.length() > 0 )
			{
				String rootPath = AppUtils.getRuntimeDir(context).getAbsolutePath();

				File runtimeDir = new File( rootPath );
				File tempDir = new File( runtimeDir.getAbsolutePath(), "TEMP" );
				File uuidDir = new File( tempDir.getAbsolutePath(), uuid );

				if( uuidDir != null )
				{
					if( uuidDir.exists() == true )
					{
						bRet = AppUtils.deleteRecursively( uuidDir.getAbsolutePath() );
					}
				}

			}else
			{
				Log.e(TAG, "[ERROR] :: uuid is null" );
			}

			return bRet;
		}
		
		/**
		 * Removes the whole TEMP directory, covering the backups for every uuid.
		 */
		protected boolean DeleteAllBackupCustomFaceData(Context context)
		{
			boolean bRet = false;

			String rootPath = AppUtils.getRuntimeDir(context).getAbsolutePath();

			File runtimeDir = new File( rootPath );
			File tempDir = new File( runtimeDir.getAbsolutePath(), "TEMP" );

			if( tempDir.exists() == true )
			{
				bRet = AppUtils.deleteRecursively(tempDir.getAbsolutePath());
			}

			return bRet;
		}

		/**
		 * Both public screenshot helpers use a fixed 535×951 size and differ only in whether
		 * clothes are included.
		 */
		protected boolean GetScreenShot(final Runnable onAfterGL){

			return GetScreenShot( 535, 951, false, onAfterGL);
		}
		
		protected boolean GetScreenShotWithClothes(final Runnable onAfterGL){

			return GetScreenShot( 535, 951, true, onAfterGL);
		}

		private boolean GetScreenShot(int width, int height, boolean bIncludeCloth, final Runnable onAfterGL){

			boolean bRet	= false;
			
			if( mFittingView != null ){
				// non-positive sizes fall back to the default screenshot size
				int nWidth	= ( ( width <= 0 ) ? 535 : width );
				// A non-positive width or height is replaced separately, so (0, 800) becomes
				// 535×800.
				int nHeight	= ( ( height <= 0 ) ? 951 : height );
				
				bRet = mFittingView.getScreenShot(nWidth, nHeight, bIncludeCloth, mFittingViewListener, onAfterGL);
			}
			
			return bRet;
		}

		/**
		 * Writes the view's captured bitmap as a PNG to the avatar's thumbnailPath, first
		 * replacing any file there and creating parent directories. mFittingView must be set
		 * before calling. It returns false when no bitmap is captured or writing fails.
		 */
		private boolean SaveAvatarThumbnailFile( int avatarIndex )
		{
			Bitmap screenShot	= null;
			OutputStream out	= null;
			AvatarItem avatarItem;
			boolean bRet		= false;
			
			screenShot = mFittingView.captureBitmap();

			if( screenShot != null )
			{
				avatarItem = AvatarManager.getInstance( this ).getAvatar( avatarIndex );
				File imageFile = new File( avatarItem.thumbnailPath );

				if( imageFile.exists() )
				{
					imageFile.delete();
				}
				
				try
				{
					File dir = imageFile.getParentFile();

					if( !dir.exists() )
					{
						dir.mkdirs();
					}
					
					imageFile.createNewFile();
					
					out = new FileOutputStream(imageFile);

					// write the compressed bitmap at the destination specified
					// by file.
					bRet = screenShot.compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (Exception e)
				{
					e.printStackTrace();
					bRet = false;
				} finally
				{
					// The stream is closed whether or not compression succeeded, and close errors
					// are only printed.
					try
					{
						if( out != null )
						{
							out.close();
						}
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}

			return bRet;
		}

		/**
		 * Checks existence only; the file's content and format are not inspected.
		 */
		protected boolean HasAvatarThumbnailFile( int avatarIndex )
		{
			boolean bRet = true;
			AvatarItem avatarItem;
		
			avatarItem = AvatarManager.getInstance( this ).getAvatar( avatarIndex );
			File imageFile = new File( avatarItem.thumbnailPath );

			if( imageFile.exists() == false )
			{
				bRet = false;
			}

			return bRet;
		}

		//============ save avatar data and thumbnail data ====================
		protected boolean SaveAvatarThumbnailFileAndUpdateDB( AvatarItem avatarData )
		{
			// The old thumbnail is set aside as path + "_backup" before the new one is written.
			// Success deletes the backup. Failure renames it back, so the avatar keeps its
			// previous image unless the rename fails.
			boolean bRet = false;
			
			Log.i(TAG, "SaveAvatarThumbnailFileAndUpdateDB()+" );
			
			if( avatarData != null )
			{
				String sBackupFilePath	= null;
				
				File imgFile = new File( avatarData.thumbnailPath );
				if( imgFile != null && imgFile.exists() == true )
				{
					File imgBackup = new File( imgFile.getAbsolutePath() + BACKUP_FILE_SUFFIX );
					imgFile.renameTo(imgBackup);
					
					sBackupFilePath = imgBackup.getAbsolutePath();
				}
				
				// The avatar record is updated only after the thumbnail is written, so a failed
				// write leaves the database unchanged.
				if( SaveAvatarThumbnailFile(avatarData.id) )
				{
					AvatarManager avatarManager	= AvatarManager.getInstance( getApplicationContext() );
					bRet						= avatarManager.updateAvatar( avatarData );
				}
				
				
				if( bRet )
				{
					if( sBackupFilePath != null )
					{
						File backup = new File( sBackupFilePath );
						if( backup != null && backup.exists() )
						{
							backup.delete();
						}
					}
				} else
				{
					Log.e(TAG, "[ERROR] :: failed to SaveAvatarThumbnailFileAndUpdateDB, Resotred thumbnail file" );
					
					if( sBackupFilePath != null )
					{
						File backup = new File( sBackupFilePath );
						if( backup != null && backup.exists() )
						{
							// The original path is rebuilt by removing the suffix:
							// "/a/t.png_backup" becomes "/a/t.png". Any partly written new file
							// there is deleted before the rename.
							File restored = new File( sBackupFilePath.substring( 0, sBackupFilePath.length()-BACKUP_FILE_SUFFIX.length() ) );
							if( restored != null )
							{
								if( restored.exists() )
								{
									restored.delete();
								}
								backup.renameTo(restored);
							}
						}
					}
				}
			}else
			{
				Log.e(TAG, "[ERROR] :: avatarData is null" );
			}

			return bRet;
		}

		//============ save avatar data and thumbnail data ====================
		protected boolean SaveAllAvatarDataFilesAndUpdateDB( AvatarItem avatarData )
		{
			// Same rollback scheme as the thumbnail save, applied to the whole avatar directory.
			// The directory is renamed to a backup, the runtime directory is copied in, the
			// thumbnail is written, and the record is updated. The backup is deleted on success
			// and renamed back on any failure.
			boolean bRet = false;
			
			Log.i(TAG, "SaveAllAvatarDataFilesAndUpdateDB()+" );
			
			if( avatarData != null )
			{
				String avatarDirPath	= null;
				String sRuntimeDirPath	= null;
				AvatarManager avatarManager = null;
				Context appContext		= getApplicationContext();

				avatarDirPath	= AppUtils.getAvatarDir(appContext, avatarData.gender, avatarData.age, avatarData.type).getAbsolutePath();
				sRuntimeDirPath	= AppUtils.getRuntimeDir(appContext).getAbsolutePath();
				// backup current avatar files
				File avatarDir = new File( avatarDirPath );
				File avatarBackup = null;
				String backupFilePath;
				if( avatarDir != null && avatarDir.exists() == true )
				{
					// A rename rather than a copy, so the avatar path is free for copyDirectory
					// and the old files return with a single rename.
					avatarBackup	= new File( avatarDir.getAbsolutePath() + BACKUP_FILE_SUFFIX );
					backupFilePath	= avatarBackup.getAbsolutePath();
					avatarDir.renameTo( avatarBackup );
				}else
				{
					backupFilePath = null;
				}

				// save avatar data
				if( AppUtils.copyDirectory(appContext, sRuntimeDirPath, avatarDirPath) && SaveAvatarThumbnailFile(avatarData.id) )
				{
					// Reached only when the directory copy and then the thumbnail save both
					// succeed; the && skips the thumbnail when the copy fails.
					avatarManager	= AvatarManager.getInstance(appContext);
					bRet			= avatarManager.updateAvatar( avatarData );
				}else
				{
					Log.e(TAG, "[ERROR] :: failed to copy custom face files or save avatar thumbnail" );
				}

				if( bRet )
				{
					if( backupFilePath != null )
					{
						File backup = new File( backupFilePath );
						if( backup != null && backup.exists() )
						{
							AppUtils.deleteRecursively( backup.getAbsolutePath() );
						}
					}
				} else
				{
					Log.e(TAG, "[ERROR] :: failed to SaveAvatarThumbnailFileAndUpdateDB, Resotred avatarData file" );
					if( backupFilePath != null )
					{
						File backup = new File( backupFilePath );
						if( backup != null && backup.exists() )
						{
							// Any partly copied directory at the original path is removed
							// recursively before the backup is renamed back.
							File restored = new File( backupFilePath.substring( 0, backupFilePath.length()-BACKUP_FILE_SUFFIX.length() ) );
							if( restored != null )
							{
								if( restored.exists() )
								{
									AppUtils.deleteRecursively( restored.getAbsolutePath() );
								}
								backup.renameTo(restored);
							}
						}
					}
				}
			}else
			{
				Log.e(TAG, "[ERROR] :: avatarData is null" );
			}

			return bRet;
		}

		/* Remove the avatar's custom face files and save a new thumbnail */
		protected boolean ClearAllAvatarDataFilesAndUpdateDB( AvatarItem avatarData )
		{
			// Custom-face file deletion has no rollback. The thumbnail and the database update
			// still go ahead when no files or directory are found, and only their result decides
			// the return value.
			boolean bRet = false;

			Log.i(TAG, "ClearAllAvatarDataFilesAndUpdateDB()+" );

			if( avatarData != null )
			{
				// remove all custom face files
				String avatarDirPath	= null;

				// Works on the saved avatar directory for this gender, age and type, not on the
				// runtime directory.
				avatarDirPath = AppUtils.getAvatarDir(this, avatarData.gender, avatarData.age, avatarData.type).getAbsolutePath();

				File avatarDir = new File( avatarDirPath );
				if( avatarDir != null && avatarDir.exists() == true && avatarDir.isDirectory() )
				{
					String[] requestList = ClothFileUtil.listCustomFiles(avatarDir.getAbsolutePath());
					if( requestList != null && requestList.length > 0 )
					{
						File curFile;
						for( String curPath : requestList )
						{
							if( curPath != null )
							{
								curFile = new File( curPath );
								if( curFile != null )
								{
									if( curFile.exists() )
									{
										curFile.delete();
									}
								}
							}
						}

					}else
					{
						Log.w( TAG, "[ERROR] :: Not found custom face files." );
					}
				}else
				{
					Log.w( TAG, "[ERROR] :: Not found avatar data directory." );
				}

				// save avatar thumbnail data
				if( SaveAvatarThumbnailFile(avatarData.id) )
				{
					// The record is updated only when the new thumbnail was written; otherwise the
					// method returns false with the face files already gone.
					AvatarManager avatarManager	= AvatarManager.getInstance( getApplicationContext() );
					bRet						= avatarManager.updateAvatar( avatarData );
				}
			}
			return bRet;
		}
		
		/**
		 * CustomFace callback method
		 */
		@Override
		public void OnStartAsyncWork() {
			// Default callbacks only log or do nothing. Subclasses override the ones they need,
			// since this activity is the view's listener.
			Log.i( TAG, "OnStartAsyncWork()+" );

		}

		@Override
		public void OnFinishAsyncWork(Runnable onAfterGL) {
			Log.i( TAG, "OnFinishAsyncWork()+" );

		}

		@Override
		public void OnResultCustomFace(AppUtils.TaskResult taskResult) {
			Log.i( TAG, "OnResultCustomFace()+" );

		}

		@Override
		public void OnOneClick() {

		}

		@Override
		public void OnDoubleClick() {

		}

		/**
		 * Only logs the current cloth ids; a subclass must override it to react to cloth changes.
		 */
		@Override
		public void OnClothChange(int[] CurrentItems) {

			Log.i( TAG, "OnClothChange()+" );

		}

		/**
		 * Only logs; errors reported by the view are otherwise ignored unless a subclass overrides
		 * this.
		 */
		@Override
		public void OnOccurError(AppUtils.TaskResult taskResult) {

			Log.i( TAG, "OnOccurError()+" );
		}

}
