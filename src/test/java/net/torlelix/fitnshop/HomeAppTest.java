/*
 * Runs the home app under Robolectric, mostly FitNShopMainActivity and its fragments, plus
 * WebActivity, against a ShopServer that StandIn.start loads from stubs/shop-data.json. Tests that
 * need other data stop it, start it on an edited copy, and restart it on the default file in a
 * finally block. Shared helpers poll the main looper until a condition holds, find fragments by
 * tag after idling, and read lists: brand names from the home list's CustomResizeViewAdapter, and
 * item lists from the private items field of ClothesPagerLayout by reflection. State that outlives
 * a test, such as the wish list, DeviceUtils.features flags and the active network, is put back
 * after use.
 */
package net.torlelix.fitnshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.fitnshop.fixou.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.torlelix.fitnshop.home.ClothesListFragment;
import net.torlelix.fitnshop.home.HomeFragment;
import net.torlelix.fitnshop.home.HomeWebFragment;
import net.torlelix.fitnshop.home.InfoFragment;
import net.torlelix.fitnshop.home.SearchResultFragment;
import net.torlelix.fitnshop.analytics.ItemPage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import net.torlelix.StandIn;

import stubs.ShopServer;

/** The home app (launcher, home screens, web pages) under Robolectric, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeAppTest {
	/**
	 * One server for the class, replaced whenever a test needs different data.
	 */
	private static ShopServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		startServer(Paths.get("stubs/shop-data.json"));
	}

	/**
	 * Stores the new server in the static field so the stop calls in stopServer and the finally
	 * blocks reach the one now running.
	 */
	private static void startServer(java.nio.file.Path data) throws Exception {
		server = StandIn.start(data);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void freeSpace() {
		// The launcher refuses to start under 10 MB free in its image cache folder.
		for (java.io.File dir : new java.io.File[] {RuntimeEnvironment.getApplication().getExternalCacheDir(), RuntimeEnvironment.getApplication().getCacheDir()}) {
			// Each existing cache folder gets 1 << 20 (1,048,576) blocks in all, free and
			// available; a null folder, such as a missing external cache, is skipped.
			if (dir != null) ShadowStatFs.registerStats(dir, 1 << 20, 1 << 20, 1 << 20);
		}
	}

	@org.junit.After
	public void emptyWishList() {
		// The store is process-wide: leave it as found for the next tests.
		DataManager wishlist = DataManager.getInstance(RuntimeEnvironment.getApplication());
		String[] ids = wishlist.getAllItemUuids(); // null when empty
		if (ids != null) for (String id : ids) wishlist.deleteItem(id);
	}

	/**
	 * Polls with a 20-second deadline and fails with "timed out" instead of returning. Each round
	 * advances the main looper's clock by 50 ms, running tasks that are due, then sleeps 20 ms of
	 * real time so background threads can make progress.
	 */
	private static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Idling first lets pending fragment transactions commit before the lookup, which returns null
	 * when no fragment has the tag.
	 */
	private static Fragment fragment(FitNShopMainActivity activity, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Returns an empty list while the home view is not yet created. It scans the swipe layout's
	 * children for a ListView backed by CustomResizeViewAdapter, reads names from position 1 on,
	 * skipping position 0, and leaves out null names.
	 */
	private static List<String> brandRows(HomeFragment home) {
		List<String> names = new ArrayList<>();
		if (home.getView() == null) return names;
		SwipeRefreshLayout swipe = home.getView().findViewById(R.id.listview_layout);
		for (int i = 0; i < swipe.getChildCount(); i++) {
			View child = swipe.getChildAt(i);
			if (child instanceof ListView && ((ListView) child).getAdapter() instanceof CustomResizeViewAdapter) {
				CustomResizeViewAdapter adapter = (CustomResizeViewAdapter) ((ListView) child).getAdapter();
				for (int p = 1; p < adapter.getCount(); p++) {
					if (adapter.getItemName(p) != null) names.add(adapter.getItemName(p));
				}
			}
		}
		return names;
	}

	@Test
	public void launcherShowsHomeWithStandInBrands() {
		FitNShopMainActivity activity = Robolectric.buildActivity(FitNShopMainActivity.class).setup().get();
		HomeFragment home = (HomeFragment) fragment(activity, HomeFragment.TAG);
		assertNotNull(home);
		View intro = activity.findViewById(R.id.view_intro);
		// The intro view is shown at launch and goes only after the brands have loaded.
		assertEquals(View.VISIBLE, intro.getVisibility());
		waitFor(() -> !brandRows(home).isEmpty());
		List<String> names = brandRows(home);
		// Passing the list as the message shows which names did load when the check fails.
		assertTrue(names.toString(), names.contains("Arden Lane") && names.contains("Northfield Supply"));
		waitFor(() -> intro.getVisibility() == View.GONE);
	}

	/** The window draws every row on one canvas its own size: each row's logo still lands inside the row. */
	@Test
	public void brandRowDrawsItsLogoInsideItself() {
		FitNShopMainActivity activity = Robolectric.buildActivity(FitNShopMainActivity.class).setup().get();
		HomeFragment home = (HomeFragment) fragment(activity, HomeFragment.TAG);
		waitFor(() -> !brandRows(home).isEmpty());
		SwipeRefreshLayout swipe = home.getView().findViewById(R.id.listview_layout);
		ListView list = null;
		for (int i = 0; i < swipe.getChildCount(); i++) if (swipe.getChildAt(i) instanceof ListView) list = (ListView) swipe.getChildAt(i);
		// Forces a 720 by 1280 measure and layout so the rows have real positions and heights to
		// draw into.
		layOut(list);
		View row = list.getChildAt(1);
		List<float[]> drawn = new ArrayList<>(); // y and height of each bitmap drawn
		// This canvas records, for each drawBitmap call that takes a matrix, the matrix's vertical
		// translation and the bitmap's height; other draw calls record nothing.
		android.graphics.Canvas window = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(720, 1280, android.graphics.Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(android.graphics.Bitmap bitmap, android.graphics.Matrix matrix, android.graphics.Paint paint) {
				float[] values = new float[9];
				matrix.getValues(values);
				drawn.add(new float[] {values[android.graphics.Matrix.MTRANS_Y], bitmap.getHeight()});
			}
		};
		// Redraws the row until exactly two bitmaps are recorded, since its images arrive
		// asynchronously; the second one drawn is taken as the logo.
		waitFor(() -> { drawn.clear(); row.draw(window); return drawn.size() == 2; });
		float[] logo = drawn.get(1);
		// The logo's top must be at or below 0 and its bottom within the row's own height.
		assertTrue(logo[0] + " in " + row.getHeight(), logo[0] >= 0 && logo[0] + logo[1] <= row.getHeight());
	}

	/** A data file with count more brands after Little Sprout: "Extra Brand 1".., each collapsed 40 px taller than the one before (140, 180...). */
	private static java.nio.file.Path dataWithMoreBrands(int count) throws Exception {
		// Finds the one line naming Little Sprout and appends count edited copies after it: id
		// 50+i, name Extra Brand i, priority 10-i, height range min 100+40i and max 200+80i. For i
		// = 4 that gives id 54, priority 6, min 260 and max 520. get() throws if no such line
		// exists, and each replace only takes effect while the JSON keeps this exact spacing.
		String data = java.nio.file.Files.readString(Paths.get("stubs/shop-data.json"));
		String sprout = data.lines().filter(l -> l.contains("\"name\": \"Little Sprout\"")).findFirst().get();
		StringBuilder more = new StringBuilder(sprout);
		for (int i = 1; i <= count; i++) {
			more.append('\n').append(sprout.replace("\"id\": 3,", "\"id\": " + (50 + i) + ",").replace("Little Sprout", "Extra Brand " + i)
					.replace("\"priority\": 10,", "\"priority\": " + (10 - i) + ",")
					.replace("{\"min\": 160, \"max\": 320}", "{\"min\": " + (100 + 40 * i) + ", \"max\": " + (200 + 80 * i) + "}"));
		}
		// Written under target/ and overwritten on each call, so it never alters the base data
		// file.
		java.nio.file.Path file = Paths.get("target/shop-data-brands.json");
		java.nio.file.Files.writeString(file, data.replace(sprout, more));
		return file;
	}

	/** Scrolled down, the home list reuses rows that left the top: each still takes its own brand's collapsed height. */
	@Test
	public void homeRowsKeepTheirBrandsHeightWhenScrolled() throws Exception {
		server.stop();
		// The server now serves the base data plus four extra brands.
		startServer(dataWithMoreBrands(4));
		try {
			FitNShopMainActivity activity = Robolectric.buildActivity(FitNShopMainActivity.class).setup().get();
			HomeFragment home = (HomeFragment) fragment(activity, HomeFragment.TAG);
			// Seven rows means the four added brands have loaded along with those already in the
			// file.
			waitFor(() -> brandRows(home).size() == 7);
			SwipeRefreshLayout swipe = home.getView().findViewById(R.id.listview_layout);
			ListView list = null;
			for (int i = 0; i < swipe.getChildCount(); i++) if (swipe.getChildAt(i) instanceof ListView) list = (ListView) swipe.getChildAt(i);
			while (list.canScrollList(1)) list.scrollListBy(50);
			View last = list.getChildAt(list.getChildCount() - 2); // above the footer
			// Each row's tag holds its adapter position, which resolves to the brand's name.
			assertEquals("Extra Brand 4", ((CustomResizeViewAdapter) list.getAdapter()).getItemName((Integer) last.getTag()));
			// Extra Brand 4's min is 100 + 40 * 4 = 260.
			assertEquals(260, last.getHeight()); // its height_range min
		} finally {
			// Runs even when an assertion fails, so later tests get the default data back.
			server.stop();
			startServer();
		}
	}

	@Test
	public void infoPageLoadsLicenceAsset() throws Exception {
		FitNShopMainActivity activity = Robolectric.buildActivity(FitNShopMainActivity.class).setup().get();
		// Type 0 with a title opens InfoFragment on the bundled licence page.
		activity.openWebFragment(0, "{\"title\":\"Licence\"}");
		InfoFragment info = (InfoFragment) fragment(activity, InfoFragment.TAG);
		WebView page = info.getView().findViewById(R.id.info_webview);
		assertEquals("file:///android_asset/info/license.html", shadowOf(page).getLastLoadedUrl());
		// Reads the asset itself to check it is the licence text and not just a loaded URL.
		try (InputStream in = activity.getAssets().open("info/license.html")) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Apache License"));
		}

		// recreated (say, on rotation), the page comes back with its title
		org.robolectric.android.controller.ActivityController<android.app.Activity> host = Robolectric.buildActivity(android.app.Activity.class).setup();
		// A plain Activity hosts the fragment so that recreate() goes through the framework's
		// fragment restore; commitNow adds it before recreation starts.
		host.get().getFragmentManager().beginTransaction().add(android.R.id.content, new InfoFragment(0, "{\"title\":\"Licence\"}"), InfoFragment.TAG).commitNow();
		host.recreate();
		// After recreation the fragment found by tag is checked again for both the loaded page and
		// the action-bar title.
		info = (InfoFragment) host.get().getFragmentManager().findFragmentByTag(InfoFragment.TAG);
		assertEquals("file:///android_asset/info/license.html", shadowOf((WebView) info.getView().findViewById(R.id.info_webview)).getLastLoadedUrl());
		assertEquals("Licence", ((android.widget.TextView) info.getView().findViewById(R.id.info_actionbar_title)).getText().toString());
	}

	@Test
	public void webHomeGetsItsBridgeCalls() {
		// A process-wide flag that makes the launcher show HomeWebFragment; the finally block
		// turns it off for the other tests.
		DeviceUtils.features.homeWebEnabled = true;
		try {
			FitNShopMainActivity activity = Robolectric.buildActivity(FitNShopMainActivity.class).setup().get();
			HomeWebFragment web = (HomeWebFragment) fragment(activity, HomeWebFragment.TAG);
			WebView page = web.getView().findViewById(R.id.webview_home);
			waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
			assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("http://www.partnermall.example/wap/app/home_menu?"));

			// The object registered under AndroidFitnshop is called directly, as the page's
			// JavaScript would call it.
			WebScriptInterface bridge = (WebScriptInterface) shadowOf(page).getJavascriptInterface("AndroidFitnshop");
			// goBrand with a brand's JSON opens that brand's clothes list.
			bridge.goBrand("{\"id\":2,\"name\":\"Northfield Supply\"}");
			waitFor(() -> fragment(activity, ClothesListFragment.TAG) != null);

			// goInfo with the terms type opens InfoFragment on a URL ending in the terms path.
			bridge.goInfo("{\"info_type\":\"terms\",\"title\":\"Terms\"}");
			InfoFragment info = (InfoFragment) fragment(activity, InfoFragment.TAG);
			WebView terms = info.getView().findViewById(R.id.info_webview);
			assertTrue(shadowOf(terms).getLastLoadedUrl(), shadowOf(terms).getLastLoadedUrl().endsWith("/view/terms?type=mobile"));
		} finally {
			DeviceUtils.features.homeWebEnabled = false;
		}
	}

	@SuppressWarnings("unchecked")
	private static List<String> itemNames(ViewGroup parent) throws Exception {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) instanceof ClothesPagerLayout) {
				java.lang.reflect.Field f = ClothesPagerLayout.class.getDeclaredField("items");
				f.setAccessible(true);
				List<ItemPage.Item> items = (List<ItemPage.Item>) f.get(parent.getChildAt(i));
				if (items != null) for (ItemPage.Item item : items) names.add(item.getName());
			}
		}
		return names;
	}

	@Test
	public void searchShowsMatchingItemsOnly() throws Exception {
		FitNShopMainActivity activity = Robolectric.buildActivity(FitNShopMainActivity.class).setup().get();
		activity.openSearchResult("Shirt");
		SearchResultFragment result = (SearchResultFragment) fragment(activity, SearchResultFragment.TAG);
		ViewGroup list = result.getView().findViewById(R.id.container_result);
		// Waits until any result page holds items; a reflection failure is turned into a test
		// failure.
		waitFor(() -> { try { return !itemNames(list).isEmpty(); } catch (Exception e) { throw new AssertionError(e); } });
		// Women's (and unisex) items whose name holds the word; the men's shirts stay out.
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Linen Button Shirt", "Hooded Sweatshirt")), new java.util.HashSet<>(itemNames(list)));
	}

	private static void layOut(View view) {
		// Exact 720 by 1280 specs, then layout at the origin, so a list creates and places its row
		// views without a window.
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 1280);
	}

	/** Opens the side menu and taps a row: 0 is "All", then the brands by priority. */
	private static ClothesListFragment openBrandFromMenu(FitNShopMainActivity activity, int row) {
		// Waits for more than two adapter rows, "All" plus at least two brands, opens the menu and
		// waits for its animation to end before laying the list out, so the chosen row view exists
		// and takes the click.
		ListView menu = activity.findViewById(R.id.list_menu);
		waitFor(() -> menu.getAdapter().getCount() > 2);
		activity.openMenu();
		waitFor(() -> activity.findViewById(R.id.view_main_menu).getAnimation() == null);
		layOut(menu);
		menu.getChildAt(row).performClick();
		waitFor(() -> fragment(activity, ClothesListFragment.TAG) != null);
		return (ClothesListFragment) fragment(activity, ClothesListFragment.TAG);
	}

	@Test
	public void menuBrandRowOpensItsClothesListFilteredByGender() throws Exception {
		FitNShopMainActivity activity = Robolectric.buildActivity(FitNShopMainActivity.class).setup().get();
		ClothesListFragment list = openBrandFromMenu(activity, 2); // Northfield Supply (id 2), menswear
		// Polls until the current pager page exists and its items have loaded.
		waitFor(() -> { try { ClothesPagerLayout p = currentPage(list); return p != null && !items(p).isEmpty(); } catch (Exception e) { throw new AssertionError(e); } });
		assertEquals(java.util.Arrays.asList("Hooded Sweatshirt"), names(items(currentPage(list)))); // women's and unisex

		// Tapping the gender filter opens a dialog with the clothing-category title.
		list.getView().findViewById(R.id.container_filter_gender).performClick();
		android.app.Dialog genders = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.filter_title_clothing_category), ((android.widget.TextView) genders.findViewById(R.id.dialog_title_text)).getText().toString());
		ListView rows = genders.findViewById(R.id.list_contents);
		layOut(rows);
		rows.performItemClick(rows.getChildAt(1), 1, 1); // woman, man, girl, boy
		// The men's list is ready once one of its shirts appears; the check after it needs all
		// three items.
		waitFor(() -> { try { ClothesPagerLayout p = currentPage(list); return p != null && names(items(p)).contains("Oxford Shirt"); } catch (Exception e) { throw new AssertionError(e); } });
		assertTrue(names(items(currentPage(list))).containsAll(java.util.Arrays.asList("Field Jacket", "Denim Shirt", "Hooded Sweatshirt")));
	}

	/** The menu gets its brands 20 at a time: scrolled to its bottom, it loads the rest, the last brand too. */
	@Test
	public void menuScrolledToTheBottomLoadsTheLastBrand() throws Exception {
		// 21 activated brands: the first page holds "All" and 20 of them.
		server.stop();
		// Eighteen added brands give 21 activated ones.
		startServer(dataWithMoreBrands(18));
		try {
			FitNShopMainActivity activity = Robolectric.buildActivity(FitNShopMainActivity.class).setup().get();
			ListView menu = activity.findViewById(R.id.list_menu);
			// 21 rows: "All" plus the first 20 brands.
			waitFor(() -> menu.getAdapter().getCount() == 21);
			activity.openMenu();
			waitFor(() -> activity.findViewById(R.id.view_main_menu).getAnimation() == null);
			while (menu.canScrollList(1)) menu.scrollListBy(20);
			// One more row arrives, and position 21 is the last added brand.
			waitFor(() -> menu.getAdapter().getCount() == 22);
			assertEquals("Extra Brand 18", menu.getAdapter().getItem(21));
		} finally {
			server.stop();
			startServer();
		}
	}

	@SuppressWarnings("unchecked")
	private static List<ItemPage.Item> items(ClothesPagerLayout page) throws Exception {
		java.lang.reflect.Field f = ClothesPagerLayout.class.getDeclaredField("items");
		f.setAccessible(true);
		return (List<ItemPage.Item>) f.get(page);
	}

	/**
	 * Pager pages are tagged "ClothesPagerAdapter" plus their index, so this returns null while
	 * the current page is not yet created.
	 */
	private static ClothesPagerLayout currentPage(ClothesListFragment list) {
		android.support.v4.view.ViewPager pager = list.getView().findViewById(R.id.viewPager);
		return (ClothesPagerLayout) pager.findViewWithTag("ClothesPagerAdapter" + pager.getCurrentItem());
	}

	private static List<String> names(List<ItemPage.Item> items) {
		List<String> names = new ArrayList<>();
		for (ItemPage.Item item : items) names.add(item.getName());
		return names;
	}

	@Test
	public void brandListFiltersByCategoryAndOpensItsItems() throws Exception {
		FitNShopMainActivity activity = Robolectric.buildActivity(FitNShopMainActivity.class).setup().get();
		ClothesListFragment list = openBrandFromMenu(activity, 1); // Arden Lane (id 1)
		waitFor(() -> { try { ClothesPagerLayout p = currentPage(list); return p != null && !items(p).isEmpty(); } catch (Exception e) { throw new AssertionError(e); } });
		// The brand's first tab lists at least these three items.
		assertTrue(names(items(currentPage(list))).containsAll(java.util.Arrays.asList("Linen Button Shirt", "Wrap Midi Dress", "Wool Blend Coat")));

		ViewGroup tabs = list.getView().findViewById(R.id.layout_item_conainer);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// Taps the tab whose text is DRESSES; the tabs are read as TextViews.
			if ("DRESSES".equals(((android.widget.TextView) tabs.getChildAt(i)).getText().toString())) tabs.getChildAt(i).performClick();
		}
		waitFor(() -> { try { ClothesPagerLayout p = currentPage(list); return p != null && !items(p).isEmpty(); } catch (Exception e) { throw new AssertionError(e); } });
		ClothesPagerLayout dresses = currentPage(list);
		assertEquals(java.util.Arrays.asList("Wrap Midi Dress"), names(items(dresses)));

		// The item's picture puts it in the wish list and heads for the fitting room (through the
		// content update while that is due); its description opens its product page.
		java.lang.reflect.Field verify = FitNShopMainActivity.class.getDeclaredField("updateCheckTask");
		verify.setAccessible(true);
		waitFor(() -> { try { return verify.get(activity) == null; } catch (Exception e) { throw new AssertionError(e); } });
		layOut(dresses.getListView());
		// The first row after the list's header views is the dress.
		View row = dresses.getListView().getChildAt(dresses.getListView().getHeaderViewsCount());
		row.findViewById(R.id.thumbnail_layout).performClick();
		assertTrue(DataManager.getInstance(activity).containsItem("102"));
		boolean toFittingRoom = false;
		// Drains every started activity. The test passes if one carried the product uuid to the
		// fitting room, or if a FittingInitDialog was shown instead.
		for (android.content.Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
			toFittingRoom |= "102".equals(started.getStringExtra("extra_product_uuid"));
		}
		assertTrue(toFittingRoom || org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof net.torlelix.fitnshop.dialog.FittingInitDialog));

		// The description opens a WebViewFragment on the item's purchase URL.
		row.findViewById(R.id.layout_descripton).performClick();
		waitFor(() -> fragment(activity, "WebViewFragment") != null);
		WebView product = fragment(activity, "WebViewFragment").getView().findViewById(R.id.webview);
		assertEquals(items(dresses).get(0).getPurchaseUrl(), shadowOf(product).getLastLoadedUrl());
	}

	@Test
	public void launchPrunesUnavailableWishListIds() {
		DataManager wishlist = DataManager.getInstance(RuntimeEnvironment.getApplication());
		// Seeds three ids before launch so the launch-time check against the server can prune
		// them.
		for (String id : new String[] {"101", "105", "999"}) wishlist.addItem(id, new String[] {"C0101"}, new String[] {"11"}, false);
		FitNShopMainActivity activity = Robolectric.buildActivity(FitNShopMainActivity.class).setup().get();
		HomeFragment home = (HomeFragment) fragment(activity, HomeFragment.TAG);
		waitFor(() -> !brandRows(home).isEmpty());
		// 105 is disabled on the server and 999 unknown.
		assertTrue(wishlist.containsItem("101") && !wishlist.containsItem("105") && !wishlist.containsItem("999"));
	}

	@Test
	public void offlineLaunchShowsRetryThatLoadsTheHome() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The current network is saved so it can be restored later in the test.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// No active network makes the launch behave as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		FitNShopMainActivity activity = Robolectric.buildActivity(FitNShopMainActivity.class).setup().get();
		HomeFragment home = (HomeFragment) fragment(activity, HomeFragment.TAG);
		View retry = home.getView().findViewById(R.id.layout_disconnect);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		// Offline, the retry view shows and no brand rows load.
		assertTrue(brandRows(home).isEmpty());

		// Restoring the network before tapping refresh lets the retry load the brands and hide the
		// retry view.
		shadowOf(cm).setActiveNetworkInfo(online);
		home.getView().findViewById(R.id.btn_disconnect_refresh).performClick();
		waitFor(() -> !brandRows(home).isEmpty());
		assertEquals(View.GONE, retry.getVisibility());
	}

	/** Standalone, the clothes list is home: offline it has no brand yet, and a page opened over it and closed shows it again. */
	@Test
	public void standaloneHomeWithoutABrandComesBackFromAPage() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// With standaloneMode set, the launcher opens ClothesListFragment as home; the flag and
		// the network are both restored in finally.
		DeviceUtils.features.standaloneMode = true;
		try {
			FitNShopMainActivity activity = Robolectric.buildActivity(FitNShopMainActivity.class).setup().get();
			assertNotNull(fragment(activity, ClothesListFragment.TAG));
			activity.openWebFragment(0, "{\"title\":\"Licence\"}");
			assertNotNull(fragment(activity, InfoFragment.TAG));
			activity.onBackPressed();
			// After back from the info page, the clothes list is shown again, not left hidden.
			assertFalse(fragment(activity, ClothesListFragment.TAG).isHidden());
		} finally {
			DeviceUtils.features.standaloneMode = false;
			shadowOf(cm).setActiveNetworkInfo(online);
		}
	}

	@Test
	public void searchWithoutMatchesSaysSo() {
		FitNShopMainActivity activity = Robolectric.buildActivity(FitNShopMainActivity.class).setup().get();
		activity.openSearchResult("Umbrella");
		SearchResultFragment result = (SearchResultFragment) fragment(activity, SearchResultFragment.TAG);
		// With no match, the empty view shows search_no_result_msg.
		android.widget.TextView empty = result.getView().findViewById(R.id.page_item_list_empty);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.search_no_result_msg), empty.getText().toString());
	}

	@Test
	public void updateGateBlocksBelowTheRequiredVersion() throws Exception {
		// A data file whose Android package needs version 2 (the app is 1).
		java.nio.file.Path data = Paths.get("target/shop-data-update.json");
		// The replace only changes the file if this exact text is present.
		java.nio.file.Files.writeString(data, java.nio.file.Files.readString(Paths.get("stubs/shop-data.json"))
				.replace("\"os\": \"android\", \"version\": 1, \"required_version\": 1", "\"os\": \"android\", \"version\": 3, \"required_version\": 2"));
		server.stop();
		startServer(data);
		try {
			FitNShopMainActivity activity = Robolectric.buildActivity(FitNShopMainActivity.class).setup().get();
			String title = activity.getString(R.string.check_version_title);
			// Polls the shown dialogs for a visible one whose title matches the version-check
			// string.
			waitFor(() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
					&& d.findViewById(R.id.dialog_title_text) != null && title.equals(((android.widget.TextView) d.findViewById(R.id.dialog_title_text)).getText().toString())));
			android.app.Dialog gate = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.dialog_title_text) != null
					&& title.equals(((android.widget.TextView) d.findViewById(R.id.dialog_title_text)).getText().toString())).findFirst().get();
			ViewGroup buttons = gate.findViewById(R.id.layout_button_container);
			// The gate has a single button, with no way to go on without updating.
			assertEquals(1, buttons.getChildCount());
			buttons.getChildAt(0).performClick();
			// The button opens the app's store page, while the gate stays showing and cannot be
			// cancelled.
			assertEquals("market://details?id=com.fitnshop.fixou", shadowOf(activity).getNextStartedActivity().getDataString());
			assertTrue(gate.isShowing());
			assertTrue(!shadowOf(gate).isCancelable());
		} finally {
			server.stop();
			startServer();
		}
	}

	@Test
	public void purchasePageOpensInWebActivityAndDialsTelLinks() {
		String url = "http://www.partnermall.example/wap/product?item_id=102&opt=order&size=S";
		WebActivity activity = Robolectric.buildActivity(WebActivity.class,
				new android.content.Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("extra_url", url)).setup().get();
		WebView page = activity.findViewById(R.id.webview);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// The client claims tel: links, returning true, and starts ACTION_DIAL with the same URI
		// instead of loading it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:0212345678"));
		android.content.Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());
	}

	/** Recreated (say, on rotation), WebActivity shows one page, the one for its URL. */
	@Test
	public void recreatedWebActivityHoldsOnePage() {
		String url = "http://www.partnermall.example/wap/product?item_id=102&opt=order&size=S";
		org.robolectric.android.controller.ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class,
				new android.content.Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("extra_url", url)).setup();
		// Recreation followed by idling lets any fragment restore and re-add finish.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup container = controller.get().findViewById(R.id.layout_fragment_container);
		// The container holds exactly one child after recreation, and that page loads the original
		// URL.
		assertEquals(1, container.getChildCount());
		WebView page = container.getChildAt(0).findViewById(R.id.webview);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
	}
}
