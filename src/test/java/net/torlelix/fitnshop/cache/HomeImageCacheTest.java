/*
 * Tests ImageLoader fetching images from a ShopServer on port 9999 and storing them in its disk
 * cache, and DiskCache trimming a directory that is over its limit. The load tests register StatFs
 * numbers for "/", and tearDown clears them after each test. Loads report back through the main
 * looper. The tests therefore drain it in rounds of 20 ms, up to 200 rounds, before they check the
 * view. Each load test starts and stops its own server.
 */
package net.torlelix.fitnshop.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import net.torlelix.StandIn;
import net.torlelix.fitnshop.DeviceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import stubs.ShopServer;

/** The home screen's ImageLoader and its disk cache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeImageCacheTest {

    @After
    public void tearDown() {
        // Robolectric keeps registered StatFs stats in static state, so they are cleared to keep
        // one test's numbers from reaching the next.
        ShadowStatFs.reset();
    }

    @Test
    public void imageLoadsThroughTheDiskCache() throws Exception {
        // The image URLs below name port 9999, so the server must listen there.
        ShopServer server = StandIn.start(9999);
        try {
            Context context = RuntimeEnvironment.getApplication();
            DeviceUtils.initFeatures(context);
            // Registers block counts for the root path, so StatFs queries made while caching
            // return these numbers.
            ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
            ImageLoader.Config config = new ImageLoader.Config();
            // The disk directory name is the one searched below, under the external cache dir.
            config.diskConfig.dirName = "home";
            ImageLoader loader = new ImageLoader(context, "home", config);
            ImageView view = new ImageView(context);
            AtomicBoolean shown = new AtomicBoolean();
            loader.loadImage(view, "http://file.partnermall.example:9999/images/brands/1_cover.png", () -> shown.set(true));
            for (int i = 0; i < 200 && !shown.get(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(shown.get());
            assertTrue(view.getDrawable() instanceof BitmapDrawable);
            // The cached file's name is not known, so every file in every subdirectory of "home"
            // is compared byte for byte with the served PNG.
            byte[] png = Files.readAllBytes(new File("stubs/files/images/brands/1_cover.png").toPath());
            boolean cached = false;
            for (File dir : new File(context.getExternalCacheDir(), "home").listFiles()) {
                for (File f : dir.listFiles()) {
                    cached |= Arrays.equals(png, Files.readAllBytes(f.toPath()));
                }
            }
            assertTrue(cached);
            loader.destroy();
        } finally {
            server.stop();
        }
    }

    /** A load that pause() dropped before it ran is made again when the view asks for it again (as after resume). */
    @Test
    public void loadDroppedByPauseRunsWhenAskedAgain() throws Exception {
        ShopServer server = StandIn.start(9999);
        try {
            Context context = RuntimeEnvironment.getApplication();
            DeviceUtils.initFeatures(context);
            ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
            // The worker looper is found by its thread name, which is "ImageLoader_" followed by
            // the name given here.
            ImageLoader loader = new ImageLoader(context, "paused", null);
            Looper worker = ShadowLooper.getAllLoopers().stream().filter(l -> l.getThread().getName().equals("ImageLoader_paused")).findFirst().get();
            ImageView view = new ImageView(context);
            String url = "http://file.partnermall.example:9999/images/brands/2_cover.png";
            shadowOf(worker).pause(); // the worker is still busy when pause() comes
            // The request is queued on the paused worker, so it has not run when pause() is
            // called.
            loader.loadImage(view, url, null);
            shadowOf(Looper.getMainLooper()).idle();
            loader.pause();
            // Lets the worker run again after pause() has dropped the queued load.
            shadowOf(worker).unPause();

            AtomicBoolean shown = new AtomicBoolean();
            // Asking again for the same view and URL must start the load anew and reach this
            // callback.
            loader.loadImage(view, url, () -> shown.set(true));
            for (int i = 0; i < 200 && !shown.get(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("the view stays on its placeholder", shown.get());
            loader.destroy();
        } finally {
            server.stop();
        }
    }

    /** Over its limit, the cache keeps the newest files up to half of it. */
    @Test
    public void trimKeepsTheNewestFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Twelve files of 1000 bytes, 12000 in all, go in subdirectory AB of the "trim" cache dir.
        File dir = new File(new File(context.getExternalCacheDir(), "trim"), "AB");
        dir.mkdirs();
        for (int i = 0; i < 12; i++) {
            File f = new File(dir, "f" + i);
            Files.write(f.toPath(), new byte[1000]);
            // Modification times are 1,000,000 ms apart, so f0 is the oldest and f11 the newest.
            f.setLastModified(1000000L * (i + 1));
        }
        DiskCache.CacheConfig config = new DiskCache.CacheConfig();
        // 12000 bytes exceed the 10000 limit. The test expects only f8 to f11, 4000 bytes, to
        // remain.
        config.maxSize = 10000;
        config.dirName = "trim";
        DiskCache cache = new DiskCache(context, "trim", config);
        // Trimming runs off the test thread once the cache is built. This waits up to 5 seconds
        // (250 × 20 ms) for the first file to go, then 100 ms more for the rest.
        for (int i = 0; i < 250 && dir.list().length == 12; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        String[] left = dir.list();
        Arrays.sort(left);
        // String order puts f10 and f11 before f8 and f9.
        assertEquals("[f10, f11, f8, f9]", Arrays.toString(left));
        cache.destroy();
    }
}
