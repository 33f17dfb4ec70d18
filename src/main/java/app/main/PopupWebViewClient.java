package app.main;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mad.app.MainActivity;

/**
 * Client of a pop-up window (window.open, target=_blank). The pop-up's first navigation goes
 * through the main screen's rules, else opens in the main WebView; the pop-up itself is dropped.
 */
public final class PopupWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final WebView popup;
    private boolean handedOn;

    public PopupWebViewClient(MainActivity activity, WebView popup) {
        this.activity = activity;
        this.popup = popup;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        handOn(request.getUrl());
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (url != null && !url.startsWith("about:")) {
            handOn(Uri.parse(url));
        }
    }

    private void handOn(Uri uri) {
        if (handedOn) return;
        handedOn = true;
        if (!activity.handleNavigation(uri, true)) {
            activity.loadPage(uri.toString());
        }
        popup.stopLoading();
        popup.destroy();
    }
}
