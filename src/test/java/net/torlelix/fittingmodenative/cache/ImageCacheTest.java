/*
 * Tests the fitting room's ImageLoader and DiskCache in three cases. In the first, a thumbnail is
 * displayed from a ShopServer on port 9999 until its callback fires, and a separate DiskCache
 * fetch must return a file whose bytes equal the source under stubs/files. In the second, a local
 * HttpServer holds requests under /slow/ on a latch. This checks that a view's load lost to pause
 * starts again when display is called for the same view. In the third, a chunked answer must be
 * cached in full, while a sized one with no free space must give null. tearDown resets StatFs.
 */
package net.torlelix.fittingmodenative.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import net.torlelix.StandIn;

import stubs.ShopServer;

/** Thumbnails through the fitting room's ImageLoader and its disk cache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageCacheTest {

    @After
    public void tearDown() {
        ShadowStatFs.reset();
    }

    /**
     * Runs fetchFile on a new thread rather than the test's main thread. FutureTask.get blocks
     * until the fetch returns and rethrows any failure wrapped in ExecutionException.
     */
    private static String fetchInBackground(DiskCache cache, String url) throws Exception {
        FutureTask<String> task = new FutureTask<>(() -> cache.fetchFile(url));
        new Thread(task).start();
        return task.get();
    }

    @Test
    public void displayLoadsThroughTheDiskCache() throws Exception {
        ShopServer server = StandIn.start(9999);
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Registers 500000 free blocks on "/" so the cache's free-space check passes.
            ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
            ImageLoader loader = new ImageLoader(context, "thumbs", new ImageLoader.ImageLoaderConfig());
            ImageView view = new ImageView(context);
            AtomicBoolean shown = new AtomicBoolean();
            String url = "http://file.partnermall.example:9999/images/items/101.png";
            loader.display(view, url, () -> shown.set(true));
            // The loop runs at most 200 rounds of about 20 ms each; if shown is still false, the
            // assertTrue below fails.
            for (int i = 0; i < 200 && !shown.get(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(shown.get());
            assertTrue(view.getDrawable() instanceof BitmapDrawable);

            // This is a second cache named "check" with the same disk settings, so the test reads
            // a path that fetchFile returns, not the loader's internal state.
            DiskCache cache = new DiskCache(context, "check", new ImageLoader.ImageLoaderConfig().diskConfig);
            String path = fetchInBackground(cache, url);
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/images/items/101.png")),
                    Files.readAllBytes(new File(path).toPath()));
            loader.destroy();
        } finally {
            server.stop();
        }
    }

    @Test
    public void aLoadDroppedByPauseIsStartedAgainWhenTheViewIsRebound() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("stubs/files/images/items/102.png"));
        CountDownLatch slow = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, and backlog 0 means the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // Requests under /slow/ block on the latch, which keeps a download busy until the test
            // releases it.
            if (exchange.getRequestURI().getPath().startsWith("/slow/")) {
                try {
                    slow.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        http.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
            ImageLoader loader = new ImageLoader(context, "rebound", new ImageLoader.ImageLoaderConfig());
            String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            // the worker is busy with another thumbnail while this view's load waits behind it
            loader.display(new ImageView(context), base + "slow/a.png", null);
            ImageView view = new ImageView(context);
            AtomicBoolean shown = new AtomicBoolean();
            loader.display(view, base + "b.png", () -> shown.set(true));
            // Idling runs the queued main-thread work, so the load for b.png is queued before
            // pause is called.
            shadowOf(Looper.getMainLooper()).idle();
            loader.pause();   // the screen is left
            // The slow request is released only after the pause, so the worker frees up while the
            // loader is paused.
            slow.countDown();
            // The same view and URL are bound again; the test passes only if this call starts the
            // load again.
            loader.display(view, base + "b.png", () -> shown.set(true));   // and back: its rows are bound again
            for (int i = 0; i < 200 && !shown.get(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("the view stays on its placeholder", shown.get());
            loader.destroy();
        } finally {
            // The latch is counted down again here so a failure before the release above cannot
            // leave a handler blocked while the server stops.
            slow.countDown();
            http.stop(0);
        }
    }

    @Test
    public void chunkedAnswerIsCachedAndMissingSpaceIsNot() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("stubs/files/images/items/102.png"));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // "/sized/..." answers with a Content-Length, the rest chunked (without one)
            exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().startsWith("/sized/") ? png.length : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        http.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            DiskCache cache = new DiskCache(context, "chunked");
            String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
            // The chunked answer gives no size in advance, yet the cached file must match the PNG
            // byte for byte.
            String path = fetchInBackground(cache, base + "a.png");
            assertNotNull(path);
            assertArrayEquals(png, Files.readAllBytes(new File(path).toPath()));

            ShadowStatFs.reset();
            // Zero free and available blocks leave no room, and the sized request must then give
            // null instead of a cached path.
            ShadowStatFs.registerStats("/", 1000, 0, 0);
            assertNull(fetchInBackground(cache, base + "sized/b.png"));
        } finally {
            http.stop(0);
        }
    }
}
