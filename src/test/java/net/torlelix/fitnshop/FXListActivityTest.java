/*
 * Tests FXListActivity, which lists mirror videos and avatars and adds videos from QR codes,
 * against a ShopServer started once for the class by StandIn.start. The request_code extra chooses
 * the screen the tests use: 30 lists downloaded videos, 31 turns a QR code into a download, 33
 * lists avatars and 34 returns the scanned text. Choices come back as the json_selected_items_info
 * JSON in the result intent. Before each test the server URLs are set and the root filesystem is
 * given room; after it, AvatarManager is released and the StatFs registrations are cleared.
 */
package net.torlelix.fitnshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fitnshop.fixou.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.function.BooleanSupplier;

import net.torlelix.AppUtils;
import net.torlelix.StandIn;
import net.torlelix.cache.AvatarManager;
import net.torlelix.cache.MediaDataRepository;
import net.torlelix.fitnshop.camera.CameraUtilTest;
import net.torlelix.fitnshop.dialog.ConfirmDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.GalleryProvider;
import stubs.ShopServer;

/** Mirror-video list and QR add (FXListActivity) against the shop servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FXListActivityTest {
    /**
     * Where the downloaded files live on the server; the thumbnail check compares against this
     * base plus Capture.png.
     */
    private static final String FILES = "http://file.partnermall.example:9999/video/man/180/";
    /**
     * The selection handed in, with every item id at -1; the tests expect the chosen id back under
     * man_item_id in the returned copy.
     */
    private static final String SELECTION =
            "{\"gender\":2,\"age\":2,\"from_home\":false,\"selected_items_id\":{\"woman_item_id\":-1,\"man_item_id\":-1,\"girl_item_id\":-1,\"boy_item_id\":-1}}";
    /**
     * Shared by every test in the class; started before the first and stopped after the last.
     */
    private static ShopServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void initServerUrls() {
        // As FitNShopMainActivity does before any fitting screen opens.
        AppUtils.init(DeviceUtils.features.apiUrl, DeviceUtils.features.appUrl, DeviceUtils.features.deviceId,
                DeviceUtils.features.extraUrl, DeviceUtils.features.mainApiUrl, DeviceUtils.features.oldApiUrl,
                DeviceUtils.features.dataUrl);
        // Half of a million blocks free and available on the root, enough for the downloads until
        // the no-space case shrinks it.
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
    }

    @After
    public void tearDown() {
        AvatarManager.release();
        ShadowStatFs.reset();
    }

    /**
     * Polls up to 600 rounds of 50 ms, about 30 seconds, running queued main-looper work each
     * round so results posted by background work reach the activity. On timeout it simply returns
     * and leaves the next assertion to fail.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Builds and resumes the activity with the given request code and the fixed selection JSON.
     */
    private static FXListActivity start(int requestCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FXListActivity.class)
                .putExtra("request_code", requestCode).putExtra("json_selected_items_info", SELECTION);
        return Robolectric.buildActivity(FXListActivity.class, intent).setup().get();
    }

    /** Picks a gallery image holding a QR code with this text on the QR camera screen. */
    public static void pickQr(FXListActivity activity, String text) throws Exception {
        // The text is encoded into a 240 by 240 QR matrix, written out as a PNG, and that file is
        // what the gallery provider reports for GalleryProvider.IMAGE; the pick is then answered
        // with that Uri.
        GalleryProvider gallery = Robolectric.setupContentProvider(GalleryProvider.class, "media");
        gallery.path = CameraUtilTest.png(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)).getPath();
        activity.findViewById(R.id.add_mirror_video_actionbar_go_to_gallery).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(GalleryProvider.IMAGE));
    }

    /**
     * Asserts the newest dialog is still showing and returns the text of its dialog_message view.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    @Test
    public void listedVideoIsDownloadedSelectedAndReturned() throws Exception {
        // Stores a download record whose three files point at the server; the id it returns is
        // what the selection must carry back.
        int id = AvatarManager.getInstance(RuntimeEnvironment.getApplication()).addDownloadItem(2, 2, "0", "180",
                FILES + "Animation.bin", FILES + "Video.mp4", FILES + "Capture.png", null, 1);
        FXListActivity activity = start(30);
        // Idling the main looper lets the list's adapter fill before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.item_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_item_btn_select).performClick();

        // Polling is needed here because the activity finishes only after the listed video's files
        // have been handled.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject selection = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("json_selected_items_info"));
        assertEquals(id, selection.getJSONObject("selected_items_id").getInt("man_item_id"));
    }

    @Test
    public void avatarIsSelectedAndReturned() throws Exception {
        // An avatar record; under request code 33 selecting it finishes at once, so no polling
        // follows.
        int id = new MediaDataRepository(RuntimeEnvironment.getApplication()).addAvatarData(2, 2, 0, 0);
        FXListActivity activity = start(33);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.item_recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_item_btn_select).performClick();

        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        // Avatar selection also sets set_fitting_mode to 1 in the result.
        assertEquals(1, result.getIntExtra("set_fitting_mode", -1));
        JSONObject selection = new JSONObject(result.getStringExtra("json_selected_items_info"));
        assertEquals(id, selection.getJSONObject("selected_items_id").getInt("man_item_id"));
    }

    @Test
    public void qrFromGalleryDownloadsThatVideoWhichCanBeDeleted() throws Exception {
        FXListActivity activity = start(31);
        pickQr(activity, "M180C3F7B2D9E41A");

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject selection = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("json_selected_items_info"));
        int id = selection.getJSONObject("selected_items_id").getInt("man_item_id");
        // The new record points at the server's thumbnail, and its resource file exists in the
        // character directory for the arguments 2 and 2.
        assertEquals(FILES + "Capture.png", AvatarManager.getInstance(activity).getDataItem(id).thumbnailUrl);
        File video = new File(AppUtils.getCharacterDir(activity, 2, 2),
                AvatarManager.getInstance(activity).getDownloadItem(id).resourceFileName);
        assertTrue(video.isFile());

        // The downloaded video is listed and can be deleted.
        activity = start(30);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.item_recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_item_btn_delete).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_button_container)).getChildAt(0).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(video.exists());
        assertNull(AvatarManager.getInstance(activity).getDataItem(id));
    }

    @Test
    public void expiredCodeUnknownCodeAndNoSpaceShowTheirMessages() throws Exception {
        FXListActivity activity = start(31);
        pickQr(activity, "W160D0E1E2T3E4D5");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        // This code is answered with the expired-recording message.
        assertEquals(activity.getString(R.string.download_expired_record_again), dialogMessage());

        // Later waits skip the dialog already shown, since getLatestDialog keeps returning it
        // until a newer one appears.
        Dialog expired = ShadowDialog.getLatestDialog();
        activity = start(31);
        pickQr(activity, "X000000000000000");
        waitFor(() -> ShadowDialog.getLatestDialog() != expired && ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        assertEquals(activity.getString(R.string.qrcode_wrong), dialogMessage());

        Dialog unknown = ShadowDialog.getLatestDialog();
        // The root now has 1000 blocks and none free, so the code that downloaded in the earlier
        // test fails for space.
        ShadowStatFs.registerStats("/", 1000, 0, 0);
        activity = start(31);
        pickQr(activity, "M180C3F7B2D9E41A");
        waitFor(() -> ShadowDialog.getLatestDialog() != unknown && ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        // The storage message is a format string; only its text before the first %s is compared,
        // since the rest is filled in by the activity.
        assertTrue(dialogMessage().startsWith(activity.getString(R.string.storage_space_error).split("%s")[0]));
    }

    /** A gallery that finds no row for the picked image (gone from the media store). */
    public static class EmptyGallery extends GalleryProvider {
        /**
         * Answers any query with a cursor that has the DATA column but no rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
        }
    }

    @Test
    public void galleryImageWithoutARowShowsTheWrongCodeMessage() throws Exception {
        FXListActivity activity = start(31);
        // Registered under the same media authority after launch, so the activity's lookup of the
        // picked Uri finds nothing.
        Robolectric.setupContentProvider(EmptyGallery.class, "media");
        activity.findViewById(R.id.add_mirror_video_actionbar_go_to_gallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(GalleryProvider.IMAGE));

        // With no row the activity shows the wrong-code message and stays open for another try.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.qrcode_wrong), dialogMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void qrScreenReturnsTheCodeOrIsCancelled() throws Exception {
        // Code 34 hands the decoded text straight back as clothes_info, with no download.
        FXListActivity activity = start(34);
        pickQr(activity, "CLOTHES-7");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("CLOTHES-7", shadowOf(activity).getResultIntent().getStringExtra("clothes_info"));

        activity = start(34);
        // Back cancels, yet a result intent is still set.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNotNull(shadowOf(activity).getResultIntent());
    }
}
