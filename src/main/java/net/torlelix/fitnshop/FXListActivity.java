/*
 * Hosts a list screen and a QR capture screen inside one container, choosing which ones to show
 * from the "request_code" int extra (30, 31, 33 or 34), and returns the user's choice to the
 * calling activity. onCreate stores that code in requestType and initFragment adds the fragments.
 * Fragment events then arrive at listListener or qrListener, which either finish with a result
 * through finishWithResult, start a DownloadTask via startDownload, or start a DownloadTask2 for a
 * video id via startQrRealTask. Both download paths share the progressDialog field, alertDialog
 * holds the one tracked alert, and onDestroy stops any running task and dismisses both dialogs.
 * requestType must be set before any listener or finishWithResult runs, because they branch on it.
 */
package net.torlelix.fitnshop;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.RelativeLayout;

import com.fitnshop.fixou.R;

import net.torlelix.cache.DownloadTask;
import net.torlelix.cache.DownloadTask2;
import net.torlelix.fitnshop.cache.DiskCache;
import net.torlelix.fitnshop.cache.ImageLoader;
import net.torlelix.fitnshop.dialog.ConfirmDialog;
import net.torlelix.fitnshop.home.AddMirrorVideoFragment;
import net.torlelix.fitnshop.home.BaseFragment;
import net.torlelix.fitnshop.home.ItemSelectFragment;
import net.torlelix.fittingmodenative.dialog.ProgressDialog;
import net.torlelix.AppUtils.TaskResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A result-returning activity. It ends through finishWithResult, which sets the result intent and
 * calls finish(). initFragment also calls finish() when the request code is unknown.
 */
public class FXListActivity extends Activity {
    private final String logTag               = FXListActivity.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult for the gallery pick, and matched in
     * onActivityResult to tell that result apart from the others.
     */
    private final int REQUEST_CODE_GALLERY_IMAGE = 101;

    private RelativeLayout fragmentContainer;

    /**
     * Used both as the target of every fragment add and in getCurrentFragment, so the "current"
     * fragment is the most recently added fragment in this container.
     */
    private final int containerId               = R.id.list_activity_fragment_container;

    private ImageLoader   imageCache;

    /**
     * Stays -1 until onCreate reads the extra. finishWithResult, qrListener and onActivityResult
     * compare it against 31 and 34 to decide how to finish.
     */
    private int requestType = -1;

    /**
     * Shared by the DownloadTask and DownloadTask2 flows. Every dismiss is followed by setting it
     * to null, so a null value means no progress dialog is showing.
     */
    private ProgressDialog progressDialog;
    private ConfirmDialog alertDialog;

    /**
     * Holds the running list download. startDownload stops any previous one before starting a new
     * one, and onFinish clears it.
     */
    private DownloadTask    downloadTask;
    /**
     * Holds the running QR data request. startQrRealTask stops any previous one first, and a
     * cancel from the progress dialog stops and clears it.
     */
    private DownloadTask2   qrRealTask;

    // download task TaskListener
    private DownloadTask.TaskListener downloadListener = new DownloadTask.TaskListener() {
        // Only resets the bar. The dialog itself is created and shown by startDownload.
        @Override
        public void onStart(int taskId) {
            if (progressDialog != null) {
                progressDialog.setProgress(0);     // 다운로드 시작 시 progress bar 초기화
            }
        }

        @Override
        public void onRepeat(int taskId, int fileSize, int percent) {
            if (progressDialog != null)
                progressDialog.setProgress(percent);
        }

        // Dismisses the progress dialog before branching, so it closes on success, on an existing
        // file and on failure alike.
        @Override
        public void onFinish(TaskResult taskResult) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The task id is read from the request info carried in the result and is passed on to
            // the list fragment so it can mark that item as complete.
            int taskId = ((DownloadTask.TaskInfo) taskResult.request).taskId;
            // -1 is treated as success, -2 as "already present" with no dialog, and every other
            // code goes to handleDownloadError.
            if (taskResult.resultCode == -1) {
                // 다운로드 성공 & 기존 다운로드시 처리
                FragmentManager fragmentManager = getFragmentManager();
                Fragment curFragment = getCurrentFragment();

                // The list fragment is only told about the completion when it is still on top; if
                // the capture screen covers it, the notification is skipped.
                if (curFragment != null && curFragment instanceof ItemSelectFragment) {
                    // 현재 화면이 아이템 선택화면일때의 처리
                    ((ItemSelectFragment) fragmentManager.findFragmentByTag(ItemSelectFragment.TAG)).notifyDownloadComplete(taskId);
                }
            } else if (taskResult.resultCode == -2) {
                // 파일이 이미 존재할 때는 다이얼로그를 띄우지 않는다.
            } else {
                // 실패
                handleDownloadError(taskResult);
            }

            // Cleared so that the next startDownload does not call stop() on a task that has
            // already finished.
            downloadTask = null;
        }
    };

    // 온라인 컨텐츠 선택/삭제/다운로드 요청 리스너
    private ItemSelectFragment.OnSelectionListener listListener
            = new ItemSelectFragment.OnSelectionListener() {
            @Override
            public void onSelectionSaved(int requestType, String jsonString) {
                Log.i(logTag, "OnExitRecyclerViewFragment()");
                // Both 30 and 31 finish with fitting mode 0, while 33 finishes with 1. The mode
                // goes into the "set_fitting_mode" extra next to the JSON string.
                switch (requestType) {
                    case 30:
                    case 31:
                        finishWithResult(RESULT_OK, 0, jsonString, false);
                        break;
                    case 33:
                        finishWithResult(RESULT_OK, 1, jsonString, false);
                        break;

                    default:        // error
                        Log.e(logTag, "[ERROR] :: wrong listType: " + requestType);
                        break;
                }
            }

            @Override
            public void onAddItemRequested(int requestType, int gender, int age) {
                Log.i(logTag, "OnAddItem()");
                // For 30 and 31 this opens the QR capture screen, asking for camera permission
                // first if needed. For 33 it finishes at once with the list fragment's best
                // selection.
                switch(requestType) {
                    case 30:
                    case 31:
                        // Checked before opening the camera screen; when offline, the network
                        // error dialog (code 10) is shown instead.
                        if (DeviceUtils.isNetworkConnected(getApplicationContext())) {
                            // QR코드 촬영전에 카메라 권한 체크
                            boolean hasPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                                    ContextCompat.checkSelfPermission(getApplicationContext(),
                                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED);

                            // hasPermission is true below Android M, where runtime permissions do
                            // not exist; otherwise it is true unless the check returns
                            // PERMISSION_DENIED.
                            if (hasPermission) {
                                AddMirrorVideoFragment fragment = new AddMirrorVideoFragment();
                                fragment.setListener(qrListener);
                                addFragment(fragment, 0);
                            } else {
                                // In this dialog the second button is OK (asks for the permission)
                                // and the first is Cancel. The delete dialog below uses the
                                // opposite order.
                                ConfirmDialog confirmDialog = new ConfirmDialog(FXListActivity.this, 2);
                                confirmDialog.setTitleText(null);
                                confirmDialog.setMessage(getResources().getString(R.string.camera_access_required));
                                confirmDialog.setSecondButtonText(getResources().getString(R.string.dialog_ok));
                                confirmDialog.setFirstButtonText(getResources().getString(R.string.dialog_cancel));
                                confirmDialog.setButtonListener(new ConfirmDialog.ConfirmButtonListener() {
                                    @Override
                                    public void onFirstButtonClick(ConfirmDialog confirmDialog) {
                                        confirmDialog.dismiss();
                                    }

                                    @Override
                                    public void onSecondButtonClick(ConfirmDialog confirmDialog) {
                                        // The grant result arrives in onRequestPermissionsResult,
                                        // which opens the capture screen only when the permission
                                        // was granted.
                                        ActivityCompat.requestPermissions(FXListActivity.this,
                                                new String[]{Manifest.permission.CAMERA},
                                                0);

                                        confirmDialog.dismiss();
                                    }
                                });

                                confirmDialog.show();
                            }
                        } else {
                            showQrErrorDialog(10, null);
                        }
                        break;
                    case 33:
                        // Only acts when the list fragment is on top; otherwise nothing happens
                        // and the activity stays open.
                        Fragment curFragment = getCurrentFragment();

                        if (curFragment != null && curFragment instanceof ItemSelectFragment) {
                            String avatarString = ((ItemSelectFragment) curFragment).applyBestSelection();
                            // Fitting mode 7 marks this result as coming from the best-selection
                            // button rather than from a saved selection.
                            finishWithResult(RESULT_OK, 7, avatarString, false);
                        }
                        break;

                    default:       // error
                        Log.e(logTag, "[ERROR] :: wrong listType: " + requestType);
                        break;
                }
            }

            @Override
            public void onItemDeleteRequested(final int requestType, final int position) {
                Resources resources = getResources();
                String confirmMessage = null;

                // 삭제 확인 메시지 선택
                switch (requestType) {
                    case 30:
                    case 31:
                        confirmMessage = resources.getString(R.string.mirror_setting_ask_delete_video);
                        break;
                    case 33:
                        confirmMessage = resources.getString(R.string.avatar_list_ask_delete_avatar);
                        break;

                    default:        // error
                        Log.e(logTag, "[ERROR] :: wrong request type: " + requestType);
                        // Returns without a dialog for unknown types, so nothing can be deleted
                        // for them.
                        return;
                }

                // show confirm dialog
                ConfirmDialog confirmDialog = new ConfirmDialog(FXListActivity.this, 2);
                confirmDialog.setTitleText(null);
                confirmDialog.setMessage(confirmMessage);
                // Here the first button is OK and performs the delete, and the second only closes
                // the dialog.
                confirmDialog.setFirstButtonText(resources.getString(R.string.dialog_ok));
                confirmDialog.setSecondButtonText(resources.getString(R.string.dialog_cancel));
                confirmDialog.setButtonListener(new ConfirmDialog.ConfirmButtonListener() {
                    @Override
                    public void onFirstButtonClick(ConfirmDialog confirmDialog) {
                        confirmDialog.dismiss();
                        // The current fragment is looked up again at click time because the screen
                        // may have changed while the dialog was open.
                        Fragment curFragment = getCurrentFragment();

                        if (curFragment != null && curFragment instanceof ItemSelectFragment)
                            ((ItemSelectFragment) curFragment).deleteItem(requestType, position);
                    }

                    @Override
                    public void onSecondButtonClick(ConfirmDialog confirmDialog) {
                        confirmDialog.dismiss();
                    }
                });

                confirmDialog.show();
            }

            @Override
            public void onDownloadRequested(int requestType) {
                startDownload(requestType);
            }
    };

    // QR 코드 촬영 화면 리스너
    private AddMirrorVideoFragment.Listener qrListener = new AddMirrorVideoFragment.Listener() {
        @Override
        public void onCloseRequested(boolean fromHome) {
            Log.d(logTag, "OnExitAddMirrorVideoView()");

            clearFragmentStack();
            if (requestType == 34) {
                finishWithResult(RESULT_CANCELED, -1, null, false);
            } else if (requestType == 31) {
                // Only the type-31 path forwards fromHome, so that finishWithResult can add the
                // "from_home" extra.
                finishWithResult(RESULT_CANCELED, -1, null, fromHome);
            }
        }

        @Override
        public void onVideoReady(String videoId, boolean fromHome) {
            Log.d(logTag, "OnResultOfDecodingQRCode, result: " + videoId);

            // Type 34 hands the raw video id back as "clothes_info" without any download; a null
            // id shows the wrong-QR dialog (code 3) and keeps the capture screen open.
            if (requestType == 34) {      // 아바타 선택 화면에서 의류 선택시
                if (videoId == null) {
                    showQrErrorDialog(3, null);
                } else {
                    clearFragmentStack();
                    finishWithResult(RESULT_OK, -1, videoId, false);
                }
            } else {
                // The stack is cleared first so that the list fragment is current when
                // handleQrRealDataResult later looks for it to save the selection.
                clearFragmentStack();
                if (!DeviceUtils.isNetworkConnected(FXListActivity.this)) {
                    // Started from home and offline, the user gets Cancel (finish cancelled, with
                    // from_home) or Retry, which opens a new mirrored capture screen.
                    if (fromHome) {
                        Resources resources = getResources();
                        String title = resources.getString(R.string.dialog_title_network_error);
                        String msg = resources.getString(R.string.dialog_message_network_error);

                        // show confirm dialog
                        showAlertDialog(title, msg,
                                2,
                                resources.getString(R.string.dialog_cancel),
                                resources.getString(R.string.dialog_retry),
                                new ConfirmDialog.ConfirmButtonListener() {
                                    @Override
                                    public void onFirstButtonClick(ConfirmDialog confirmDialog) {
                                        if (confirmDialog != null) {
                                            confirmDialog.dismiss();
                                            finishWithResult(Activity.RESULT_CANCELED, 0, null, fromHome);
                                        }
                                    }

                                    @Override
                                    public void onSecondButtonClick(ConfirmDialog confirmDialog) {
                                        if (confirmDialog != null) {
                                            confirmDialog.dismiss();
                                            AddMirrorVideoFragment fragment = new AddMirrorVideoFragment();
                                            fragment.setListener(qrListener);
                                            fragment.setMirrored(true);
                                            addFragment(fragment, 0);
                                        }
                                    }
                                });
                    } else {
                        showQrErrorDialog(10, null);
                    }
                } else if (videoId != null) {
                    // 서버에 요청해서 videoID로부터 실제 데이터를 다운로드
                    Context context = getApplicationContext();
                    // startQrRealTask checks the network again and stops any earlier qrRealTask
                    // before starting this one.
                    startQrRealTask(context, videoId, new DownloadTask2.DownloadListener() {
                        @Override
                        public void onStart(String videoName) {
                            Log.d(logTag, "OnStartQRRealTask()");
                            if (FXListActivity.this.progressDialog != null) {
                                FXListActivity.this.progressDialog.dismiss();   // 기존 프로그레스바가 있다면 제거
                                FXListActivity.this.progressDialog = null;
                            }

                            // The progress dialog is created when the task reports its start,
                            // replacing any dialog still open. Cancelling it stops qrRealTask so
                            // that no completion follows.
                            FXListActivity.this.progressDialog = new ProgressDialog(FXListActivity.this);
                            FXListActivity.this.progressDialog.setTitleText(FXListActivity.this.getResources().getString(R.string.downloading));
                            FXListActivity.this.progressDialog.setProgress(0);   // 다운로드 시작 시 progress bar 초기화
                            FXListActivity.this.progressDialog.setCancelListener(new ProgressDialog.CancelListener() {
                                @Override
                                public void onCancel() {
                                    Log.d(logTag, "OnCancel() - QRRealDataTask");
                                    if (FXListActivity.this.qrRealTask != null) {
                                        FXListActivity.this.qrRealTask.stopTask();
                                        FXListActivity.this.qrRealTask = null;
                                    }

                                    if (FXListActivity.this.progressDialog != null) {
                                        FXListActivity.this.progressDialog.dismiss();
                                        FXListActivity.this.progressDialog = null;
                                    }
                                }
                            });
                            FXListActivity.this.progressDialog.show();
                        }

                        @Override
                        public void onProgress(String videoName, int fileSize, int percent) {
                            if (FXListActivity.this.progressDialog != null)
                                FXListActivity.this.progressDialog.setProgress(percent);
                        }

                        @Override
                        public void onComplete(DownloadTask2.TaskResult taskResult) {
                            Log.d(logTag, "OnFinishQRRealTask()");

                            if (FXListActivity.this.progressDialog != null) {
                                FXListActivity.this.progressDialog.dismiss();
                                FXListActivity.this.progressDialog = null;
                            }

                            // Runs after the dialog is gone, so the result handling may open an
                            // error dialog or finish the activity.
                            handleQrRealDataResult(taskResult);
                        }
                    });
                } else {
                    showQrErrorDialog(3, null);
                }
            }
        }

        @Override
        public void onGalleryRequested() {
            Log.d(logTag, "OnGoToGallery()");

            // The picked image comes back in onActivityResult under REQUEST_CODE_GALLERY_IMAGE,
            // where the QR code is read from it.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_GALLERY_IMAGE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(logTag, "onCreate()");
        setContentView(R.layout.activity_fx_list);

        // When there is no extra, requestType stays -1 and initFragment falls to its default
        // branch, which finishes the activity.
        Intent intent = getIntent();
        if (intent != null) {
            requestType = intent.getIntExtra("request_code", -1);
            initFragment(requestType);
        }
    }

    public void initFragment(int requestType) {
        // The image cache is built before the switch because ItemSelectFragment receives it in its
        // constructor.
        fragmentContainer = (RelativeLayout) findViewById(R.id.list_activity_fragment_container);

        // image loader(image cache) initialize
        ImageLoader.Config config   = new ImageLoader.Config();
        config.maxMemoryCount       = 30;
        // Memory cap is 15% of the maximum heap; for example, a 268435456-byte heap gives
        // Math.round(0.15f * 268435456) = 40265318 bytes, about 38 MiB.
        config.maxMemorySize        = Math.round(0.15f * Runtime.getRuntime().maxMemory());
        config.diskConfig           = new DiskCache.CacheConfig();
        config.diskConfig.dirName   = "FNS_NATIVE_DISK_CACHE";
        // 10485760 bytes is 10 * 1024 * 1024, so the disk cache is capped at 10 MiB.
        config.diskConfig.maxSize   = 10485760L;

        imageCache = new ImageLoader(this, "FNS_NATIVE", config);

        // For 30, 31 and 33 the list fragment is added with flag 1, meaning no back-stack entry,
        // so later stack clears and back presses leave it in place.
        switch(requestType) {
            case 30:
            case 31:
            case 33: {
                String json = null;

                Intent intent = getIntent();
                if (intent != null)
                    json = intent.getStringExtra("json_selected_items_info");

                ItemSelectFragment recyclerViewFragment
                        = new ItemSelectFragment(requestType, listListener, json, imageCache);
                addFragment(recyclerViewFragment, 1);
                // Type 31 opens the capture screen straight away on top of the list, mirrored
                // according to "from_home" in the passed JSON; if parsing fails, fromHome stays
                // false.
                if (requestType == 31) {
                    boolean fromHome = false;
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        fromHome = jsonObject.getBoolean("from_home");
                    } catch (JSONException e) {
                        Log.e(logTag, "[ERROR] :: RecyclerViewFragment(), invalid JSON");
                        e.printStackTrace();
                    }
                    AddMirrorVideoFragment addMirrorVideoFragment = new AddMirrorVideoFragment();
                    addMirrorVideoFragment.setListener(qrListener);
                    addMirrorVideoFragment.setMirrored(fromHome);
                    addFragment(addMirrorVideoFragment, 0);
                }
            } break;

            // Type 34 shows only the capture screen on the back stack, with no list underneath, so
            // every way out of it finishes the activity.
            case 34: {
                AddMirrorVideoFragment addMirrorVideoFragment = new AddMirrorVideoFragment();
                addMirrorVideoFragment.setListener(qrListener);
                addFragment(addMirrorVideoFragment, 0);
            } break;
            default:
                Log.e(logTag, "[ERROR] :: wrong requestCode: " + requestType);
                finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(logTag, "onResume()+");

        // Reapplied on every resume, since returning from the gallery or a dialog can bring the
        // system bars back.
        DeviceUtils.setImmersiveMode(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(logTag, "onPause()+");
    }

    /**
     * back 버튼 클릭시 현재 프래그먼트의 핸들링 처리. 현재 프래그먼트가 처리하지 않으면 기본 동작을 수행한다.
     */
    @Override
    public void onBackPressed() {
        Log.i(logTag, "OnBackPressed()");
        Fragment fragment = getCurrentFragment();

        // A BaseFragment gets the first chance to consume the back press; the default behaviour
        // (popping the back stack or finishing) runs only when it returns false.
        if (fragment != null && fragment instanceof BaseFragment) {
            boolean handled = ((BaseFragment) fragment).onBackPressed();
            if (!handled)
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the image cache, stops both tasks so their listeners do not fire on a destroyed
        // activity, and dismisses both dialogs so none outlives its window.
        super.onDestroy();

        Log.e(logTag, "onDestroy()");

        if (imageCache != null) {
            imageCache.destroy();
            imageCache = null;
        }

        if (downloadTask != null) {
            downloadTask.stop();
            downloadTask = null;
        }

        if (qrRealTask != null) {
            qrRealTask.stopTask();
            qrRealTask = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (alertDialog != null) {
            if (alertDialog.isShowing())
                alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * 현재 preview 대신에 다른 컨텐츠 프래그먼트를 추가한다.
     *
     * @param newFragment    새롭게 추가될 프래그먼트
     * @param fragmentFlag   현재 프래그먼트를 남기는 작업 수행 여부
     */
    private void addFragment(BaseFragment newFragment, int fragmentFlag) {
        Log.d(logTag, "AddFragment()+, fragmentFlag: " + fragmentFlag);

        if (newFragment != null) {
            // The tag serves as both the fragment tag and the back-stack entry name;
            // clearFragmentStack depends on that to find each entry's fragment with
            // findFragmentByTag.
            String tag = newFragment.getFragmentTag();
            // Flag 0 adds the fragment and records a back-stack entry named with its tag, so Back
            // or clearFragmentStack can remove it. Any other flag first clears the stack and adds
            // the fragment without an entry.
            switch(fragmentFlag) {
                case 0:     // 백스택에 추가
                {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_NONE);

                    transaction.add(containerId, newFragment, tag);
                    transaction.addToBackStack(tag);
                    transaction.commit();
                }
                break;
                default:
                    // 기존 스택에 프래그먼트 초기화하고 실행 (바로 이전 화면으로 돌아가지 못한다)
                    clearFragmentStack();

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_NONE);

                    transaction.add(containerId, newFragment, tag);
                    transaction.commit();
                    break;
            }
        }
    }

    private void clearFragmentStack() {
        Log.d(logTag, "ClearFragmentStack");
        // 남아있는 fragment stack 제거
        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Each pass looks up the fragment named by the bottom entry, pops the back stack
        // immediately, and queues a removal in one transaction. That transaction is committed
        // after the loop, even when the stack was already empty.
        int stackSize = fragmentManager.getBackStackEntryCount();
        if (stackSize > 0) {
            Log.e(logTag, "Remaing stack size(before) : " + stackSize);

            for (int i = 0 ; i < stackSize; i++) {
                Fragment stackFragment
                        = fragmentManager.findFragmentByTag(
                        fragmentManager.getBackStackEntryAt(0).getName());
                Log.e(logTag, "Remove remaing stackFragment : " + stackFragment.getTag());

                fragmentManager.popBackStackImmediate();
                transaction.remove(stackFragment);
            }

            Log.e(logTag, "Remaing stack size(after) : " + fragmentManager.getBackStackEntryCount());
        }
        transaction.commit();
    }
    /**
     * get current displayed fragment instance
     */
    private Fragment getCurrentFragment() {
        // Returns null when nothing is in the container; callers check for null or use instanceof
        // before casting.
        return getFragmentManager().findFragmentById(containerId);
    }

    // calling activity에 결과를 전달하고 액티비티를 종료한다.
    private void finishWithResult(int resultCode, int intValue, String data, boolean fromHome) {
        // With RESULT_OK, type 34 returns only "clothes_info", and every other type returns
        // "set_fitting_mode" = intValue plus "json_selected_items_info" = data. For non-OK results
        // intValue and data are ignored.
        if (resultCode == RESULT_OK) {
            Intent returnIntent = new Intent();

            if (requestType == 34) {
                returnIntent.putExtra("clothes_info", data);
                setResult(RESULT_OK, returnIntent);
            } else {
                returnIntent.putExtra("set_fitting_mode", intValue);
                returnIntent.putExtra("json_selected_items_info", data);
                setResult(RESULT_OK, returnIntent);
            }
        } else if (fromHome) {
            // Only a cancelled type-31 request started from home carries "from_home" = true; every
            // other non-OK result gets an empty intent.
            if (requestType == 31) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("from_home", fromHome);
                setResult(resultCode, returnIntent);
            } else {
                // provide result to calling activity
                setResult(resultCode, new Intent());
            }
        } else {
            // provide result to calling activity
            setResult(resultCode, new Intent());
        }

        finish();
    }

    /**
     * 다운로드 태스크를 실행한다.
     *
     * @param type  다운로드할 대상 타입
     */
    private void startDownload(final int type) {
        // When offline, a Retry/Cancel dialog replaces the download; Retry calls this method
        // again, so the network is checked once more on each attempt.
        if (DeviceUtils.isNetworkConnected(this)) {
            if (downloadTask != null) {
                downloadTask.stop();
                downloadTask = null;
            }

            // The dialog is built and given its cancel listener before the task starts, and it is
            // shown right after, so onStart and onRepeat find it non-null.
            progressDialog = new ProgressDialog(FXListActivity.this);
            progressDialog.setTitleText(getResources().getString(R.string.downloading));
            progressDialog.setProgress(0);   // 다운로드 시작 시 progress bar 초기화
            progressDialog.setCancelListener(new ProgressDialog.CancelListener() {
                @Override
                public void onCancel() {
                    // 기존 다운로드 태스크의 진행상황을 멈춘다.
                    if (FXListActivity.this.downloadTask != null) {
                        FXListActivity.this.downloadTask.stop();
                        FXListActivity.this.downloadTask = null;
                    }

                    FXListActivity.this.progressDialog.dismiss();
                    FXListActivity.this.progressDialog = null;
                }
            });

            downloadTask = startDownloadTask(type, downloadListener);
            progressDialog.show();
        } else {
            Resources resources = getResources();
            showAlertDialog(resources.getString(R.string.dialog_title_network_error),
                    resources.getString(R.string.dialog_message_network_error),
                    2,
                    resources.getString(R.string.dialog_retry),
                    resources.getString(R.string.dialog_cancel),
                    new ConfirmDialog.ConfirmButtonListener() {
                        @Override
                        public void onFirstButtonClick(ConfirmDialog confirmDialog) {
                            if (confirmDialog != null)
                                confirmDialog.dismiss();

                            startDownload(type);
                        }

                        @Override
                        public void onSecondButtonClick(ConfirmDialog confirmDialog) {
                            if (confirmDialog != null)
                                confirmDialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Only one alert is tracked: any earlier one is dismissed and replaced. Outside taps cannot
     * close it, and the second button text is set only for type 2, the two-button layout.
     */
    public void showAlertDialog(String title, String msg, int type, String firstBtnText, String secondBtnText,
                                ConfirmDialog.ConfirmButtonListener listener) {
        // 기존 Alert dialog가 있을 때 해제한다.
        if (FXListActivity.this.alertDialog != null) {
            if (FXListActivity.this.alertDialog.isShowing())
                FXListActivity.this.alertDialog.dismiss();

            FXListActivity.this.alertDialog = null;
        }

        FXListActivity.this.alertDialog = new ConfirmDialog(FXListActivity.this, type);
        FXListActivity.this.alertDialog.setCanceledOnTouchOutside(false);
        FXListActivity.this.alertDialog.setTitleText(title);
        FXListActivity.this.alertDialog.setMessage(msg);
        FXListActivity.this.alertDialog.setFirstButtonText(firstBtnText);
        if (type == 2)
            FXListActivity.this.alertDialog.setSecondButtonText(secondBtnText);
        FXListActivity.this.alertDialog.setButtonListener(listener);

        FXListActivity.this.alertDialog.show();
    }

    /**
     * QRcode 인식이 실패하였을 경우 사용자에게 알리기
     *
     */
    private void showQrErrorDialog(int returnCode, Object obj) {
        Log.i(logTag, "ShowQRCodeDownloadErrorDialog()+, resultCode: " + returnCode);

        String title;
        String msg;

        Resources resources = getResources();
        // Maps result codes to text: 2 and 3 mean a wrong QR code; 10, 11, 13 and 14 a network
        // error; 12 an expired download; 5 an already existing video; 4 low storage; anything else
        // a generic retry message.
        switch (returnCode) {
            case 2:
            case 3:
                title = resources.getString(R.string.qrcode_wrong_title);
                msg = resources.getString(R.string.qrcode_wrong);
                break;
            case 10:
            case 11:
            case 13:
            case 14:
                title = resources.getString(R.string.dialog_title_network_error);
                msg = resources.getString(R.string.dialog_message_network_error);
                break;
            case 12:
                title = resources.getString(R.string.download_expired);
                msg = resources.getString(R.string.download_expired_record_again);
                break;
            case 5: {
                title = resources.getString(R.string.download_fail);
                msg = resources.getString(R.string.already_exist_video);
            } break;
            case 4: {
                // For code 4, obj is unboxed to a long and formatted by DeviceUtils.formatSize
                // into the storage message; handleQrRealDataResult supplies it from the task's
                // extra.
                String strSize = (obj != null) ? DeviceUtils.formatSize((long) obj) : null;

                title = resources.getString(R.string.storage_space_error_title);
                msg = String.format(resources.getString(R.string.storage_space_error), strSize);
            } break;
            default:
                title = resources.getString(R.string.download_fail);
                msg = resources.getString(R.string.download_failed_retry);
            break;
        }

        // Always a single Confirm button (type 1), so the second-button handler has nothing to do.
        showAlertDialog(title, msg,
                1, resources.getString(R.string.confirm), null,
                new ConfirmDialog.ConfirmButtonListener() {
                    @Override
                    public void onFirstButtonClick(ConfirmDialog confirmDialog) {
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                    }

                    @Override
                    public void onSecondButtonClick(ConfirmDialog confirmDialog) {    }
                });
    }
    /**
     * 다운로드 오류를 적절한 다이얼로그로 화면에 출력한다.
     *
     * @param taskResult    다운로드 태스크의 결과
     */
    private void handleDownloadError(TaskResult taskResult) {
        // title, msg and listener stay null unless the list fragment is current, and the check at
        // the end then shows no dialog at all.
        String title = null;
        String msg = null;

        int buttonType = 1;
        String btnText1 = null;
        String btnText2 = null;
        ConfirmDialog.ConfirmButtonListener listener = null;

        Resources res   = getResources();
        Fragment fragment = getCurrentFragment();

        // The failed task's id is kept so that Retry can pass it back to startDownload as the
        // download type.
        int taskID = ((DownloadTask.TaskInfo) taskResult.request).taskId;

        if (fragment instanceof ItemSelectFragment) {
            switch(taskResult.resultCode) {
                // Network codes 10, 13 and 14 get a Retry/Cancel dialog, where Retry restarts the
                // download through startDownload.
                case 10:    // 네트워크 오류
                case 13:
                case 14:
                    // 네트워크 에러일 경우 다시 시도 여부 선택하게 설정
                    title       = res.getString(R.string.dialog_title_network_error);
                    msg         = res.getString(R.string.dialog_message_network_error);
                    buttonType  = 2;
                    btnText1    = res.getString(R.string.dialog_retry);
                    btnText2    = res.getString(R.string.dialog_cancel);
                    listener    = new ConfirmDialog.ConfirmButtonListener() {
                        @Override
                        public void onFirstButtonClick(ConfirmDialog confirmDialog) {
                            if (confirmDialog != null)
                                confirmDialog.dismiss();

                            startDownload(taskID);
                        }

                        @Override
                        public void onSecondButtonClick(ConfirmDialog confirmDialog) {
                            if (confirmDialog != null)
                                confirmDialog.dismiss();
                        }
                    };
                    break;
                case 4:     // 공간 부족
                    long fileSize = 0L;
                    // The needed size comes from the result's extra only when it is a Long;
                    // otherwise 0 is formatted, so the message still renders.
                    if (taskResult.extra != null && taskResult.extra instanceof Long)
                        fileSize = (long) taskResult.extra;

                    String strSize = DeviceUtils.formatSize(fileSize);

                    title = res.getString(R.string.storage_space_error_title);
                    msg = String.format(res.getString(R.string.storage_space_error), strSize);

                    buttonType = 1;
                    btnText1 = res.getString(R.string.confirm);
                    listener = new ConfirmDialog.ConfirmButtonListener() {
                        @Override
                        public void onFirstButtonClick(ConfirmDialog confirmDialog) {
                            if (confirmDialog != null)
                                confirmDialog.dismiss();
                        }

                        @Override
                        public void onSecondButtonClick(ConfirmDialog confirmDialog) {
                            if (confirmDialog != null)
                                confirmDialog.dismiss();
                        }
                    };
                    break;
                default:    // 알수 없는 에러 코드 처리
                    // Unknown codes show a literal title with the numeric code, for example "Error
                    // code : 7" for result code 7.
                    title = "Unknown";
                    msg = "Error code : " + taskResult.resultCode;
                    buttonType = 1;
                    btnText1 = res.getString(R.string.confirm);
                    listener = new ConfirmDialog.ConfirmButtonListener() {
                        @Override
                        public void onFirstButtonClick(ConfirmDialog confirmDialog) {
                            if (confirmDialog != null)
                                confirmDialog.dismiss();
                        }

                        @Override
                        public void onSecondButtonClick(ConfirmDialog confirmDialog) {
                            if (confirmDialog != null)
                                confirmDialog.dismiss();
                        }
                    };
                    break;
            }
        }

        // show alert dialog depending on state
        if (title != null && msg != null && listener != null) {
            showAlertDialog(title, msg, buttonType, btnText1, btnText2, listener);
        }
    }

    private DownloadTask startDownloadTask(int type, DownloadTask.TaskListener listener) {
        DownloadTask task = new DownloadTask(this, type, listener);

        // Runs on the shared thread pool instead of AsyncTask's default serial executor, so it
        // does not wait behind other AsyncTasks in the process.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return task;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled or failed result from any request other than the gallery closes the capture
        // screen; for type 34 it also finishes the activity cancelled. A cancelled gallery pick
        // leaves the capture screen open.
        if (resultCode != RESULT_OK) {
            Log.e(logTag, "onActivityResult(), resultCode != RESULT_OK");
            if (requestCode != REQUEST_CODE_GALLERY_IMAGE) {
                Fragment fragment = getCurrentFragment();

                if (fragment != null && fragment instanceof AddMirrorVideoFragment) {
                    clearFragmentStack();

                    if (requestType == 34) {
                        finishWithResult(RESULT_CANCELED, -1, null, false);
                    }
                }
            }
        }
        else {
            switch(requestCode) {
                case REQUEST_CODE_GALLERY_IMAGE: {
                    Log.d(logTag, "onActivityResult(), REQUEST_CODE_GALLERY_IMAGE");
                    Fragment fragment = getCurrentFragment();
                    if (fragment != null && fragment instanceof AddMirrorVideoFragment) {
                        AddMirrorVideoFragment addMirrorVideoFragment = (AddMirrorVideoFragment) fragment;

                        // 선택된 이미지에서 QR 코드를 읽는다
                        Message msgFromPath
                                = intent != null ? addMirrorVideoFragment
                                .createMessage(addMirrorVideoFragment.resolvePath(intent.getData())) : null;

                        // Type 34 clears the stack only on success, so after a failed decode the
                        // capture screen stays open for another try.
                        if (requestType == 34) {
                            if (msgFromPath != null && msgFromPath.what == 1) {
                                String videoID = (msgFromPath.obj != null) ? (String) msgFromPath.obj : null;

                                clearFragmentStack();

                                // 아바타 의류 변경 요청 결과를 전달
                                finishWithResult(RESULT_OK, -1, videoID, false);
                            } else {
                                // error
                                showQrErrorDialog(3, null);
                            }
                        } else {
                            // Other types clear the stack before checking the decode result, so
                            // the list fragment is current both for the later save and for any
                            // error dialog.
                            clearFragmentStack();
                            if (msgFromPath != null && msgFromPath.what == 1) {
                                String videoID = (msgFromPath.obj != null) ? (String) msgFromPath.obj : null;

                                // 서버에 요청해서 videoID로부터 실제 데이터를 다운로드
                                startQrRealTask(getApplicationContext(), videoID, new DownloadTask2.DownloadListener() {
                                    @Override
                                    public void onStart(String videoName) {
                                        Log.d(logTag, "OnStartQRRealTask()");
                                        if (FXListActivity.this.progressDialog != null) {
                                            FXListActivity.this.progressDialog.dismiss();   // 기존 프로그레스바가 있다면 제거
                                            FXListActivity.this.progressDialog = null;
                                        }

                                        FXListActivity.this.progressDialog = new ProgressDialog(FXListActivity.this);
                                        FXListActivity.this.progressDialog.setTitleText(FXListActivity.this.getResources().getString(R.string.downloading));
                                        FXListActivity.this.progressDialog.setProgress(0);   // 다운로드 시작 시 progress bar 초기화
                                        FXListActivity.this.progressDialog.setCancelListener(new ProgressDialog.CancelListener() {
                                            @Override
                                            public void onCancel() {
                                                Log.d(logTag, "OnCancel() - QRRealDataTask");
                                                if (FXListActivity.this.qrRealTask != null) {
                                                    FXListActivity.this.qrRealTask.stopTask();
                                                    FXListActivity.this.qrRealTask = null;
                                                }

                                                if (FXListActivity.this.progressDialog != null) {
                                                    FXListActivity.this.progressDialog.dismiss();
                                                    FXListActivity.this.progressDialog = null;
                                                }
                                            }
                                        });
                                        FXListActivity.this.progressDialog.show();
                                    }

                                    @Override
                                    public void onProgress(String videoName, int fileSize, int percent) {
                                        if (FXListActivity.this.progressDialog != null)
                                            FXListActivity.this.progressDialog.setProgress(percent);
                                    }

                                    @Override
                                    public void onComplete(DownloadTask2.TaskResult taskResult) {
                                        Log.d(logTag, "OnFinishQRRealTask()");

                                        if (FXListActivity.this.progressDialog != null) {
                                            FXListActivity.this.progressDialog.dismiss();
                                            FXListActivity.this.progressDialog = null;
                                        }

                                        handleQrRealDataResult(taskResult);
                                    }
                                });
                            } else {
                                Log.e(logTag, "[ERROR] :: failed to decode QR code");
                                // error
                                showQrErrorDialog(3, null);
                            }
                        }
                    }
                } break;
                default:
                    // do nothing
                    break;
            }

            // super is called only on the RESULT_OK path.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void startQrRealTask(Context context, String videoID, DownloadTask2.DownloadListener listener) {
        // Offline requests show the network error dialog and start nothing. Only one qrRealTask
        // runs at a time because any previous one is stopped first.
        if (DeviceUtils.isNetworkConnected(context)) {
            if (qrRealTask != null) {
                qrRealTask.stopTask();
                qrRealTask = null;
            }

            qrRealTask = DownloadTask2.start(context, videoID, listener);
        } else {
            showQrErrorDialog(10, null);
        }
    }

    private void handleQrRealDataResult(DownloadTask2.TaskResult taskResult) {
        Log.i(logTag, "HandleQRRealDataResult()+");
        if (taskResult != null) {
            // -1 is success: the list fragment, if current, saves the video and returns JSON.
            // Otherwise videoData stays null but the activity still finishes with RESULT_OK and
            // mode 0.
            if (taskResult.resultCode == -1) {
                int videoID = taskResult.data.videoId;
                int gender = taskResult.data.gender;
                int recordType = taskResult.data.recordType;

                Log.d(logTag, "resultCode == GlobalDefine.RESULT_CODE_SUCCESS, result videoID: " + videoID + ", gender: " + gender);

                Fragment fragment = getCurrentFragment();

                String videoData = null;
                if (fragment instanceof ItemSelectFragment) {
                    videoData = ((ItemSelectFragment) fragment).saveSelectionAndGetJson(gender, recordType, videoID, getApplicationContext());
                }

                finishWithResult(RESULT_OK, 0, videoData, false);
            } else if (taskResult.resultCode == -2) {
                // 사용자 임의로 Task를 멈췄을 시 error dialog 노출하지 않도록 처리
            } else {
                // Other codes go straight to showQrErrorDialog, with the task's extra passed along
                // for the low-storage size.
                showQrErrorDialog(taskResult.resultCode, taskResult.extra);
            }
        } else {
            // error
            showQrErrorDialog(3, null);
        }
    }

    // 카메라 권한 체크 결과를 받기
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is not checked: any grant opens the capture screen on the back stack,
        // and a denial or an empty result does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 성공적으로 권한 획득시 qr코드 촬영부터 시작
            AddMirrorVideoFragment fragment = new AddMirrorVideoFragment();
            fragment.setListener(qrListener);
            addFragment(fragment, 0);
        }
    }
}
