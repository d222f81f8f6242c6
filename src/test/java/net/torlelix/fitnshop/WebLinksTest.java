/*
 * Checks that UniWebViewClient sends each kind of URL to its listener, and that
 * FitNShopChromeClient reports progress and a lost network to the same listener. A single Recorder
 * implements both listener interfaces and logs the calls that matter into one list. Because of
 * that, the final assertion checks their order across both clients. Midway through, Robolectric's
 * ConnectivityManager shadow is set to report no network, which changes how an ordinary web URL is
 * handled.
 */
package net.torlelix.fitnshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The web pages' link routing (UniWebViewClient) and the web home's lost-network report. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebLinksTest {

	/**
	 * Records only the wishlist, fitting, tel, network-check and network-lost callbacks. The page
	 * start, finish, failure and error callbacks are ignored.
	 */
	private static class Recorder implements UniWebViewClient.PageListener, FitNShopChromeClient.WebChromeListener {
		final List<String> calls = new ArrayList<>();
		public void onAddWishlist(String url) { calls.add("wishlist " + url); }
		public void onFitting(String url) { calls.add("fitting " + url); }
		public void onTelLink(String url) { calls.add("tel " + url); }
		public void onNetworkChecked(boolean connected, String url) { calls.add("network " + connected); }
		public void onPageStarted(String url) { }
		public void onPageFinished(String url) { }
		public void onLoadFailed(String url) { }
		public void onError(int errorCode, String description, String failingUrl) { }
		public void onNetworkLost() { calls.add("lost"); }
	}

	@Test
	public void linksGoToTheirHandlersAndPagesNeedTheNetwork() {
		Context context = RuntimeEnvironment.getApplication();
		WebView page = new WebView(context);
		UniWebViewClient client = new UniWebViewClient(context);
		Recorder recorder = new Recorder();
		client.setPageListener(recorder);
		// The chrome client is built around the URL client, and both report to the same recorder.
		FitNShopChromeClient chrome = new FitNShopChromeClient(client);
		chrome.setChromeListener(recorder);

		assertTrue(client.shouldOverrideUrlLoading(page, "uniwebview://add_wishlist?data=102"));
		assertTrue(client.shouldOverrideUrlLoading(page, "uniwebview://fitting?data=102"));
		// A mailto link is reported through onTelLink.
		assertTrue(client.shouldOverrideUrlLoading(page, "mailto:shop@partnermall.example"));
		// While a network is active, a plain web URL is left for the WebView to load.
		assertFalse(client.shouldOverrideUrlLoading(page, "http://www.partnermall.example/wap/product?item_id=102"));
		chrome.onProgressChanged(page, 50);

		// With no active network info, the same kind of web URL is taken over (true is returned)
		// instead of being loaded.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(client.shouldOverrideUrlLoading(page, "http://www.partnermall.example/wap/product?item_id=103"));
		// Progress reported after the network is gone ends the list with onNetworkLost.
		chrome.onProgressChanged(page, 10);

		// The whole list is compared at once, so both the calls and their order must match.
		assertEquals(java.util.Arrays.asList("wishlist uniwebview://add_wishlist?data=102", "fitting uniwebview://fitting?data=102",
				"tel mailto:shop@partnermall.example", "network true", "network false", "lost"), recorder.calls);
	}
}
