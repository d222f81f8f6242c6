/*
 * Downloads the files of one avatar DownloadItem, looked up by task id in AvatarManager, into the
 * character directory. doInBackground queues a Segment for each file that is missing or not marked
 * downloaded. It sums their sizes from DownloadManager.fetchFileSize, checks free space, then
 * downloads the segments in order with resume on, passing itself as the progress listener.
 * onProgress runs on the worker thread and turns each segment percent into an overall percent
 * using segments, segmentIndex and totalLength. TaskListener gets onStart, onRepeat with a
 * percent, and onFinish with the TaskResult. Any failure deletes every segment file.
 */
package net.torlelix.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import net.torlelix.AppUtils;
import net.torlelix.AppUtils.ApiRequest;
import net.torlelix.AppUtils.TaskResult;
import net.torlelix.fittingmodenative.FittingModeUtils;
import net.torlelix.cache.AvatarManager.DownloadItem;
import net.torlelix.cache.DownloadManager.ProgressListener;

public class DownloadTask extends AsyncTask<Void, Integer, Integer> implements
		ProgressListener {
	private final String TAG = DownloadTask.class.getSimpleName();

	public interface TaskListener {
		void onStart(int taskId);

		void onRepeat(int taskId, int total, int repeatedCnt);

		void onFinish(TaskResult result);
	}

	/**
	 * One file to fetch: its source URL, its destination path, and the length reported by
	 * fetchFileSize (0 if that request failed), used for the space shortfall and for progress
	 * weighting.
	 */
	private class Segment {
		String url;
		String path;
		long length;

		public Segment(String url, String path, long length) {
			this.url = url;
			this.path = path;
			this.length = length;
		}
	}

	/**
	 * Attached to TaskResult.request so the onFinish receiver can tell which task ended.
	 */
	public class TaskInfo extends ApiRequest {
		public final int taskId;

		TaskInfo(int taskId) {
			this.taskId = taskId;
		}
	}

	private TaskResult result = new TaskResult();
	private Context context;
	private TaskListener listener;
	private int taskId;
	private AvatarManager store;
	/**
	 * Set in doInBackground before downloads start and read by onProgress on the same worker
	 * thread; segmentIndex is the segment currently downloading.
	 */
	private ArrayList<Segment> segments;
	private long totalLength;
	private int segmentIndex;

	public DownloadTask(Context context, int taskId, TaskListener listener) {
		this.context = context;
		this.taskId = taskId;
		this.store = AvatarManager.getInstance(this.context);
		this.listener = listener;
	}

	/**
	 * cancel(true) interrupts the worker thread, which downloadFile polls and answers with -2;
	 * AsyncTask then calls onCancelled instead of onPostExecute.
	 */
	public void stop() {
		Log.d(TAG, "StopTask()+");
		if (getStatus() != Status.FINISHED) {
			cancel(true);
		}
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			Log.i(TAG, "OnStartDownload()");
			listener.onStart(taskId);
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		result.request = new TaskInfo(taskId);
		result.resultCode = 0;
		int code;

		if (store != null) {
			DownloadItem item = store.getDownloadItem(taskId);
			if (item != null) {
				segments = new ArrayList<>();

				File baseDir = AppUtils.getCharacterDir(context, item.gender, item.age);
				
				String savePath = baseDir.getAbsolutePath();

				// name of the path segment in front of the .bin file
				String binDir = null;
				String names[] = item.animationUrl.split("/");
				for(int i = 1; i < names.length; i++) {
					if(names[i].contains(".bin")) {
						binDir = names[i - 1];
						break;
					}
				}
				
				File bin = new File(savePath, item.mainFileName);
				File video = new File(savePath, item.resourceFileName);

				// This local sum shadows the field and is copied to this.totalLength only when
				// downloads are about to start.
				long totalLength = 0;
				
				// A file is queued when it is absent or when downloadState is not 1; because
				// downloads resume, an existing partial file is continued rather than restarted.
				if (!bin.exists() || item.downloadState != 1) {
					long length = DownloadManager.fetchFileSize(context, item.animationUrl, true);
					String binFileName = item.mainFileName;
					String binDownloadPath = savePath + File.separator + binFileName;

					segments.add(new Segment(item.animationUrl, binDownloadPath, length));
					totalLength += length;
				}

				if (!video.exists() || item.downloadState != 1) {
					long length = DownloadManager.fetchFileSize(context, item.videoUrl, true);
					String videoFileName = item.resourceFileName;
					String videoDownloadPath = savePath + File.separator + videoFileName;
					
					segments.add(new Segment(item.videoUrl, videoDownloadPath, length));
					totalLength += length;
				}

				long available = FittingModeUtils.getAvailableBytes(new File(savePath));
				
				// Example: 50 MB needed with 30 MB free fails with code 4 and extra set to 20 MB,
				// the shortfall.
				if (totalLength < available) {
					if (!segments.isEmpty()) {
						this.totalLength = totalLength;
						segmentIndex = 0;

						for (Segment segment : segments) {
							code = DownloadManager.downloadFile(context, segment.url, segment.path, true, this);

							// -1 means the segment was fully downloaded
							if (code != -1) {
								// On code 4 from downloadFile the segment's length becomes extra;
								// any failure removes all segment files, including ones finished
								// earlier in this run.
								if (code == 4) {
									result.extra = segment.length;
								}
								deleteFiles();
								result.resultCode = code;
								return result.resultCode;
							}

							segmentIndex++;
						}

						result.resultCode = -1;
					}
					else {
						// -2 when both files already exist.
						result.resultCode = -2;
					}
				} else {
					result.resultCode = 4;
					result.extra = totalLength - available;
				}
			} else {
				result.resultCode = 2;
			}
		}

		// Only full success stamps the item version with the current millisecond time; every other
		// code reaches deleteFiles, which does nothing when segments is null or empty.
		if (result.resultCode == -1)  {
			store.markVersion(taskId, String.valueOf(System.currentTimeMillis()));
			if(result.resultCode != -2) {
    			NetworkUtil.writeLine(AppUtils.getLogDir(context), "[J] ");
			}
		} else {
			deleteFiles();
		}

		return result.resultCode;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (listener != null) {
			Log.i(TAG, "OnRepeatDownload() = " + values[0]);
			// The total passed is fixed at 100, so the third argument is a percentage.
			listener.onRepeat(taskId, 100, values[0]);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (listener != null) {
			Log.i(TAG, "OnFinishDownload()");
			listener.onFinish(this.result);
		}
	}

	@Override
	protected void onCancelled(Integer result) {
		// Cancellation reports -2 whatever doInBackground had set.
		this.result.resultCode = -2;
		if (listener != null) {
			listener.onFinish(this.result);
		}
	}

	@Override
	public void onProgress(int progress) {
		// A zero percent is skipped, as is any call before totalLength is set.
		if(progress > 0 && totalLength > 0) {
			long offsetTotal = 0;
			for (int i = 0; i < segmentIndex; i++) {
				offsetTotal += segments.get(i).length;
			}

			// Example: segments of 300 and 700 bytes (total 1000), with the second at 50%, give
			// (300 + 350) * 100 / 1000 = 65; values at or above 100 are sent as 100.
			int totalProgress = (int) (((offsetTotal + segments.get(segmentIndex).length * progress / 100) * 100) / totalLength);

			if (totalProgress < 100) {
				publishProgress(totalProgress);
			} else {
				publishProgress(100);
			}
		}
	}

	private void deleteFiles() {
		Log.d(TAG, "DeleteDownloadFiles()+");
		if (segments != null) {
			for (Segment segment : segments) {
				File file = new File(segment.path);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}
}
