package app.main

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.mad.app.MainActivity
import com.mad.app.R
import host.HostUtils

/** WebView client wrapping the main-frame error handling, auto-failover,
 *  and URI-scheme interception. Delegates back to MainActivity via
 *  targeted method calls. */
internal class WebPageClient(
    private val activity: MainActivity
) : WebViewClient() {

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        // Failures are handled in the request-based overload below.
    }

    override fun onReceivedError(
        view: WebView, request: WebResourceRequest, error: WebResourceError
    ) {
        // Only main-frame errors trigger failover or the error screen.
        if (!request.isForMainFrame) return
        // WebResourceError may carry no description, so a fixed text is used instead.
        val desc = error.description?.toString() ?: "Network error"
        Log.e("MainActivity", "WebView error ${error.errorCode}: $desc — ${request.url}")
        val reason = "error " + error.errorCode
        val screen = activity
        // When tryFailover returns false, no other host is tried and the error screen shows the
        // description.
        if (!screen.tryFailover(reason)) {
            screen.showError(screen.getString(R.string.loading_failed) + "\n" + desc)
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d("MainActivity", "onPageStarted url=$url")
        activity.pageOnKnownHost = activity.knownHostUrl(url) != null
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        // Report the page as ready only once loading has reached 100%.
        super.onPageCommitVisible(view, url)
        if ((view?.progress ?: 0) >= 100) {
            activity.onPageReady("onPageCommitVisible")
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // With no view, progress cannot be read, so neither the preferred host nor the last URL is
        // recorded.
        if (view == null) return
        Log.d("MainActivity", "onPageFinished url=$url progress=${view.progress}")
        // Only a fully loaded page counts as finished.
        if (view.progress < 100) return
        activity.onPageReady("onPageFinished")
        val rotator = activity.hostRotator
        val host = HostUtils.extractHost(url)
        // A complete page from an allowed host clears seenHosts and becomes the served host. A URL
        // with no extractable host is ignored here.
        if (host != null && HostUtils.matchesAllowedHost(host, rotator.getHosts())) {
            rotator.seenHosts.clear()
            rotator.servedHost = host
            // The preference is written only when the host has changed, which avoids a redundant
            // write on every page.
            if (rotator.getPrefs().getString("site_preferred_host", null) != host) {
                Log.i("HostRotator", "preferred host -> $host")
                rotator.getPrefs().edit().putString("site_preferred_host", host).apply()
            }
        }
        // Remember the last real page, skipping blank, about: and data: URLs.
        if (url != null && !url.isBlank() && !url.startsWith("about:") && !url.startsWith("data:")) {
            activity.getSharedPreferences("madapp_prefs", Context.MODE_PRIVATE).edit()
                .putString("last_webview_url", url).apply()
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView, request: WebResourceRequest
    ): Boolean {
        val uri = request.url
        val isMainFrame = request.isForMainFrame
        // A true result stops the WebView from loading the URI; false lets it load normally.
        return activity.handleNavigation(uri, isMainFrame)
    }

}
