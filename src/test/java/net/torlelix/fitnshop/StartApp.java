package net.torlelix.fitnshop;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.fitnshop.fixou.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import net.torlelix.fitnshop.home.HomeFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import net.torlelix.StandIn;
import net.torlelix.cache.NetworkUtil;

import stubs.FaceDetectorStandIn;
import stubs.ShopServer;

/**
 * The start command (README: mvn -B test -Dtest=StartApp): starts the server stand-in and sets the
 * face-detector stand-in, lets Robolectric create ApplicationClass from the manifest, launches FitNShopMainActivity and saves
 * the screen as target/home.png once the intro has faded and the home screen has its brands. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	private static ShopServer server;

	/** The stand-in starts before Robolectric creates ApplicationClass, whose start calls it. */
	@BeforeClass
	public static void startServer() throws Exception {
		server = StandIn.start();
		NetworkUtil.faceDetector = new FaceDetectorStandIn();
	}

	@Test
	public void start() throws Exception {
		// Native graphics (its NIO buffer classes too) set up on the main thread before the image loaders' threads use it.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		try {
			for (File dir : new File[] {RuntimeEnvironment.getApplication().getExternalCacheDir(), RuntimeEnvironment.getApplication().getCacheDir()}) {
				if (dir != null) ShadowStatFs.registerStats(dir, 1 << 20, 1 << 20, 1 << 20);
			}
			FitNShopMainActivity activity = Robolectric.buildActivity(FitNShopMainActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			HomeFragment home = (HomeFragment) activity.getFragmentManager().findFragmentByTag(HomeFragment.TAG);
			SwipeRefreshLayout rows = home.getView().findViewById(R.id.listview_layout);
			View intro = activity.findViewById(R.id.view_intro);
			long end = System.currentTimeMillis() + 30000;
			while ((!hasBrands(rows) || intro.getVisibility() != View.GONE) && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(20);
			}
			// A moment for the brand images to arrive.
			for (int i = 0; i < 40; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(25);
			}
			// Robolectric ran the intro's fade without drawing it: the faded (GONE) intro keeps its
			// fill-after animation, which the draw below would otherwise start over at full opacity.
			intro.clearAnimation();
			View screen = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/home.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Home screen" + (hasBrands(rows) ? " with its brands" : " (no brands yet)") + " saved to " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static boolean hasBrands(SwipeRefreshLayout rows) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i) instanceof ListView && ((ListView) rows.getChildAt(i)).getAdapter() instanceof CustomResizeViewAdapter) {
				return ((ListView) rows.getChildAt(i)).getAdapter().getCount() > 2;
			}
		}
		return false;
	}
}
