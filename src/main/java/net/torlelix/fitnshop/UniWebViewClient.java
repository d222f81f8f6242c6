package net.torlelix.fitnshop;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UniWebViewClient extends WebViewClient {

    private final String tag = UniWebViewClient.class.getSimpleName();

    public interface PageListener {
        void onAddWishlist(final String url);
        void onFitting(final String url);
        void onTelLink(final String url);
        void onNetworkChecked(final boolean connected, String url);
        void onPageStarted(final String url);
        void onPageFinished(final String url);
        void onLoadFailed(final String url);
        void onError(final int errorCode, final String description, final String failingUrl);
    }

    private Context context = null;
    private PageListener listener = null;

    public UniWebViewClient(final Context context) {
        this.context = context;
    }

    public void setPageListener(final PageListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        FxLog.logDebug(tag, "shouldOverrideUrlLoading(), url : " + url);
        // Starts as true, meaning the WebView does not load the URL itself; only the connected
        // branch replaces it with the superclass result.
        boolean result = true;
        // Matched by prefix, so the whole URL including its data query reaches the listener for
        // parsing. With no listener set, these URLs are still kept from loading and simply
        // dropped.
        if (url.startsWith("uniwebview://add_wishlist?data=")) {
            if (listener != null) {
                listener.onAddWishlist(url);
            }
        } else if (url.startsWith("uniwebview://fitting?data=")) {
            if (listener != null) {
                listener.onFitting(url);
            }
        } else if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("smsto:")) {
            if (listener != null) {
                listener.onTelLink(url);
            }
        } else {
            // When offline the listener hears false and the load is cancelled, because result
            // stays true.
            if (!DeviceUtils.isNetworkConnected(context)) {
                Log.e(tag, "network error");
                if (listener != null) {
                    listener.onNetworkChecked(false, url);
                }
            } else {
                if (listener != null) {
                    listener.onNetworkChecked(true, url);
                }
                // WebViewClient's default returns false here, so the WebView goes on to load the
                // URL itself.
                result = super.shouldOverrideUrlLoading(view, url);
            }
        }
        return result;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        FxLog.logDebug(tag, "[L] onPageStarted : " + url);
        super.onPageStarted(view, url, favicon);

        if (listener != null) {
            listener.onPageStarted(url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        FxLog.logDebug(tag, "[L] onPageFinished : " + url);
        super.onPageFinished(view, url);

        if (listener != null) {
            listener.onPageFinished(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (listener != null) {
            // Connection-type codes (too many requests, SSL handshake, timeout, IO, connect, host
            // lookup, unknown) go to onLoadFailed with just the URL; every other code goes to
            // onError with the code and description.
            switch (errorCode) {
                case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                case WebViewClient.ERROR_TIMEOUT:
                case WebViewClient.ERROR_IO:
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_UNKNOWN:
                    listener.onLoadFailed(failingUrl);
                    break;
                default:
                    listener.onError(errorCode, description, failingUrl);
                    break;
            }
        }
    }

}
