/*
 * Bridges the native fitting screen inherited from FittingActivity to the rest of the app. It
 * overrides callbacks that hand the native side defaults, category data and entry JSON, and that
 * open list, camera, purchase and product screens. Screens that return data are started with
 * startActivityForResult, and onActivityResult routes their results back into inherited methods by
 * the same request codes. A purchase first looks up the product URL through a NetworkTasks task
 * while a loading dialog shows. The task and dialog fields are shared by that task's callback and
 * onDestroy, which stops and dismisses them.
 */
package net.torlelix.fitnshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.fitnshop.fixou.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.torlelix.fitnshop.analytics.LogSender;
import net.torlelix.fitnshop.analytics.NetworkTasks;
import net.torlelix.fitnshop.analytics.BrandPage;
import net.torlelix.fitnshop.dialog.ConfirmDialog;
import net.torlelix.fitnshop.dialog.LoadingDialog;
import net.torlelix.fitnshop.home.ClothesListFragment;
import net.torlelix.fitnshop.home.SearchResultFragment;
import net.torlelix.fittingmodenative.FittingActivity;
import net.torlelix.fittingmodenative.FittingModeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 피팅 모드를 가지는 Activity이다.
 */
public class FittingModeActivity extends FittingActivity {
    /**
     * Log tag taken from the simple class name, so it follows the class if it is renamed.
     */
    private final String TAG = FittingModeActivity.class.getSimpleName();

    public static final boolean NEED_UPDATE_FILE = true;

    /**
     * Joins the looked-up product URL and the chosen size with "&opt=order&size=", so the base URL
     * is appended to with '&' and not '?'.
     */
    private final String FORMAT_PURCHASE_URL = "%s&opt=order&size=%s";

    /**
     * The product-URL lookup in flight, or null. ShowBuyWebPage stops any earlier one before
     * starting another, onResult clears it and onDestroy stops it, so this activity holds at most
     * one lookup.
     */
    private NetworkTasks.ProductItemTask mProductItemURLTask;
    /**
     * Loading dialog for the lookup. It is made lazily in onStart and dropped after dismissal in
     * onResult and onDestroy, so a later purchase builds a new one.
     */
    private LoadingDialog mCircleDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 통계서버 관련 정보 설정
        SetStatisticsServerInfo(DeviceUtils.FeatureFlags.statisticsServerAddress,
                DeviceUtils.FeatureFlags.statisticsServerKey, 1);
    }

    /**
     * Immersive mode is set on every resume rather than once in onCreate, so it is put back
     * whenever the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()+");

        // 이머시브 모드 적용
        DeviceUtils.setImmersiveMode(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()+");
    }

    @Override
    protected void onDestroy() {
        // The lookup is stopped and dropped so no task started by this activity stays referenced
        // after destruction.
        if (mProductItemURLTask != null) {
            mProductItemURLTask.stopTask();
            mProductItemURLTask = null;

        }

        // A dialog still showing is dismissed before the activity's window goes away, because
        // Android reports a leaked window for dialogs left open past onDestroy.
        if (mCircleDialog != null) {
            if (mCircleDialog.isShowing()) {
                mCircleDialog.dismiss();
            }

            mCircleDialog = null;
        }
        super.onDestroy();
    }

    /**
     * FPS 업데이트 모드 사용할지 여부를 나타낸다.
     * @return true면 FPS 업데이트 모드, false면 일반 모드
     */
    @Override
    public boolean GetFPSMode() {
        return DeviceUtils.FeatureFlags.isFpsUpdateMode();
    }

    /**
     * 현재 선택된 거울 비디오 아이디를 얻는다.
     */
    @Override
    public int GetDefaultMirrorVideoID(int gender, int age) {
        // The native side passes gender and age as ints, and they go unchanged to the mirror-video
        // store.
        return MirrorVideoDb.getInstance(this).findSelectedVideoId(gender, age);
    }

    /**
     * 기본 아바타 아이디를 얻는다.
     */
    @Override
    public int GetDefaultAvatarID(int gender, int age) {
        return AvatarDataManager.getInstance(this).findAvatarId(gender, age);
    }

    /**
     * 네이티브에서 요청한 목록 종류에 맞는 목록 화면을 띄운다.
     */
    @Override
    public void OnShowItemList(int listType, String jsonText) {
        Log.i(TAG, "OnShowAvatarList()+");

        // Maps the native list type to the request code used for both the list screen and its
        // result: 20→33, 21→30, 22→31, 23→34. Any other type is logged and no screen opens.
        int requestCode;
        switch (listType) {
            case 20:
                requestCode = 33;
                break;
            case 21:
                requestCode = 30;
                break;
            case 22:
                requestCode = 31;
                break;
            case 23:
                requestCode = 34;
                break;
            default:
                Log.e(TAG, "wrong list type: " + listType);
                return;
        }

        // The request code also travels as an extra, together with the native side's current
        // selection JSON. In onActivityResult, codes 30, 31 and 33 share one branch and 34 has its
        // own.
        Intent intent = new Intent(this, FXListActivity.class);
        intent.putExtra("request_code", requestCode);
        intent.putExtra("json_selected_items_info", jsonText);

        startActivityForResult(intent, requestCode);

    }

    /**
     * order?data= 형태로 된 URL Data 에서 상품 Id와 사이즈를 가져와서 구매 웹페이지를 호출한다.
     */
    @Override
    public void OnBuyClothes(String url) {
        final String BUY_COMMAND = "order?data=";

        // Only URLs that begin with the command are accepted; a null or other URL is logged and
        // ignored.
        if (url == null || url.startsWith(BUY_COMMAND) == false) {
            Log.e(TAG, "ERROR :: invalid parameter!");
            return;
        }

        // Everything after the 11-character prefix must be a JSON object, e.g. "order?data={...}"
        // leaves "{...}". The product id and body size are read from it through DeviceUtils.
        String jsonText = url.substring(BUY_COMMAND.length());
        try {
            JSONObject jObject = new JSONObject(jsonText);

            String productId = DeviceUtils.getUuid(jObject);
            String size = DeviceUtils.getBodySize(jObject);

            ShowBuyWebPage(productId, size);
        } catch (JSONException e) {
            // Malformed JSON is only logged, and no lookup starts.
            Log.e(TAG, "ERROR :: invalid JSON");
            e.printStackTrace();
        }
    }

    /**
     * Looks up the purchase URL for a product and opens it with the size appended, or offers a
     * retry dialog when offline. Any lookup still running is stopped first, so only the newest
     * request can open a page.
     */
    private void ShowBuyWebPage(final String productId, final String size) {
        if (mProductItemURLTask != null) {
            mProductItemURLTask.stopTask();
            mProductItemURLTask = null;
        }

        if (DeviceUtils.isNetworkConnected(getApplicationContext())) {
            // The product id goes through Integer.parseInt, so it must be a decimal integer
            // string.
            mProductItemURLTask = NetworkTasks.startProductItem(Integer.parseInt(productId),
                    new NetworkTasks.TaskCallback() {
                        @Override
                        public void onStart() {
                            // The dialog is reused if it still exists and is otherwise created
                            // here.
                            if (mCircleDialog == null) {
                                mCircleDialog = new LoadingDialog(FittingModeActivity.this, 0);
                            }

                            mCircleDialog.show();
                        }

                        @Override
                        public void onResult(int result_cd, Object result_data) {
                            // The field is cleared first so a finished task is not stopped again
                            // later by onDestroy or the next purchase.
                            mProductItemURLTask = null;

                            if (mCircleDialog != null) {
                                if (mCircleDialog.isShowing()) {
                                    mCircleDialog.dismiss();
                                }

                                mCircleDialog = null;
                            }

                            // A missing or non-String result ends here with the dialog already
                            // dismissed, so the user stays in fitting and no page opens.
                            if (result_data == null || (result_data instanceof String) == false) {
                                return;
                            }

                            String productUrl = (String) result_data;

                            // E.g. a returned URL "U" and size "L" give "U&opt=order&size=L".
                            productUrl = String.format(FORMAT_PURCHASE_URL, productUrl, size);

                            // With the flag on, the main activity is brought forward in buy_item
                            // mode with the URL and this activity finishes. Otherwise WebActivity
                            // opens above it and fitting stays on the back stack.
                            if (DeviceUtils.FeatureFlags.useMainActivityForBuy()) {
                                Intent intent = new Intent(FittingModeActivity.this,
                                        FitNShopMainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.putExtra("extra_to_app_mode", "buy_item");
                                intent.putExtra("extra_url", productUrl);
                                FittingModeActivity.this.startActivity(intent);
                                FittingModeActivity.this.finish();
                            } else {
                                Intent intent = new Intent(FittingModeActivity.this,
                                        WebActivity.class);
                                intent.putExtra("extra_url", productUrl);
                                FittingModeActivity.this.startActivity(intent);
                            }
                        }
                    });
        } else { // 네트워크 끊겼을 때.
            ConfirmDialog.ConfirmButtonListener listener = new ConfirmDialog.ConfirmButtonListener() {

                @Override
                public void onSecondButtonClick(ConfirmDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onFirstButtonClick(ConfirmDialog dialog) {
                    // Retry dismisses the dialog and calls this method again with the same id and
                    // size, so the connection check repeats until it passes or the user cancels.
                    dialog.dismiss();
                    ShowBuyWebPage(productId, size);
                }
            };

            ShowNetworkErrorDialog(listener);
        }
    }

    /**
     * remove_wishlist? 형태로 된 URL Data 에서 상품 UUID를 가져와 위시 리스트에서 해당 아이템을 삭제한다.
     */
    @Override
    public ArrayList<String> OnRemoveClothes(String url) {
        // The marker is 21 characters long; that many characters are cut from the front and the
        // rest is parsed as JSON.
        final String REMOVE_WISHLIST = "remove_wishlist?data=";

        // A null URL or one without the marker returns null without touching the wish list.
        if (url == null || url.contains(REMOVE_WISHLIST) == false) {
            return null;
        }

        Context context = getApplicationContext();

        String jsonText = url.substring(REMOVE_WISHLIST.length());

        try {
            JSONObject jObject = new JSONObject(jsonText);
            String productUuid = DeviceUtils.getUuid(jObject);

            // Deletion goes through the DataManager singleton, keyed by the product UUID; a
            // missing UUID is only logged.
            if (productUuid != null) {
                DataManager dataManager = DataManager.getInstance(context);
                dataManager.deleteItem(productUuid);

            } else {
                Log.d(TAG, "Not found productUUID.");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Every path returns null, including after a successful deletion.
        return null;
    }

    /**
     * 피팅룸으로 이동
     * @return 피팅룸 진입 정보 JSON 문자열
     */
    @Override
    public String OnEnterToFitRoom(String from) {
        Log.i(TAG, "onEnterToFitRoom()+");

        String extraMode = null;
        String result = null;

        // Entry data comes from the extras of the intent this activity currently holds; the
        // setIntent(null) below affects later calls.
        Intent intent = getIntent();
        Context context = getApplicationContext();

        if (intent != null) {
            if (intent.hasExtra("extra_mode")) {
                extraMode = intent.getStringExtra("extra_mode");
                String uuid = intent.getStringExtra("extra_product_uuid");

                String fittingCharacterType = intent.getStringExtra("extra_character");

                // The JSON is built from the mode, product UUID and character extras for any mode
                // value, while analytics below are sent only for "fitting".
                result = DeviceUtils.buildFittingJson(context, extraMode, uuid,
                        fittingCharacterType);

                if (extraMode != null && extraMode.equals("fitting") // "extraMode" 값이 "fitting" 일 때.
                        && intent.hasExtra("extra_from")) {

                    String fromPage = intent.getStringExtra("extra_from");
                    if (fromPage != null) {
                        // The action code is SUC_ON_AVATAR when the native caller passes "avatar"
                        // and SUC_ON_REAL otherwise. The event name depends on which list fragment
                        // opened fitting, and any other source sends no event.
                        String actionCode = "SUC_ON_REAL";

                        if (from != null && from.equals("avatar")) {
                            actionCode = "SUC_ON_AVATAR";
                        }

                        if (fromPage.equals(ClothesListFragment.TAG)) { // 의류 목록에서 넘어온 경우
                            LogSender.sendLogAsync("PRD_THUMBNAIL_CLI_STATUS", actionCode);
                        } else if (fromPage.equals(SearchResultFragment.TAG)) { // 검색 결과 목록에서
                                                                                // 넘어온 경우
                            LogSender.sendLogAsync("SEARCH_PRD_THUMBNAIL_CLI_STATUS", actionCode);
                        }
                    }
                }
            } else { // mode not exist
                Log.e(TAG, "ERROR :: mode not exist");

                result = null;
            }
        } else { // intent is null
            Log.e(TAG, "ERROR :: intent null");

            result = null;
        }

        // 파라미터/Intent 가 잘못된 경우 이전 상태로 진입한다.
        if (result == null) {
            // This covers every path that produced no JSON, such as no intent or no extra_mode;
            // the fallback entry carries no product UUID and no character.
            result = DeviceUtils.buildFittingJson(context, "previous_state", null,
                    null);
        }

        DeviceUtils.logSilently(result);

        // Clearing the intent consumes its extras. A second call without a new intent finds
        // getIntent() null and enters previous_state, instead of repeating the same entry and
        // analytics event.
        setIntent(null);

        return result;
    }

    /**
     * Shows a dialog whose message embeds the required size as formatted by
     * FittingModeUtils.formatSize. Only the first button gets text (OK), and touches outside do
     * not close it.
     */
    private void ShowNoSpaceErrorDialog(long needSize, ConfirmDialog.ConfirmButtonListener listener) {
        Resources resources = getResources();

        String title = resources.getString(R.string.dialog_title_out_of_memory);
        String formattedString = FittingModeUtils.formatSize(needSize);
        String message = String.format(resources.getString(R.string.dialog_message_out_of_memory),
                formattedString);

        ConfirmDialog confirmDialog = new ConfirmDialog(this, 1);
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setTitleText(title);
        confirmDialog.setMessage(message);
        confirmDialog.setFirstButtonText(resources.getString(R.string.dialog_ok));
        confirmDialog.setButtonListener(listener);

        confirmDialog.show();

    }

    /**
     * 사용자 얼굴로 아바타를 변경하지 못했을 경우 다시 사진을 선택하거나 찍으라고 안내하는 팝업
     * @param fromGallery 갤러리에서 실패했는지 여부
     */
    private void ShowErrorDialogToTakePicture(boolean fromGallery,
            ConfirmDialog.ConfirmButtonListener listener) {
        // The message and retry-button text depend on whether the picture came from the gallery or
        // the camera. The second button always reads as cancel, and the listener decides what each
        // button does.
        ConfirmDialog confirmDialog = new ConfirmDialog(this, 2);

        Resources resources = getResources();

        String message;
        String firstButtonText;

        if (fromGallery) {
            message = resources.getString(R.string.face_config_recog_failed_reselect);
            firstButtonText = resources.getString(R.string.face_config_select_again);
        } else {
            message = resources.getString(R.string.face_config_recog_failed_retake_photo);
            firstButtonText = resources.getString(R.string.face_config_take_photo_again);
        }
        String secondButtonText = resources.getString(R.string.dialog_cancel);

        confirmDialog.setNotFocusable(false);
        confirmDialog.setMessage(message);
        confirmDialog.setFirstButtonText(firstButtonText);
        confirmDialog.setSecondButtonText(secondButtonText);
        confirmDialog.setButtonListener(listener);

        confirmDialog.show();
    }

    /**
     * 카테고리 목록을 JSON 포맷으로 전달
     */
    @Override
    public String GetCategoryList() {
        Log.i(TAG, "GetCategoryList()+");

        // Stays an empty string, not an empty JSON array, when the category map is null or JSON
        // building fails.
        String json = "";

        try {
            // The application object must be an ApplicationClass for this cast to succeed.
            ApplicationClass appClass = ((ApplicationClass) getApplicationContext());
            LinkedHashMap<String, ArrayList<BrandPage.Brand.BrandItem>> categoryMap = appClass.getBlendShapeMap();

            if (categoryMap != null) {
                String gender = null;
                String age = null;

                JSONArray jArray = new JSONArray();

                // Keys are visited in the LinkedHashMap's insertion order. Each maps to a
                // gender/age pair: man→man/middle, girl→woman/early, boy→man/early, and any other
                // key→woman/middle.
                for (String key : categoryMap.keySet()) {
                    if (key.equals("man")) {
                        gender = "man";
                        age = "middle";
                    } else if (key.equals("girl")) {
                        gender = "woman";
                        age = "early";
                    } else if (key.equals("boy")) {
                        gender = "man";
                        age = "early";
                    } else {
                        // woman

                        gender = "woman";
                        age = "middle";
                    }

                    ArrayList<BrandPage.Brand.BrandItem> list = categoryMap.get(key);

                    // One object per brand item goes into a single flat array covering every key,
                    // e.g. an item under "girl" gives
                    // {"gender":"woman","age":"early","category_id":…,"category_name":…}.
                    for (BrandPage.Brand.BrandItem item : list) {
                        JSONObject jObject = new JSONObject();
                        jObject.put("gender", gender);
                        jObject.put("age", age);
                        jObject.put("category_id", item.getId());
                        jObject.put("category_name", item.getName());

                        jArray.put(jObject);
                    }
                }

                json = jArray.toString();
            } else {
                Log.e(TAG, "ERROR :: empty categoryMap");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * 상품(의류) 목록으로 이동: the shop's clothes list for the fitting character's sex ("woman"/"man")
     * and age ("early"/"middle") is shown by the main activity, which is brought forward.
     */
    @Override
    public void OnShowProductList(String sex, String age) {
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing main activity forward instead of
        // stacking a new one, and finishing this activity takes fitting off the back stack.
        Intent intent = new Intent(this, FitNShopMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("extra_to_app_mode", "add_item");
        intent.putExtra("extra_sex", sex);
        intent.putExtra("extra_age", age);
        startActivity(intent);
        finish();
    }

    /**
     * 아바타 Custom-Face Painting 시, 얼굴 얻기 위한 카메라 화면으로 전환
     * @param goToGallery true일 경우 Camera대신 Gallery Intent 사용
     */
    @Override
    public void OnShowAvatarFaceCameraView(boolean goToGallery) {
        Log.i(TAG, "OnShowAvatarFaceCameraView()+, goToGallery: " + goToGallery);

        // Request code 32 routes the result to the face-image branch of onActivityResult, which
        // reads the same gallery-flag key back from the returned data.
        Intent intent = new Intent(this, AvatarFaceCameraActivity.class);
        intent.putExtra("face_picture_from_gallery", goToGallery);

        startActivityForResult(intent, 32);
    }

    /**
     * Two-button dialog labelled retry and cancel, where the listener supplies what each button
     * does; touches outside do not dismiss it.
     */
    public void ShowNetworkErrorDialog(ConfirmDialog.ConfirmButtonListener listener) {
        Resources resources = getResources();

        String title = resources.getString(R.string.dialog_title_network_error);
        String message = resources.getString(R.string.dialog_message_network_error);
        String firstButton = resources.getString(R.string.dialog_retry);
        String secondButton = resources.getString(R.string.dialog_cancel);

        ConfirmDialog confirmDialog = new ConfirmDialog(this, 2);
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setTitleText(title);
        confirmDialog.setMessage(message);
        confirmDialog.setFirstButtonText(firstButton);
        confirmDialog.setSecondButtonText(secondButton);
        confirmDialog.setButtonListener(listener);

        confirmDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult()+, requestCode: " + requestCode + ", resultCode: "
                + resultCode);

        // Request codes match those set in OnShowItemList and OnShowAvatarFaceCameraView; codes
        // not handled here go to the superclass.
        switch (requestCode) {
            case 30:
            case 31:
            case 33:
                // On success, the list screen's fitting mode (0 if absent) and the changed
                // selection JSON are passed to the inherited UpdateResultOfList.
                if (resultCode == Activity.RESULT_OK) {
                    int type = data.getIntExtra("set_fitting_mode", 0);
                    String changedItemInfo = data.getStringExtra("json_selected_items_info");

                    UpdateResultOfList(type, changedItemInfo);
                } else {
                    // Any other result finishes this activity only when the returned data sets
                    // from_home; a result with no data leaves fitting open.
                    boolean needFinish = data != null && data.getBooleanExtra("from_home",
                            false);

                    if (needFinish) {
                        finish();
                    }
                }
                break;

            case 32:
                if (resultCode == Activity.RESULT_OK) {
                    // A successful capture hands the image path, its orientation (0 if absent) and
                    // the gallery flag to the inherited ProcessToChangeCustomFace.
                    String filePath = data.getStringExtra("face_image_file_path");
                    int orientation = data.getIntExtra("face_image_file_orientation",
                            0);
                    boolean fromGallery = data.getBooleanExtra("face_picture_from_gallery",
                            false);

                    ProcessToChangeCustomFace(fromGallery, filePath, orientation);
                } else {
                    ConfirmDialog.ConfirmButtonListener listener;
                    boolean faceDetectionFailed = false;
                    boolean fromGallery = false;

                    if (data != null) {
                        fromGallery = data.getBooleanExtra(
                                "face_picture_from_gallery", false);
                    }

                    // 저장 공간 부족
                    if (resultCode == 4) {
                        // Result code 4 shows the no-space dialog with the size the face screen
                        // reported, or 0 if it sent none. Its OK button only dismisses, and
                        // faceDetectionFailed stays false.
                        long needSize = 0;

                        if (data != null) {
                            needSize = data.getLongExtra(
                                    "detecting_face_need_space_size",
                                    needSize);
                        }

                        listener = new ConfirmDialog.ConfirmButtonListener() {
                            @Override
                            public void onSecondButtonClick(ConfirmDialog dialog) {
                                // do nothing
                            }

                            @Override
                            public void onFirstButtonClick(ConfirmDialog dialog) {
                                dialog.dismiss();
                            }
                        };
                        ShowNoSpaceErrorDialog(needSize, listener);

                    } else {
                        // A plain RESULT_CANCELED (0) counts as no failure, while any other non-OK
                        // code, e.g. 5, sets faceDetectionFailed to true.
                        faceDetectionFailed = resultCode != Activity.RESULT_CANCELED;
                    }

                    // Runs for every non-OK face result, including after the no-space dialog.
                    CancelToChangeCustomFace(faceDetectionFailed, fromGallery);

                }
                break;

            case 34:
                if (resultCode == Activity.RESULT_OK) {
                    // Only a successful return is acted on: its clothes_info string goes to the
                    // inherited RequestClothesDataFromQRCode.
                    String qrModeData = data.getStringExtra("clothes_info");
                    RequestClothesDataFromQRCode(qrModeData);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
