/*
 * Tests the app's network tasks against a local ShopServer. StandIn.start() creates the server
 * once for the class, and it is stopped after the last test. Each task gets a callback that stores
 * its status and result. run() and waitFor() then poll, draining the Robolectric main looper every
 * 20 ms, until the callback has fired or 20 seconds have passed. All tests share the one server.
 * serverDownIsANetworkError stops it and starts a new one in its finally block, so later tests
 * still find a server. The first test also reads static session state that DeviceUtils holds after
 * the application has started.
 */
package net.torlelix.fitnshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.torlelix.fitnshop.analytics.ItemPage;
import net.torlelix.fitnshop.analytics.LogSender;
import net.torlelix.fitnshop.analytics.NetworkTasks;
import net.torlelix.AppUtils;
import net.torlelix.fittingmodenative.FittingModeUtils;
import net.torlelix.fittingmodenative.network.ClothesDataChecker;
import net.torlelix.fittingmodenative.network.RemoteLogger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.torlelix.StandIn;

import stubs.ShopServer;

/** Process start and the app's calls to the shop's servers, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ShopServerCallsTest {
	/**
	 * Shared by every test in the class and reassigned when serverDownIsANetworkError restarts it,
	 * so stopServer stops whichever instance is current.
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

	private static void waitFor(BooleanSupplier done) {
		// The deadline is 20 seconds from the first check, and the assertion in the loop fails the
		// test once it has passed instead of returning quietly.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs whatever is queued on the main looper, so callbacks posted there can run while
			// this thread waits.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Rethrown as an AssertionError because waitFor declares no checked exceptions.
				throw new AssertionError(e);
			}
		}
	}

	/** Starts a task through the given starter and returns {status, result} once it reported. */
	private static Object[] run(Consumer<NetworkTasks.TaskCallback> starter) {
		// out[0] holds the boxed status and out[1] the result. The callback writes the status
		// last, so once waitFor sees out[0] non-null the result is already set.
		final Object[] out = new Object[2];
		starter.accept(new NetworkTasks.TaskCallback() {
			public void onStart() {
			}

			public void onResult(int status, Object result) {
				out[1] = result;
				out[0] = status;
			}
		});
		waitFor(() -> out[0] != null);
		return out;
	}

	@Test
	public void processStartReadsBlendVersionKeepsSessionAndLogsEvents() throws Exception {
		ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();
		// blendShapeVersion is private, so reflection is the only way to read the version the
		// application fetched on start.
		Field blend = ApplicationClass.class.getDeclaredField("blendShapeVersion");
		blend.setAccessible(true);
		// Waits for three things, all produced by the application's own start rather than by this
		// test: blend version 3, a server id, and that id appearing among the server's sessions.
		waitFor(() -> {
			try {
				String id = DeviceUtils.features.serverId;
				return blend.getInt(app) == 3 && id != null && server.sessions().containsKey(id);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		String sid = DeviceUtils.features.serverId;
		Map<String, Object> device = server.sessions().get(sid);
		// The device record the server keeps for the session carries the app's package name.
		assertEquals("com.fitnshop.fixou", device.get("package"));
		// The statistics key is the same session id, so logs sent with it belong to this session.
		assertEquals(sid, DeviceUtils.FeatureFlags.statisticsServerKey);

		LogSender.sendLogAsync("MENUBTN_CLI", "home");
		// The analytics log must reach the server tagged with that same sid.
		waitFor(() -> server.logs().stream().anyMatch(l -> "MENUBTN_CLI".equals(l.get("key")) && sid.equals(l.get("sid"))));

		// The fitting room's remote logs go to the statistics server with the same session.
		FittingModeUtils.settings.serverUrl = DeviceUtils.FeatureFlags.statisticsServerAddress;
		FittingModeUtils.settings.sessionId = DeviceUtils.FeatureFlags.statisticsServerKey;
		RemoteLogger.sendLog("FIT_WISH_CLI", "101");
		waitFor(() -> server.logs().stream().anyMatch(l -> "FIT_WISH_CLI".equals(l.get("key")) && sid.equals(l.get("sid"))));
	}

	@Test
	public void brandsWithCategoriesAndAds() {
		// A real activity is built because startMultiBrand takes one.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NetworkTasks.BrandItemRequestTask.MultiBrandQuery query = new NetworkTasks.BrandItemRequestTask.MultiBrandQuery();
		// Ads, brands and the brand list each ask for their first ten entries.
		query.adStart = query.brandStart = query.brandListStart = 0;
		query.adCount = query.brandCount = query.brandListCount = 10;
		Object[] out = run(cb -> NetworkTasks.startMultiBrand(activity, query, cb));
		// The callback must report status -2, the same status the other successful NetworkTasks
		// calls in this class expect.
		assertEquals(-2, out[0]);
		NetworkTasks.BrandItemRequestTask.MultiBrandState state = (NetworkTasks.BrandItemRequestTask.MultiBrandState) out[1];
		assertTrue(state.adData.getProductLists().getItems().length > 0);
		assertNotNull(state.adData.getProductDetails().getItems()[0].getImage().getUrl());
		assertEquals("Arden Lane", state.brands.brands[0].getName());
		// assertArrayEquals compares position by position, so brandMap must have exactly the keys
		// of DeviceUtils.sexKeywords, in that order.
		assertArrayEquals(DeviceUtils.sexKeywords, state.brandMap.keySet().toArray());
		assertFalse(state.brandMap.get("man").isEmpty());
	}

	@Test
	public void clothesListFilteredPagedWithBanners() {
		// Brand 1 is read as two pages of two items, and banners are requested only with the first
		// page.
		NetworkTasks.ClothesInfoTask.ClothesQuery query = new NetworkTasks.ClothesInfoTask.ClothesQuery();
		query.brandId = 1;
		query.start = 0;
		query.count = 2;
		query.needBanners = true;
		NetworkTasks.ClothesInfoTask.ClothesInfoState first = (NetworkTasks.ClothesInfoTask.ClothesInfoState) run(cb -> NetworkTasks.startClothes(query, cb))[1];
		// The same query object is reused: start moves on to 2 and banners are switched off for
		// the second page.
		query.start = 2;
		query.needBanners = false;
		NetworkTasks.ClothesInfoTask.ClothesInfoState second = (NetworkTasks.ClothesInfoTask.ClothesInfoState) run(cb -> NetworkTasks.startClothes(query, cb))[1];

		// total counts all four items of brand 1, not just the two on the page.
		assertEquals(4, first.result.total);
		assertEquals(2, first.result.items.length);
		assertEquals(2, second.result.items.length);
		for (ItemPage.Item item : first.result.items) {
			assertEquals(1, item.getBrandId());
			// No first-page item may equal the second page's first item.
			assertNotEquals(item.getId(), second.result.items[0].getId());
		}
		// The first banner's data is a link into the partner mall's wap pages.
		assertTrue(first.bannerList.result[0].data.startsWith("http://www.partnermall.example/wap/"));
	}

	@Test
	public void wishListAvailabilityAndVersionCheck() {
		// Of the three ids sent, 101 is not returned, while 105 and 999 come back in that order.
		Object[] out = run(cb -> NetworkTasks.startCheckWishList(new String[] {"101", "105", "999"}, cb));
		assertEquals(-2, out[0]);
		assertEquals(Arrays.asList("105", "999"), Arrays.asList((String[]) out[1]));

		out = run(cb -> NetworkTasks.checkAppVersion(RuntimeEnvironment.getApplication(), cb));
		assertEquals(-2, out[0]);
		NetworkTasks.ChkInfoTask.Result info = (NetworkTasks.ChkInfoTask.Result) out[1];
		assertEquals(1, info.requiredVersion);
		assertFalse(info.sdkPermission);
	}

	@Test
	public void clothesDataByIdWithTheServersMainGives() {
		ServerConfig f = DeviceUtils.features;
		// ClothesDataChecker lives in the fittingmodenative package and takes its server addresses
		// from AppUtils, so the app's ServerConfig values are handed over first.
		AppUtils.init(f.apiUrl, f.appUrl, f.deviceId, f.extraUrl, f.mainApiUrl, f.oldApiUrl, f.dataUrl);
		// A single-slot holder that the callback fills and waitFor polls.
		final ClothesDataChecker.ClothesDataResult[] out = new ClothesDataChecker.ClothesDataResult[1];
		ClothesDataChecker.loadItem(101, new ClothesDataChecker.ClothesDataCallback() {
			public void onStart() {
			}

			public void onFinish(ClothesDataChecker.ClothesDataResult result) {
				out[0] = result;
			}
		});
		waitFor(() -> out[0] != null);
		// This loader reports status -1, unlike the -2 of the NetworkTasks calls. Its result is an
		// ItemLoadResult whose item has version 1.
		assertEquals(-1, out[0].status);
		assertEquals(1, ((ClothesDataChecker.ClothesDataCheckTask.ItemLoadResult) out[0]).item.version);
	}

	@Test
	public void serverDownIsANetworkError() throws Exception {
		// Stops the shared server so the blend version request cannot connect.
		server.stop();
		try {
			Object[] out = run(cb -> NetworkTasks.startBlendVersion(cb));
			// The task must report status 2 and leave blendshapeVersion at 0.
			assertEquals(2, out[0]);
			assertEquals(0, ((NetworkTasks.BlendVersionTask.BlendVersionResult) out[1]).blendshapeVersion);
		} finally {
			// Runs even if the assertions fail, so later tests and stopServer still find a running
			// server.
			server = StandIn.start();
		}
	}
}
