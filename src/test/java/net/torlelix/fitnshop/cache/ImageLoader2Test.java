/*
 * Loads images through ImageLoader2 from a ShopServer started on port 9999, then checks that the
 * same loader serves them from its disk cache once that server is gone. One cover goes into a
 * plain ImageView. Two URLs, the cover again plus a logo, go into a CustomResizeView subclass that
 * records each type it draws. After both show, the "fs_image" cache folder must hold exactly two
 * files. The loader is then hidden, paused and flushed, must report needsRestore, and is unpaused
 * and restored. The cover is then loaded again with no server running.
 */
package net.torlelix.fitnshop.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import net.torlelix.StandIn;
import net.torlelix.fitnshop.CustomResizeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ShopServer;

/** The home screen's image loader: network, then its disk cache folder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageLoader2Test {
	private static final String COVER = "http://file.partnermall.example:9999/images/brands/1_cover.png";
	private static final String LOGO = "http://file.partnermall.example:9999/images/brands/1_bi.png";

	/**
	 * Polls the condition for up to 20 seconds of wall-clock time, and assertTrue fails with
	 * "timed out" after that. Each round advances the main looper by 20 ms of simulated time and
	 * then sleeps 20 ms for real, so work posted to the main thread and work on other threads can
	 * both progress.
	 */
	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	@Test
	public void loadsFromTheServerThenFromItsDiskCache() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageLoader2 loader = new ImageLoader2(activity, Integer.MAX_VALUE);
		loader.attach(activity.getFragmentManager(), new ImageLoaderConfig.Builder(activity, "fs_image").setMemoryCacheRatio(0.25f));

		ImageView image = new ImageView(activity);
		java.util.Set<String> drawn = new java.util.HashSet<>();
		// drawn collects the distinct type values passed to setImage, so its size reaching 2 means
		// both map entries were drawn.
		CustomResizeView row = new CustomResizeView(activity, 200, 100, 0.5f, true) {
			@Override
			public void setImage(String type, android.graphics.Bitmap bitmap) {
				drawn.add(type);
				super.setImage(type, bitmap);
			}
		};
		HashMap<String, Object> urls = new HashMap<>();
		urls.put("key_background_url", COVER);
		urls.put("key_logo_url", LOGO);
		// The server is stopped in finally even if waitFor times out, which frees port 9999.
		ShopServer server = StandIn.start(9999);
		try {
			loader.loadImage(COVER, image);
			loader.loadImages(urls, row);
			waitFor(() -> image.getDrawable() != null && drawn.size() == 2);
		} finally {
			server.stop();
		}
		File[] cached = ImageLoaderConfig.getCacheDir(activity, "fs_image").listFiles();
		assertNotNull(cached);
		// COVER is requested twice but there are only two distinct URLs, so exactly two files are
		// expected and the cover is not stored twice.
		assertEquals(2, cached.length);

		// In the background the memory cache is freed; back on screen the disk copy serves, offline.
		loader.setVisible(false);
		loader.setPaused(true);
		loader.flush();
		assertTrue(loader.needsRestore());
		loader.setPaused(false);
		loader.restore();
		ImageView again = new ImageView(activity);
		// The server was stopped above, so this load can only succeed from the copy kept on disk.
		loader.loadImage(COVER, again);
		waitFor(() -> again.getDrawable() != null);
		loader.release();
	}
}
