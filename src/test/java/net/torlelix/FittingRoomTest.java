/*
 * Robolectric tests that drive FittingModeActivity from the intents the home app sends, with the
 * shop reached through the ShopServer that StandIn.start returns. setUp clears the app's singleton
 * stores by reflection, downloads content and stores a two-item wish list with its cloth records,
 * then leaves the device offline. Tests start the server and call online only around the steps
 * that need the shop. They act through clicks, activity results and the activity's public
 * callbacks, then assert on the list items' state, the set of worn cloth ids, the 3D view's mode
 * and the dialogs shown. Several helpers read private fields by reflection, and some tests write
 * small little-endian content files to check the heights the renderer computes.
 */
package net.torlelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import net.torlelix.cache.AvatarManager;
import net.torlelix.fitnshop.ApplicationClass;
import net.torlelix.fitnshop.DataManager;
import net.torlelix.fitnshop.FittingModeActivity;
import net.torlelix.fitnshop.analytics.BrandPage;
import net.torlelix.fittingmodenative.ClothesListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import stubs.ShopServer;

/**
 * The fitting room (FittingModeActivity over FittingActivity) as the home app starts it, with the
 * content the stand-in serves unzipped on the device and the wish list and cloth records stored
 * while it was reachable. The screen itself runs offline: its licence checks (the package
 * allow-list and sdk_permission, which the stand-in refuses) are skipped there by the code itself.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class FittingRoomTest {
    /**
     * The Robolectric application, assigned in setUp; it is cast to ApplicationClass to store the
     * categories and used for every system service and store lookup.
     */
    protected Context context;
    /**
     * Assigned by each start call and ended in tearDown. A test that starts a second activity must
     * pause, stop and destroy the first itself, because start overwrites this field and tearDown
     * only ends the last one.
     */
    protected ActivityController<FittingModeActivity> controller;

    /**
     * Runs call on a new thread and blocks the test thread in get until it returns. An exception
     * thrown by call comes out wrapped in an ExecutionException.
     */
    static <T> T inBackground(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }

    /**
     * Polls until done holds, failing with "timed out" after 20 seconds. The condition is checked
     * before any idling, so one that already holds returns at once.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks posted to the paused main looper, so results that background work
            // posts back to the UI can land between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The 10 ms sleep gives background threads time to progress between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Wrapped as an AssertionError so that waitFor and its callers need no checked
                // exception.
                throw new AssertionError(e);
            }
        }
    }

    /** The network back (the stand-in is to be started by the caller). */
    void online() {
        // A connected Wi-Fi network. setUp ends with no active network, so every test starts
        // offline until it calls this.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /**
     * Order matters: the stores are reset before the content download writes to them, and the
     * server is stopped before the network is cleared.
     */
    @Before
    public void setUp() throws Exception {
        // the app's stores keep the database of the last test's files: each test opens its own,
        // and enters in the real (mirror) mode
        for (Class<?> store : new Class<?>[] {net.torlelix.fitnshop.MirrorVideoDb.class, net.torlelix.fitnshop.AvatarDataManager.class,
                DataManager.class, net.torlelix.cache.DiskCache.class, net.torlelix.fittingmodenative.FittingCategoryStore.class}) {
            // Each listed class keeps a static "instance" field; nulling it makes the next
            // getInstance build a fresh store over this test's files.
            Field instance = store.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Setting the static mode to 0 makes the room open in mode 0, which the first test reads
        // as the mirror mode; tests that need mode 1 set it again after setUp.
        Field mode = net.torlelix.fittingmodenative.FittingActivity.class.getDeclaredField("sFittingRoomMode");
        mode.setAccessible(true);
        mode.setInt(null, 0);
        context = RuntimeEnvironment.getApplication();
        StandIn.initAppUtils();
        // The root file system reports 1,000,000 blocks with 500,000 free and 500,000 available,
        // so space checks during the download pass; tearDown resets it.
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
        ShopServer server = StandIn.start();
        // The server is stopped in finally so that a failed assertion here does not leave it
        // running for the next test.
        try {
            // the content update and FittingInitDialog's steps after it
            assertEquals(-1, (int) inBackground(new FittingManager.DownloadTask(context, null)::downloadContents));
            // The dialog steps are given a plain Activity built through the full setup lifecycle.
            ContentUpdateTest.runInitDialogSteps(Robolectric.buildActivity(Activity.class).setup().get());
            // the wish list, and the cloth records the fitting room keeps of it
            DataManager wishList = DataManager.getInstance(context);
            // The category strings "11" and "13" match the category ids put into the map below, so
            // 101 falls under Tops and 103 under Skirts & Pants. The last pair (1, 2) is the same
            // gender and age pair the other tests pass for the woman.
            wishList.addItemWithDetails("101", new String[] {"C0101"}, new String[] {"11"}, false, 1, 2);
            wishList.addItemWithDetails("103", new String[] {"C0103"}, new String[] {"13"}, false, 1, 2);
            // The records have to be fetched while the server runs; the tests that wear 101 or 103
            // and the pack helper read them from the store.
            loadClothRecords(101, 103);
        } finally {
            server.stop();
        }
        // the categories the home app keeps for the fitting room
        LinkedHashMap<String, ArrayList<BrandPage.Brand.BrandItem>> categories = new LinkedHashMap<>();
        // The tab order is all, then the keys' items in insertion order, so tab 1 is Tops and tab
        // 2 is Skirts & Pants; LinkedHashMap keeps that order.
        ArrayList<BrandPage.Brand.BrandItem> woman = new ArrayList<>();
        woman.add(new BrandPage.Brand.BrandItem(11, "Tops"));
        woman.add(new BrandPage.Brand.BrandItem(13, "Skirts & Pants"));
        categories.put("woman", woman);
        ((ApplicationClass) context).setBlendShapeMap(categories);
        // Offline from here on.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The cloth records of the wish list's ids, as the fitting room asks the shop for them. */
    void loadClothRecords(int... ids) {
        // Filled by the callback. Waiting on its size means that a request that delivers fewer
        // records than ids only ends by timing out after 20 seconds.
        final ArrayList<AvatarManager.ClothData> loaded = new ArrayList<>();
        AvatarManager.getInstance(context).requestClothDataList(ids, new AvatarManager.ClothDataCallback() {
            public void onStart() { }
            public void onLoaded(ArrayList<AvatarManager.ClothData> list) { loaded.addAll(list); }
        });
        waitFor(() -> loaded.size() == ids.length);
    }

    @After
    public void tearDown() {
        // Null when the test never started an activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // AvatarManager is the only store not nulled in setUp; releasing it here keeps its
        // instance from reaching the next test.
        AvatarManager.release();
        ShadowStatFs.reset();
    }

    /** The pack folder of a stored cloth. */
    File pack(int id) {
        // Needs the cloth's record in the store (see loadClothRecords). The folder is the clothes
        // directory for the record's gender, age and pack type, plus its file name.
        AvatarManager.ClothItem item = AvatarManager.getInstance(context).getClothItem(id);
        return new File(AppUtils.getClothesDir(context, item.gender, item.age, item.packType), item.fileName);
    }

    /**
     * Sets the mode, product uuid and caller extras, then runs create, start and resume through
     * setup. It then waits until the 3D view has finished its initial work, so callers start from
     * a settled room.
     */
    FittingModeActivity start(String mode, String uuid) {
        Intent intent = new Intent(context, FittingModeActivity.class);
        intent.putExtra("extra_mode", mode);
        intent.putExtra("extra_product_uuid", uuid);
        intent.putExtra("extra_from", "FNSMainMenu");
        controller = Robolectric.buildActivity(FittingModeActivity.class, intent).setup();
        FittingModeActivity activity = controller.get();
        waitFor(() -> !fittingView(activity).isWorking());
        return activity;
    }

    /**
     * Depth-first in child order, and the root itself counts; the first match wins and null means
     * none. Callers that dereference the result need the view to be present.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static FittingView fittingView(Activity activity) {
        return find(activity.getWindow().getDecorView(), FittingView.class);
    }

    /** The clothes the list shows. */
    @SuppressWarnings("unchecked")
    static ArrayList<ClothesListView.ClothesItem> listed(Activity activity) {
        // Reflection reads the private clothesItems list. When the view or the list does not exist
        // yet, an empty list is returned, so conditions such as size() == 2 can be polled before
        // the list appears.
        ClothesListView list = find(activity.getWindow().getDecorView(), ClothesListView.class);
        try {
            Field items = ClothesListView.class.getDeclaredField("clothesItems");
            items.setAccessible(true);
            // The field's own list object is returned, not a copy.
            ArrayList<ClothesListView.ClothesItem> shown = list != null ? (ArrayList<ClothesListView.ClothesItem>) items.get(list) : null;
            return shown != null ? shown : new ArrayList<ClothesListView.ClothesItem>();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The first item with the id, or null when the id is not listed. Callers read .state or
     * .selected on it directly, so a missing id ends in a NullPointerException.
     */
    static ClothesListView.ClothesItem listedCloth(Activity activity, int id) {
        for (ClothesListView.ClothesItem item : listed(activity)) {
            if (item.id == id) return item;
        }
        return null;
    }

    /** The clothes the 3D view wears. */
    static java.util.Set<Integer> worn(Activity activity) {
        // The keys of the view's private clothes map are copied into a new set inside
        // synchronized(view), so callers test a snapshot rather than the live map.
        try {
            Field clothes = FittingView.class.getDeclaredField("clothes");
            clothes.setAccessible(true);
            synchronized (fittingView(activity)) {
                return new java.util.HashSet<Integer>(((java.util.Map<Integer, ?>) clothes.get(fittingView(activity))).keySet());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The row of a listed cloth. */
    static View row(Activity activity, int id) {
        // The adapter position is taken as the index in the listed order. Measuring at exactly
        // 1080 × 300 and laying out makes the RecyclerView bind holders; a row that does not fit
        // in those 300 px has no holder, and assertNotNull then fails.
        ClothesListView list = find(activity.getWindow().getDecorView(), ClothesListView.class);
        RecyclerView recycler = find(list, RecyclerView.class);
        ArrayList<ClothesListView.ClothesItem> items = listed(activity);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
                recycler.layout(0, 0, 1080, 300);
                RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
                assertNotNull(holder);
                return holder.itemView;
            }
        }
        // Reached when the id is not in the list at all.
        throw new AssertionError("not listed: " + id);
    }

    /** Taps the category tab at position (0 is "all"). */
    static void tapCategory(Activity activity, int position) {
        // The tab strip is laid out at 1080 × 100 so its holders exist, and the click goes to the
        // tab's title view, not the holder's root. The main looper is then idled so the list's
        // filtering runs before callers read it.
        net.torlelix.fittingmodenative.CategoryListView tabs = find(activity.getWindow().getDecorView(), net.torlelix.fittingmodenative.CategoryListView.class);
        RecyclerView recycler = find(tabs, RecyclerView.class);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 100);
        recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(com.fitnshop.fixou.R.id.category_list_item_category_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of a listed cloth. */
    static void tapCloth(Activity activity, int id) throws Exception {
        // Goes through row, so the list is laid out before the click.
        row(activity, id).performClick();
    }

    @Test
    public void wishListOpensAndAClothIsDownloadedPutOnAndTakenOff() throws Exception {
        // the woman's default mirror video (body size 44), chosen by the update: the real mode
        // moves the model as tracked in the video (the file's version 2)
        FittingModeActivity activity = start("wishlist", null);
        // The skeleton field is private. The animation version comes from the mirror video file
        // the content update chose for the woman.
        Field skeleton = FittingView.class.getDeclaredField("skeleton");
        skeleton.setAccessible(true);
        assertEquals(2, ((net.torlelix.loader.Skeleton) skeleton.get(fittingView(activity))).getAnimationVersion());
        // Mode 0, because setUp set the static mode to 0.
        assertEquals(0, fittingView(activity).getMode());
        waitFor(() -> listed(activity).size() == 2);
        // 0 is the state of a cloth whose pack is not on the device.
        assertEquals(0, listedCloth(activity, 101).state);   // its pack is not on the device

        // the clothes are tried in the avatar mode; the pack the stand-in serves is downloaded and unpacked
        activity.findViewById(com.fitnshop.fixou.R.id.avatar_fitting_mode_button).performClick();
        waitFor(() -> !fittingView(activity).isWorking());
        // Mode 1 follows from the avatar mode button.
        assertEquals(1, fittingView(activity).getMode());

        // The server runs only while the pack is fetched. By the time worn contains 101, the pack
        // has been downloaded and unpacked, so the file checks below work offline.
        ShopServer server = StandIn.start();
        try {
            online();
            tapCloth(activity, 101);
            waitFor(() -> worn(activity).contains(101));
        } finally {
            server.stop();
        }
        // INNER.bin inside the pack folder shows that the pack was unpacked, not just downloaded.
        assertTrue(new File(pack(101), "INNER.bin").isFile());
        // State 1 for a cloth whose pack is now stored.
        assertEquals(1, listedCloth(activity, 101).state);
        assertTrue(listedCloth(activity, 101).selected);
        // A second tap on a worn cloth takes it off. No server is needed, because the pack is
        // already stored.
        tapCloth(activity, 101);
        waitFor(() -> !fittingView(activity).isWorking());
        assertFalse(worn(activity).contains(101));
        assertFalse(listedCloth(activity, 101).selected);
    }

    @Test
    public void aWishListedClothTheShopNoLongerHasGoesBackToNotDownloaded() throws Exception {
        // 999 joins the wish list after setUp's loadClothRecords, so the store holds no record for
        // it and the shop has none to give.
        DataManager.getInstance(context).addItemWithDetails("999", new String[] {"C0999"}, new String[] {"11"}, false, 1, 2);
        FittingModeActivity activity = start("wishlist", null);
        waitFor(() -> listed(activity).size() == 3);
        ShopServer server = StandIn.start();
        try {
            online();
            tapCloth(activity, 999);
            // The wait ends once the state is back at 0; the item must stay listed, or listedCloth
            // returns null.
            waitFor(() -> listedCloth(activity, 999).state == 0);
        } finally {
            server.stop();
        }
        assertTrue(worn(activity).isEmpty());
    }

    @Test
    public void aStoredClothTheShopDroppedIsNotPutOn() throws Exception {
        // the shop no longer offers 101 for fitting; its pack is still served
        java.nio.file.Path data = java.nio.file.Paths.get("target/shop-data-dropped.json");
        java.nio.file.Files.writeString(data, java.nio.file.Files.readString(java.nio.file.Paths.get("stubs/shop-data.json"))
                .replace("\"status\": \"activated\", \"package\": \"td/C0101.fx\"", "\"status\": \"disabled\", \"package\": \"td/C0101.fx\""));
        // This server serves the edited copy instead of the default data.
        ShopServer server = StandIn.start(data);
        FittingModeActivity activity;
        try {
            // the store learns it when it next asks the shop for the wish list's records
            loadClothRecords(101, 103);
            activity = start("wishlist", null);
            waitFor(() -> listed(activity).size() == 2);
            online();
            tapCloth(activity, 101);
            // Either outcome ends the wait. If 101 is worn anyway, the test fails on the
            // assertions below instead of timing out.
            waitFor(() -> shownDialog() != null || worn(activity).contains(101));
        } finally {
            server.stop();
        }
        // The dialog's whole text tree is searched for the error line.
        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("Error code : 2"));
        assertEquals(0, listedCloth(activity, 101).state);
        assertFalse(worn(activity).contains(101));
    }

    @Test
    public void categoryIsChosenAndDeleteAndBuyAreHandedOn() throws Exception {
        FittingModeActivity activity = start("wishlist", null);
        waitFor(() -> listed(activity).size() == 2);
        // Position 2 is Skirts & Pants, which holds only 103 through its category "13".
        tapCategory(activity, 2);   // all, Tops, Skirts & Pants
        assertEquals(1, listed(activity).size());
        assertEquals(103, listed(activity).get(0).id);

        // delete: the wish list loses the item
        row(activity, 103).performLongClick();
        row(activity, 103).findViewById(com.fitnshop.fixou.R.id.clothes_list_item_btn_delete_clothes).performClick();
        // Runs the posted work of the delete before the wish list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DataManager.getInstance(context).containsItem("103"));

        // buy: with the network back, the purchase page of the product the shop names
        tapCategory(activity, 0);
        row(activity, 101).performClick();   // leaves the delete mode
        ShopServer server = StandIn.start();
        try {
            online();
            row(activity, 101).findViewById(com.fitnshop.fixou.R.id.clothes_list_item_btn_buy).performClick();
            // The purchase page is started after a reply from the shop, so the test polls for it;
            // getNextStartedActivity then takes it off the queue.
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent page = shadowOf(activity).getNextStartedActivity();
            // The URL has to end with the body size of the first data item stored for (1, 2); the
            // URL itself is the assertion's message.
            assertTrue(page.getStringExtra("extra_url"), page.getStringExtra("extra_url").endsWith("&opt=order&size=" + AvatarManager.getInstance(context).getDataItems(1, 2).get(0).bodySize));
        } finally {
            server.stop();
        }
    }

    /**
     * Besides waiting for the 3D view, this idles the main looper once more, so work posted as the
     * view finished runs before the test looks.
     */
    static void idle(Activity activity) {
        waitFor(() -> !fittingView(activity).isWorking());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bodySizeIsSavedAndReloadedHairAndSkinColourChanged() throws Exception {
        // the avatar has a custom face, so its skin colour may be set
        AvatarManager store = AvatarManager.getInstance(context);
        int avatarId = net.torlelix.fitnshop.AvatarDataManager.getInstance(context).findAvatarId(1, 2);
        AvatarItem avatar = store.getAvatar(avatarId);
        avatar.useCustomFace = true;
        store.updateAvatar(avatar);

        FittingModeActivity activity = start("wishlist", null);
        activity.findViewById(com.fitnshop.fixou.R.id.avatar_fitting_mode_button).performClick();
        idle(activity);
        activity.findViewById(com.fitnshop.fixou.R.id.fitting_room_second_option_button).performClick();   // avatar settings
        idle(activity);
        // The settings callback is called directly with index 3; the same index is reopened below
        // after the save.
        activity.OnClickAvatarSettingButton(3);   // body size
        idle(activity);
        View sizes = find(activity.getWindow().getDecorView(), net.torlelix.fittingmodenative.view.BodySizeSettingView.class);
        // The checkbox label holds the height; 170cm is shown before any drag.
        android.widget.CheckBox tall = sizes.findViewById(com.fitnshop.fixou.R.id.body_size_setting_menu_tall_checkbox);
        assertTrue(tall.getText().toString(), tall.getText().toString().contains("170cm"));
        tall.performClick();
        // The three drags in this file expect a track part of 0.25 to give 155 cm, 0.75 to give
        // 185 cm and 1 to give 200 cm, which is 60 cm for the whole track.
        drag(activity, sizes.findViewById(com.fitnshop.fixou.R.id.body_size_setting_menu_seekbar), 0.75f);   // 185 cm
        assertTrue(tall.getText().toString(), tall.getText().toString().contains("185cm"));
        // The view follows the drag before anything is saved.
        assertEquals(185f, fittingView(activity).getBodySizeAll().bodySize0, 0.1f);
        sizes.findViewById(com.fitnshop.fixou.R.id.button_positive).performClick();
        idle(activity);
        // The positive button writes the size to the stored avatar.
        assertEquals(185f, store.getAvatar(avatarId).bodySize.bodySize0, 0.1f);

        // a change cancelled: the saved size comes back
        activity.OnClickAvatarSettingButton(3);
        idle(activity);
        View again = find(activity.getWindow().getDecorView(), net.torlelix.fittingmodenative.view.BodySizeSettingView.class);
        again.findViewById(com.fitnshop.fixou.R.id.body_size_setting_menu_tall_checkbox).performClick();
        drag(activity, again.findViewById(com.fitnshop.fixou.R.id.body_size_setting_menu_seekbar), 0.25f);
        assertEquals(155f, fittingView(activity).getBodySizeAll().bodySize0, 0.1f);
        // The negative button discards the drag, and the view falls back from 155 to the saved
        // 185.
        again.findViewById(com.fitnshop.fixou.R.id.button_negative).performClick();
        idle(activity);
        assertEquals(185f, fittingView(activity).getBodySizeAll().bodySize0, 0.1f);

        activity.OnClickAvatarSettingButton(1);   // hair: the first of the catalogue
        idle(activity);
        // Index 0 of the horizontal setting list under setting 3 (the hair list opened above). No
        // dialog appears and the view's hair index becomes 0.
        activity.OnClickAvatarRecyclerHorizontalSettingItem(3, 0);
        idle(activity);
        assertEquals(null, shownDialog());
        assertEquals(0, fittingView(activity).getHairTypeIndex());
        activity.OnClickAvatarRecyclerHorizontalSettingButton(3, 0, 0);   // cancel
        idle(activity);

        activity.OnClickAvatarSettingButton(2);   // skin colour
        idle(activity);
        net.torlelix.fittingmodenative.view.ColorCalibrationSettingView colour =
                find(activity.getWindow().getDecorView(), net.torlelix.fittingmodenative.view.ColorCalibrationSettingView.class);
        // The bar is set and then the stop-tracking callback is called by hand with the same
        // channel and value, standing in for a finger lifting off the bar.
        colour.setSeekBarProgress(10, 0.3f);
        activity.OnColorCalibrationStopTracking(10, 0.3f);
        idle(activity);
        colour.findViewById(com.fitnshop.fixou.R.id.button_positive).performClick();
        idle(activity);
        // After the positive button, the stored skin tone equals the value the callback received.
        assertEquals(0.3f, store.getAvatar(avatarId).skinTone, 1e-6f);

        // the next entry reloads the saved body size
        controller.pause().stop().destroy();
        FittingModeActivity next = start("wishlist", null);
        next.findViewById(com.fitnshop.fixou.R.id.avatar_fitting_mode_button).performClick();
        idle(next);
        // A new activity reads 185 from the store; nothing from the first activity remains in the
        // view.
        assertEquals(185f, fittingView(next).getBodySizeAll().bodySize0, 0.1f);
    }

    /** A little-endian content file of ints, floats, float arrays and strings (length first). */
    static void write(File file, Object... values) throws java.io.IOException {
        // At most 2048 bytes; more raises a BufferOverflowException. For example, write(f, 3,
        // "AB") gives 03 00 00 00, then the length 02 00 00 00, then the bytes of A and B, 10
        // bytes in all.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(2048).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (Object v : values) {
            // Any value that is not an Integer or a float[] is cast to String, so another type
            // raises a ClassCastException. The length written is the char count, which matches the
            // byte count for the ASCII names used here.
            if (v instanceof Integer) b.putInt((Integer) v);
            else if (v instanceof float[]) for (float f : (float[]) v) b.putFloat(f);
            else b.putInt(((String) v).length()).put(((String) v).getBytes());
        }
        // Parent folders are made, so files can be written into a data tree that does not exist
        // yet.
        file.getParentFile().mkdirs();
        // Only the bytes written so far go to the file, not the whole 2048-byte buffer.
        java.nio.file.Files.write(file.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
    }

    /**
     * Index i of this array is bone i in the mesh files' per-vertex bone entries.
     */
    static final String[] BONES = {"ELBOW_LEFT_J", "ELBOW_TWIST_LEFT_J", "WRIST_LEFT_J"};   // the engine's bone ids 0, 1, 2

    /** A bone file: hip at 100, the knee and the head that far from it. */
    static void bones(File file, float knee, float head) throws java.io.IOException {
        // Three points, one per bone, each on the y axis.
        float[] at = {0, 100, 0, 0, knee, 0, 0, head, 0};
        // A bone count of 3, the three names, an empty string, the first name twice, then four
        // nine-float arrays: zeros, the points twice, zeros. For the names here that comes to 238
        // bytes.
        write(file, 3, BONES[0], BONES[1], BONES[2], "", BONES[0], BONES[0], new float[9], at, at, new float[9]);
    }

    /** A mesh file of three vertices, each on one bone. */
    static void mesh(File file, float[] positions, int... bones) throws java.io.IOException {
        // The counts written are fixed at 3, so positions must hold nine floats and bones three
        // entries. The six zero floats, the index lists and the three names are written unchanged
        // in every mesh file.
        ArrayList<Object> v = new ArrayList<>(java.util.Arrays.asList(0x2E, 3, positions, new float[6], 3, 0, 1, 2, 3, 0, 1, 2, BONES[0], BONES[1], BONES[2], 3));
        // Each vertex takes four bone slots with its bone first and weight 1 on it alone, so it
        // moves exactly as that bone moves.
        for (int bone : bones) java.util.Collections.addAll(v, bone, 0, 0, 0, new float[] {1, 0, 0, 0});
        write(file, v.toArray());
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // Only fields declared by the owner's own runtime class are found; a superclass field
        // raises NoSuchFieldException. T is taken from the assignment, so a wrong type fails at
        // the caller's use, not here.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Height of vertex v of a part as the renderer draws it: the body with the skeleton's table, the
     * other parts with the one the renderer makes for them. No joint turns, so each entry of a
     * table is a move by twice its dual part's vector.
     */
    static float drawnY(Activity activity, String part, int v) throws ReflectiveOperationException {
        // The renderer's callbacks are called directly with a null GL and a 100 × 200 surface, so
        // one frame is computed before the positions are read.
        FittingView.AvatarRenderer renderer = fittingView(activity).getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 100, 200);
        renderer.onDrawFrame(null);
        net.torlelix.loader.ResourceManager resources = field(fittingView(activity), "resources");
        // part names a public field of AvatarSlot ("body", "pants" or "hair") on slot 0.
        net.torlelix.loader.Mesh mesh = (net.torlelix.loader.Mesh) net.torlelix.loader.AvatarSlot.class.getField(part).get(resources.getSlot(0));
        // The body uses table 0 of the resources; the other parts use the renderer's private dual
        // array.
        float[] dual = part.equals("body") ? resources.getDualDQTable(0) : field(renderer, "dual");
        // The bone indices are stored as floats, four per vertex; only the first is used, because
        // each test mesh puts full weight on it.
        float[] p = field(mesh, "blendedPositions"), bones = field(mesh, "boneIndices");
        // The entry's third float is taken as the y of the dual part; with no rotation the bone
        // moves the vertex by twice it. For example, a blended y of 50 and an entry of -5 give 40.
        return p[v * 3 + 1] + 2 * dual[(int) bones[v * 4] * 4 + 2];
    }

    @Test
    public void hairAndClothesFollowTheBodySizeAndAClothLeavesItAsItIs() throws Exception {
        // own content: the body's knee goes 10 lower at leg length 1, its head 20 higher at 200 cm
        File woman = new File(AppUtils.getDataDir(context), "Woman");
        bones(new File(woman, "Body/Bone.bin"), -50, 60);
        bones(new File(woman, "Body/BodySize_14.bin"), -60, 60);
        bones(new File(woman, "Body/BodySize_0.bin"), -50, 80);
        // The rest pose puts the bones at 100, 50 and 160.
        float[] rest = {0, 100, 0, 0, 50, 0, 0, 160, 0};
        write(new File(woman, "Body/Animation.bin"), 3, 2, new float[] {0, 1}, new float[18], rest, rest, new float[18]);
        // The vertices sit on bones 1, 2 and 0. Vertex 0 (y 50) follows the knee, vertex 1 (y 160)
        // the head and vertex 2 (y 100) the hip.
        mesh(new File(woman, "Body/Body.bin"), new float[] {0, 50, 0, 0, 160, 0, 0, 100, 1}, 1, 2, 0);
        // The size-14 target moves vertex 0 to 40, and the size-0 target below moves vertex 1 to
        // 180; the other vertices stay as in Body.bin.
        write(new File(woman, "Body/BodyMesh_14.bin"), 0x40, 3, new float[] {0, 40, 0, 0, 160, 0, 0, 100, 1});
        write(new File(woman, "Body/BodyMesh_0.bin"), 0x40, 3, new float[] {0, 50, 0, 0, 180, 0, 0, 100, 1});
        // All three hair vertices are on bone 2, the head.
        mesh(new File(woman, "Hair/Type1/Hair.bin"), new float[] {0, 165, 0, 0, 175, 0, 0, 165, 1}, 2, 2, 2);
        // Written into 103's stored pack, so wearing 103 loads these pants, all of whose vertices
        // follow the knee bone.
        mesh(new File(pack(103), "PANTS.bin"), new float[] {0, 50, 0, 0, 52, 0, 0, 50, 1}, 1, 1, 1);
        AvatarManager store = AvatarManager.getInstance(context);
        AvatarItem avatar = store.getAvatar(net.torlelix.fitnshop.AvatarDataManager.getInstance(context).findAvatarId(1, 2));
        // With a leg length of 1, the body's vertex 0 starts at 40, not 50.
        avatar.bodySize.bodySize14 = 1f;   // saved at leg length 1
        store.updateAvatar(avatar);

        FittingModeActivity activity = start("wishlist", null);
        activity.findViewById(com.fitnshop.fixou.R.id.avatar_fitting_mode_button).performClick();
        idle(activity);
        // 40 from the size-14 target at leg length 1.
        assertEquals(40f, drawnY(activity, "body", 0), 0.01f);
        waitFor(() -> listed(activity).size() == 2);
        tapCloth(activity, 103);
        idle(activity);
        assertTrue(worn(activity).contains(103));
        // Wearing a cloth leaves the body's height as it was.
        assertEquals(40f, drawnY(activity, "body", 0), 0.01f);
        // The pants' vertex 0, written at 50, is drawn at the body's 40 because it rides the knee
        // bone.
        assertEquals(40f, drawnY(activity, "pants", 0), 0.01f);

        activity.findViewById(com.fitnshop.fixou.R.id.fitting_room_second_option_button).performClick();   // avatar settings
        idle(activity);
        activity.OnClickAvatarSettingButton(3);   // body size
        idle(activity);
        View sizes = find(activity.getWindow().getDecorView(), net.torlelix.fittingmodenative.view.BodySizeSettingView.class);
        sizes.findViewById(com.fitnshop.fixou.R.id.body_size_setting_menu_tall_checkbox).performClick();
        drag(activity, sizes.findViewById(com.fitnshop.fixou.R.id.body_size_setting_menu_seekbar), 1f);   // 200 cm
        // At 200 cm, vertex 1 reaches 180 from the size-0 target.
        assertEquals(180f, drawnY(activity, "body", 1), 0.01f);
        net.torlelix.loader.Skeleton skeleton = field(fittingView(activity), "skeleton");
        // Element 13 of a column-major 4×4 matrix is the y of its translation, so the head joint
        // itself sits at 180.
        assertEquals(180f, skeleton.getJoints().get(2).getWorldMatrix()[13], 0.01f);
        // The hair, written at 165 on the head bone, rises 20 with it to 185.
        assertEquals(185f, drawnY(activity, "hair", 0), 0.01f);
        // The pants stay at 40, because the height change does not move the knee.
        assertEquals(40f, drawnY(activity, "pants", 0), 0.01f);
    }

    /** Drags a seek bar's thumb to a part of its track, as a finger does. */
    static void drag(Activity activity, android.widget.SeekBar bar, float part) {
        // The touch point lies inside the bar's padding. For example, with a width of 1000 and
        // padding of 20 on each side, a part of 0.75 gives 20 + 0.75 × 960 = 740.
        float x = bar.getPaddingLeft() + part * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long time = android.os.SystemClock.uptimeMillis();
        // The down and up events share one x, a y of 30 and one timestamp, with the looper idled
        // after each, so the bar handles the press and the release in turn.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, 30, 0));
        idle(activity);
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_UP, x, 30, 0));
        idle(activity);
    }

    @Test
    public void entryModesOfTheHomeApp() throws Exception {
        // "fitting" (an item's try on): the room opens in the mirror mode and the product's pack is
        // downloaded and put on
        ShopServer server = StandIn.start();
        try {
            online();
            // The uuid "101" names the product to try on.
            FittingModeActivity activity = start("fitting", "101");
            waitFor(() -> worn(activity).contains(101));
            assertEquals(0, fittingView(activity).getMode());
            assertNull(shownDialog());
            // take off all: the empty slots are no error
            activity.findViewById(com.fitnshop.fixou.R.id.fitting_room_take_off_all_clothes_button).performClick();
            idle(activity);
            assertTrue(worn(activity).isEmpty());
            assertNull(shownDialog());
        } finally {
            server.stop();
        }
        // Offline again for the two entries below.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // "add_video": the mirror-video list opens to add one; backing out of it keeps the room
        controller.pause().stop().destroy();
        FittingModeActivity video = start("add_video", null);
        Intent list = shadowOf(video).getNextStartedActivity();
        assertEquals(net.torlelix.fitnshop.FXListActivity.class.getName(), list.getComponent().getClassName());
        // The request code tells the returned result apart as the video list's.
        assertEquals(31, list.getIntExtra("request_code", 0));
        // A cancelled result with an empty intent.
        shadowOf(video).receiveResult(list, Activity.RESULT_CANCELED, new Intent());
        assertFalse(video.isFinishing());

        // "add_clothes": the QR list; its code is looked up, which offline asks to retry
        controller.pause().stop().destroy();
        FittingModeActivity clothes = start("add_clothes", null);
        list = shadowOf(clothes).getNextStartedActivity();
        // Request code 34 marks the QR list's result.
        assertEquals(34, list.getIntExtra("request_code", 0));
        // The code "103" comes back while offline, so the lookup cannot reach the shop.
        shadowOf(clothes).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("clothes_info", "103"));
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof net.torlelix.fittingmodenative.dialog.ConfirmDialog && dialog.isShowing());
    }

    @Test
    public void theListClosingWithoutAResultKeepsTheRoom() throws Exception {
        FittingModeActivity activity = start("wishlist", null);
        activity.findViewById(com.fitnshop.fixou.R.id.avatar_fitting_mode_button).performClick();
        idle(activity);
        activity.findViewById(com.fitnshop.fixou.R.id.fitting_room_first_option_button).performClick();   // the avatar list
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(net.torlelix.fitnshop.FXListActivity.class.getName(), list.getComponent().getClassName());
        // the list ends without setting a result: the system hands back RESULT_CANCELED and no data
        shadowOf(activity).receiveResult(list, Activity.RESULT_CANCELED, null);
        idle(activity);
        assertFalse(activity.isFinishing());
        // The room is still in mode 1, as before the list opened.
        assertEquals(1, fittingView(activity).getMode());
    }

    @Test
    public void aFailedMirrorSwitchKeepsTheAvatarAndANewAvatarIsSetUp() throws Exception {
        Field mode = net.torlelix.fittingmodenative.FittingActivity.class.getDeclaredField("sFittingRoomMode");
        mode.setAccessible(true);
        // Set before start, so this room opens in mode 1.
        mode.setInt(null, 1);
        FittingModeActivity activity = start("wishlist", null);
        // the chosen mirror video's files are gone from the device: the switch fails and the avatar stays
        for (File file : AppUtils.getCharacterDir(context, 1, 2).listFiles()) file.delete();
        activity.findViewById(com.fitnshop.fixou.R.id.real_fitting_mode_button).performClick();
        idle(activity);
        ViewGroup buttons = shownDialog().findViewById(com.fitnshop.fixou.R.id.layout_button_container);
        // The last child of the button container is taken as OK.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();   // OK
        assertEquals(1, fittingView(activity).getMode());

        // the avatar list, ADD: the room sets up the new avatar, whose thumbnail is saved on leaving
        activity.findViewById(com.fitnshop.fixou.R.id.fitting_room_first_option_button).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent list = shadowOf(activity).getNextStartedActivity();
        // The list activity is built from the intent the room sent, so it runs with the extras the
        // room chose.
        net.torlelix.fitnshop.FXListActivity avatars = Robolectric.buildActivity(net.torlelix.fitnshop.FXListActivity.class, list).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        avatars.findViewById(com.fitnshop.fixou.R.id.frag_recycler_view_actionbar_btn_add_item).performClick();
        // The list's own result code and intent are handed back as the activity result.
        shadowOf(activity).receiveResult(list, shadowOf(avatars).getResultCode(), shadowOf(avatars).getResultIntent());
        idle(activity);
        assertEquals(null, shownDialog());
        // Mode 7 is the mode the room is in after it takes the new avatar.
        assertEquals(7, fittingView(activity).getMode());
        activity.findViewById(com.fitnshop.fixou.R.id.btn_action_navigation).performClick();
        idle(activity);
        // The id of the added avatar is read from the JSON the list returned, under
        // selected_items_id.woman_item_id.
        int added = new org.json.JSONObject(shadowOf(avatars).getResultIntent().getStringExtra("json_selected_items_info"))
                .getJSONObject("selected_items_id").getInt("woman_item_id");
        assertTrue(new File(AvatarManager.getInstance(context).getAvatar(added).thumbnailPath).isFile());
    }

    @Test
    public void aVideoAddedByQrCodeIsPlayed() throws Exception {
        Field mode = net.torlelix.fittingmodenative.FittingActivity.class.getDeclaredField("sFittingRoomMode");
        mode.setAccessible(true);
        // Mode 1 before the video list opens; the assertion at the end shows that the added video
        // moves the room to mode 0.
        mode.setInt(null, 1);
        FittingModeActivity activity = start("add_video", null);
        Intent list = shadowOf(activity).getNextStartedActivity();
        ShopServer server = StandIn.start();
        try {
            online();
            net.torlelix.fitnshop.FXListActivity videos = Robolectric.buildActivity(net.torlelix.fitnshop.FXListActivity.class, list).setup().get();
            // pickQr from FXListActivityTest enters the QR code into the list.
            net.torlelix.fitnshop.FXListActivityTest.pickQr(videos, "M180C3F7B2D9E41A");
            // The list finishes once the shop has answered, so its result can be handed back.
            waitFor(videos::isFinishing);
            shadowOf(activity).receiveResult(list, shadowOf(videos).getResultCode(), shadowOf(videos).getResultIntent());
            idle(activity);
        } finally {
            server.stop();
        }
        assertEquals(null, shownDialog());
        assertEquals(0, fittingView(activity).getMode());
    }

    /** Picks a row of the action bar's character dialog: woman, man, girl, boy. */
    static void pickCharacter(FittingModeActivity activity, int row) {
        // The option button opens the character dialog.
        activity.findViewById(com.fitnshop.fixou.R.id.btn_action_option).performClick();
        android.widget.ListView rows = shownDialog().findViewById(com.fitnshop.fixou.R.id.mode_list_contents);
        // The item view is built fresh from the adapter, and the row is passed as both position
        // and id.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        idle(activity);
    }

    static String moviePath(Activity activity) throws ReflectiveOperationException {
        return field(fittingView(activity), "moviePath");
    }

    @Test
    public void thePickedCharacterOpensInTheModeTheRoomIsIn() throws Exception {
        // setUp's static mode of 0 opens the mirror mode.
        FittingModeActivity activity = start("wishlist", null);   // the mirror mode
        pickCharacter(activity, 1);   // man: his mirror video
        assertEquals(0, fittingView(activity).getMode());
        assertEquals(2, fittingView(activity).getGender());
        // Gender 2 for the man, and his video comes from the (2, 2) character folder.
        assertTrue(moviePath(activity), moviePath(activity).startsWith(AppUtils.getCharacterDir(context, 2, 2).getPath()));
        activity.findViewById(com.fitnshop.fixou.R.id.avatar_fitting_mode_button).performClick();
        idle(activity);
        assertEquals(1, fittingView(activity).getMode());

        // The girl is picked while in mode 1, and the room stays in mode 1.
        pickCharacter(activity, 2);   // girl, from the avatar mode
        assertEquals(1, fittingView(activity).getMode());
        assertEquals(1, fittingView(activity).getAge());
        activity.findViewById(com.fitnshop.fixou.R.id.real_fitting_mode_button).performClick();
        idle(activity);
        assertEquals(null, shownDialog());
        assertEquals(0, fittingView(activity).getMode());
        // Age 1 for the girl; her video comes from the (1, 1) folder.
        assertTrue(moviePath(activity), moviePath(activity).startsWith(AppUtils.getCharacterDir(context, 1, 1).getPath()));
    }

    static android.app.Dialog shownDialog() {
        // Idling first lets a dialog shown by posted work appear. Only the latest dialog is
        // checked, and null is returned when it is not showing.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String texts(View root) {
        // A TextView, and so also a Button or CheckBox, gives its own text. A group joins its
        // children's texts, each followed by a newline, and any other view gives an empty string.
        if (root instanceof android.widget.TextView) return ((android.widget.TextView) root).getText().toString();
        StringBuilder all = new StringBuilder();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.append(texts(((ViewGroup) root).getChildAt(i))).append('\n');
        }
        return all.toString();
    }

    @Test
    public void offlineDownloadAndNoSpaceAreReported() throws Exception {
        FittingModeActivity activity = start("wishlist", null);
        waitFor(() -> listed(activity).size() == 2);

        // offline, a cloth not on the device asks to retry its download
        tapCloth(activity, 103);
        android.app.Dialog offline = shownDialog();
        assertNotNull(offline);
        offline.dismiss();
        // The failed attempt leaves 103 at state 0.
        assertEquals(0, listedCloth(activity, 103).state);

        // the face photo could not be kept for want of space: the space it needs is shown
        activity.OnShowAvatarFaceCameraView(false);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 4,
                new Intent().putExtra("detecting_face_need_space_size", 3L * 1024 * 1024));
        // The expected text is formatted by the app's own formatSize, so the test does not depend
        // on its wording.
        String size = net.torlelix.fittingmodenative.FittingModeUtils.formatSize(3L * 1024 * 1024);
        boolean shown = false;
        // Every shown dialog is searched, since the one with the size need not be the latest.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            shown |= dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(size);
        }
        assertTrue(shown);
    }

    /** From the avatar settings' face shape: the notice's photo button, the face camera's photo, the face-point screen and its apply. */
    static void facePhoto(FittingModeActivity activity, boolean withFace) throws Exception {
        // Called directly with index 0; a room without a custom face first shows the notice with
        // the photo button.
        activity.OnClickAvatarSettingButton(0);   // face shape: without a custom face, the notice to take a photo
        activity.findViewById(com.fitnshop.fixou.R.id.ok_to_take_pic_btn).performClick();
        File photo = net.torlelix.fittingmodenative.FacePointsTest.photo(withFace);
        // The camera's result gives the photo file and an orientation of 0.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("face_image_file_path", photo.getAbsolutePath()).putExtra("face_image_file_orientation", 0));
        // The photo result makes the room start the face-point screen.
        Intent points = shadowOf(activity).getNextStartedActivity();
        assertEquals(net.torlelix.fittingmodenative.AvatarFaceSettingActivity.class.getName(), points.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(net.torlelix.fittingmodenative.AvatarFaceSettingActivity.class, points).setup().get();
        net.torlelix.fittingmodenative.DetectingFaceView view = screen.findViewById(com.fitnshop.fixou.R.id.detacting_face_view);
        // The screen finishes by itself when it finds no face; otherwise the wait lasts until it
        // has made a face file.
        waitFor(() -> screen.isFinishing() || view.getFaceFilePath() != null);
        // Apply is pressed only when the screen is still open; its result is handed back in both
        // cases.
        if (!screen.isFinishing()) screen.findViewById(com.fitnshop.fixou.R.id.button_positive).performClick();
        shadowOf(activity).receiveResult(points, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(activity);
    }

    @Test
    public void customFaceFromAPhotoAndAPhotoWithoutAFaceRefused() throws Exception {
        // A static detector is set for this test and cleared in finally, so later tests see null
        // again.
        net.torlelix.cache.NetworkUtil.faceDetector = new stubs.FaceDetectorStandIn();
        try {
            FittingModeActivity activity = start("wishlist", null);
            activity.findViewById(com.fitnshop.fixou.R.id.avatar_fitting_mode_button).performClick();
            idle(activity);
            // The camera permission is granted before the settings open, so the photo path does
            // not stop at a permission request.
            shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.CAMERA);
            activity.findViewById(com.fitnshop.fixou.R.id.fitting_room_second_option_button).performClick();   // avatar settings
            idle(activity);
            String runtime = AppUtils.getRuntimeDir(context).getPath();

            // a photo without a face: the face-point screen finds none, and the fitting room says so
            facePhoto(activity, false);
            assertNotNull(shownDialog());
            // Null means no custom face files were made in the runtime folder.
            assertEquals(null, net.torlelix.fitting.data.ClothFileUtil.listCustomFiles(runtime));
            shownDialog().dismiss();

            // a face model without texture coordinates: the face's texture can't be made, which is reported
            File base = new File(AppUtils.getDataDir(context), "Woman/Head/Face/base.bin");
            // A 20-byte base.bin of five little-endian ints replaces the face model; the room must
            // fail to make the face's texture from it.
            java.nio.file.Files.write(base.toPath(), java.nio.ByteBuffer.allocate(20).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    .putInt(0x10).putInt(3).putInt(0).putInt(1).putInt(7).array());
            facePhoto(activity, true);
            boolean reported = false;
            for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                android.widget.TextView message = dialog.findViewById(com.fitnshop.fixou.R.id.dialog_message);
                // contentEquals compares the expected String with the dialog's CharSequence text
                // without converting it.
                reported |= message != null && ("Error code : " + FittingView.ERROR_CUSTOM_FACE).contentEquals(message.getText());
            }
            assertTrue(reported);
            shownDialog().dismiss();
            // The base.bin from the stubs folder is restored, so the last photo runs against a
            // full face model.
            FittingViewTest.copy(new File("stubs/files/DATA_HEAD/Woman/Head/Face/base.bin"), base);

            // a photo with a face: the avatar wears the face fitted to its points, with its texture
            facePhoto(activity, true);
            assertEquals(null, shownDialog());
            // Mode 6 follows a photo with a face.
            assertEquals(6, fittingView(activity).getMode());
            // Entry 3 of the custom files has to be a file, and entry 4 holds the fitted
            // positions.
            String[] custom = net.torlelix.fitting.data.ClothFileUtil.listCustomFiles(runtime);
            assertTrue(new File(custom[3]).isFile());
            Field resources = FittingView.class.getDeclaredField("resources");
            resources.setAccessible(true);
            net.torlelix.loader.Mesh head = ((net.torlelix.loader.ResourceManager) resources.get(fittingView(activity))).findMesh("head_1_2_1_custom");
            // The loaded custom head carries exactly the fitted positions (delta 0).
            org.junit.Assert.assertArrayEquals(net.torlelix.customface.MeshLoader.readPositions(custom[4]), head.getPositions(), 0f);

            // fitted the right way up: the eyes (landmarks 18, 20) above the mouth's corners (17, 19)
            float[] fit = net.torlelix.customface.MeshLoader.readPositions(custom[4]);
            // The y of landmark n is at n × 3 + 1, so each eye is compared with the mouth corner
            // beside it.
            assertTrue(fit[18 * 3 + 1] > fit[17 * 3 + 1] && fit[20 * 3 + 1] > fit[19 * 3 + 1]);

            // applied: the avatar keeps its custom face
            activity.findViewById(com.fitnshop.fixou.R.id.apply_button).performClick();
            idle(activity);
            // After apply, the stored (1, 2) avatar has useCustomFace set.
            assertTrue(AvatarManager.getInstance(context).getAvatar(net.torlelix.fitnshop.AvatarDataManager.getInstance(context).findAvatarId(1, 2)).useCustomFace);
        } finally {
            net.torlelix.cache.NetworkUtil.faceDetector = null;
        }
    }
}
