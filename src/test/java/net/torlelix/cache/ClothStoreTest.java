/*
 * Runs AvatarManager's cloth records against a local ShopServer that StandIn starts, with AppUtils
 * given only the api server. Each loadClothData call runs on its own thread through a FutureTask
 * while the test blocks on its result. One cloth is followed from lookup, to being marked present
 * once its INNER.bin sits in the pack directory, to a disk-cache download of its package and
 * finally to removal. The shared AvatarManager singleton and the StatFs stats are reset after each
 * test, so no state carries over.
 */
package net.torlelix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

import net.torlelix.AppUtils;
import net.torlelix.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import stubs.ShopServer;

/** The fitting room's cloth records, refreshed from the item list of the shop servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClothStoreTest {

    @After
    public void tearDown() {
        // Drops the singleton, so the next getInstance builds a fresh store from the current
        // AppUtils settings.
        AvatarManager.release();
        // Clears the free-space figures registered in the test, so later tests start with no
        // registered stats.
        ShadowStatFs.reset();
    }

    /**
     * Runs loadClothData off the test thread and waits for it; anything it throws comes back from
     * get wrapped in an ExecutionException.
     */
    private static ArrayList<AvatarManager.ClothData> load(AvatarManager store, int... ids) throws Exception {
        FutureTask<ArrayList<AvatarManager.ClothData>> task = new FutureTask<>(() -> store.loadClothData(ids));
        new Thread(task).start();
        return task.get();
    }

    @Test
    public void clothListIsStoredListedAndRemoved() throws Exception {
        // StandIn.start retries on BindException every 500 ms, giving up after 600 retries, so a
        // second test run holding the ports delays this test rather than failing it.
        ShopServer server = StandIn.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            AppUtils.init("http://api.partnermall.example:4080", null, "device-1", null, null, null, null);
            AvatarManager store = AvatarManager.getInstance(context);
            // Reports free blocks on "/" so any free-space check made while storing records
            // passes.
            ShadowStatFs.registerStats("/", 1000000, 500000, 500000);

            assertNull(load(store, 101, 999)); // the server lacks 999 and nothing is stored yet

            // Results follow the order of the requested ids: 101 is category 3 and 203 is category
            // 2, and 101 has state 0 while no pack is on disk.
            ArrayList<AvatarManager.ClothData> list = load(store, 101, 203);
            assertEquals(2, list.size());
            assertEquals(3, list.get(0).category);
            assertEquals(2, list.get(1).category);
            assertEquals(0, list.get(0).state);
            assertTrue(list.get(0).thumbnailPath.endsWith("images/items/101.png"));

            AvatarManager.ClothItem item = store.getClothItem(101);
            assertEquals("C0101", item.fileName);
            File pack = new File(AppUtils.getClothesDir(context, item.gender, item.age, item.packType), item.fileName);
            pack.mkdirs();
            // Once the pack directory holds INNER.bin, the next load reports the cloth as state 1
            // and not unavailable.
            Files.copy(new File("stubs/files/C0101/C0101/INNER.bin").toPath(), new File(pack, "INNER.bin").toPath()); // as its pack unpacks
            assertEquals(1, load(store, 101).get(0).state);
            assertFalse(store.isUnavailable(101));
            // its package goes to the disk cache under its url
            FutureTask<Boolean> download = new FutureTask<>(() -> DiskCache.getInstance(context).download(item.cacheKey));
            // The download runs on a separate thread, like the loads, and its true result is what
            // lets isStoredInDiskCache succeed afterwards.
            new Thread(download).start();
            assertTrue(download.get());
            assertTrue(store.isStoredInDiskCache(item));

            // Removing the cloth deletes its unpacked pack directory and forgets its record.
            assertTrue(store.removeCloth(101));
            assertFalse(pack.exists());
            assertNull(store.getClothItem(101));
        } finally {
            // Stopping the server in finally frees its ports even when an assertion fails, so
            // later runs can bind them.
            server.stop();
        }
    }
}
