/*
 * Opens page popups as child WebViews laid over the calling page, and closes them again. The
 * listener is told whenever a window request or a progress update finds no network.
 */
package net.torlelix.fitnshop;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Chrome client of the web home. Popup windows open as child WebViews over the page that asked
 * for them, with the same page client; a lost connection is reported to the listener.
 */
public class FitNShopChromeClient extends WebChromeClient {

    public interface WebChromeListener {
        void onNetworkLost();
    }

    private final UniWebViewClient pageClient;
    private WebChromeListener listener;

    public FitNShopChromeClient(UniWebViewClient pageClient) {
        this.pageClient = pageClient;
    }

    public void setChromeListener(WebChromeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        if (!DeviceUtils.isNetworkConnected(view.getContext())) {
            notifyNetworkLost();
            // Returning false tells the WebView that no window was made, so the popup request is
            // dropped.
            return false;
        }
        WebView popup = new WebView(view.getContext());
        popup.setWebViewClient(pageClient);
        // Popups share this client, so popups they open are handled the same way, and their close
        // goes through onCloseWindow.
        popup.setWebChromeClient(this);
        popup.getSettings().setJavaScriptEnabled(true);
        popup.setLayoutParams(view.getLayoutParams());
        // The popup is placed at the parent's scroll offset so that it covers the part of the page
        // being shown.
        popup.setY(view.getScrollY());
        view.addView(popup);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        // Only windows whose parent is a WebView are removed and destroyed, and destroy comes
        // after removal from the parent.
        if (window.getParent() instanceof WebView) {
            ((WebView) window.getParent()).removeView(window);
            window.destroy();
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // This runs on every progress update, so one lost connection can notify the listener many
        // times.
        if (!DeviceUtils.isNetworkConnected(view.getContext())) {
            notifyNetworkLost();
        }
    }

    private void notifyNetworkLost() {
        if (listener != null) {
            listener.onNetworkLost();
        }
    }
}
