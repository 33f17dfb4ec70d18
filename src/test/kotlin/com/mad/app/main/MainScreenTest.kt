/*
 * Drives MainActivity under Robolectric to check the main screen's WebView: startup past the VPN
 * prompt, which URL opens first, failover across homepage.example and its two mirrors, the error
 * overlay, saving of the last page and preferred host, routing of links to outside apps, the file
 * chooser and the remote host list fetch. Most tests go through openScreen, which answers the
 * app's VPN dialog with its negative button and idles the main looper so the first URL has been
 * loaded. Results are read back through the activity's public views and fields, the WebView
 * shadow, and the SharedPreferences files madapp_prefs, site_hosts and vpn_settings. The shadowed
 * VPN service is reset after each test so a prepare result set in one test does not carry into the
 * next.
 */
package com.mad.app.main

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.browser.customtabs.CustomTabsIntent
import com.mad.app.MainActivity
import com.mad.app.R
import host.RemoteListUpdater
import java.net.InetAddress
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Getters rather than stored values, so each access reads the current test application and the
     * shadow of its main looper.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Mode 0 is MODE_PRIVATE; these are the files the activity itself reads and writes, so tests
     * can seed state before launch and read what it saved.
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, 0)

    @After fun resetVpn() = ShadowVpnService.reset()

    /** The screen as a user opens it who answers the VPN question with "Пропустить". */
    private fun openScreen(intent: Intent? = null): MainActivity {
        ShadowVpnService.setPrepareResult(null) // consent already given: the app's own question comes first
        // setup() runs create, start and resume, so the app's own VPN dialog is already showing
        // when the latest dialog is fetched next.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Idling runs the work posted by the negative answer, so the WebView is shown and its
        // first URL loaded before the caller looks at it.
        looper.idle()
        return activity
    }

    /**
     * Only the URL of the latest loadUrl call, so each assertion sees the most recent failover or
     * reload target.
     */
    private fun loaded(a: MainActivity) = shadowOf(a.webView).lastLoadedUrl

    /**
     * A minimal request handed straight to the WebViewClient callbacks; mainFrame decides whether
     * the client treats a failure or a navigation as the page itself or as a sub-resource.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A connection-refused error; its description is what the error screen appends below the
     * loading_failed text.
     */
    private val refused = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription(): CharSequence = "net::ERR_CONNECTION_REFUSED"
    }

    @Test
    fun skipInTheVpnDialogLoadsThePrimaryHostWithAppHeaders() {
        val activity = openScreen()
        assertTrue(activity.webViewStarted)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        // With empty prefs and no push extra, the entry URL is the root of homepage.example.
        assertEquals("https://homepage.example/", loaded(activity))
        // The extra headers sent with that load carry the app source and version name.
        assertEquals(
            mapOf("X-App-Source" to "MadApp", "X-App-Version" to "1.0.0"),
            shadowOf(activity.webView).lastAdditionalHttpHeaders
        )
    }

    @Test
    fun aRecreatedScreenSetsUpItsNewWebViewAndBackStillWalksHistoryAfterLeaving() {
        ShadowVpnService.setPrepareResult(null)
        // The same steps as openScreen, but keeping the controller, because recreate needs it.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        looper.idle()
        controller.recreate() // e.g. a rotation
        val a = controller.get()
        // The recreated instance gets a new VPN bridge and JS interface on its new WebView and
        // loads the same entry URL, with no second answer to the VPN dialog.
        assertNotNull(a.vpnBridge)
        assertNotNull(shadowOf(a.webView).getJavascriptInterface("AndroidCustomerIO"))
        assertEquals("https://homepage.example/", loaded(a))

        // No history: back leaves the screen; once the user is back and has browsed, back goes back again.
        a.onBackPressedDispatcher.onBackPressed()
        // Once the shadow reports history, the back press goes to goBack instead of leaving, and
        // goBack is counted once.
        shadowOf(a.webView).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(a.webView).goBackInvocations)
    }

    @Test
    fun entryUrlRule() {
        // Each call starts from cleared madapp_prefs with apk_stamp_checked set and the given last
        // and stamp URLs, then launches with the optional push extra.
        fun entry(push: String? = null, last: String? = null, stamp: String? = null): String? {
            prefs("madapp_prefs").edit().clear().putBoolean("apk_stamp_checked", true)
                .putString("last_webview_url", last).putString("apk_stamp_url", stamp).commit()
            val intent = Intent(app, MainActivity::class.java).putExtra("com.mad.app.EXTRA_PUSH_URL", push)
            // The system VPN consent is left unanswered: the 20 s fallback starts the WebView.
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            // idleFor advances the looper clock without sleeping, so the fallback fires at once in
            // test time.
            looper.idleFor(Duration.ofSeconds(20))
            return loaded(activity)
        }
        val last = "https://homepage.example/last?page=2"
        // A push URL on a known host wins even over a saved last URL.
        assertEquals("https://homepage.example/promo?id=7", entry(push = "https://homepage.example/promo?id=7", last = last))
        // A push URL off the known hosts is ignored; a last URL beats the stamp.
        assertEquals(last, entry(push = "https://evil.example/x", last = last, stamp = "https://partner.example/land"))
        // A stamp URL on another host is kept as it is.
        assertEquals("https://partner.example/land", entry(stamp = "https://partner.example/land"))
        // The primary is the saved preferred host; a known mirror moves to it with path and query kept.
        prefs("site_hosts").edit().putString("site_preferred_host", "mirror1.homepage.example").commit()
        // entry() does not clear site_hosts, so the preferred host stays set for both remaining
        // calls; with no saved URL the entry is the root of mirror1.
        assertEquals("https://mirror1.homepage.example/", entry())
        // mirror2 is a known host, so its saved URL is moved to mirror1 with /games/5?x=1 kept.
        assertEquals(
            "https://mirror1.homepage.example/games/5?x=1",
            entry(last = "https://mirror2.homepage.example/games/5?x=1")
        )
    }

    @Test
    fun mainFrameFailuresFailOverKeepingThePathThenShowTheErrorScreen() {
        // The saved last URL gives the page the path /games?id=3, so the failover steps can be
        // seen keeping it.
        prefs("madapp_prefs").edit().putBoolean("apk_stamp_checked", true)
            .putString("last_webview_url", "https://homepage.example/games?id=3").commit()
        val a = openScreen()
        val client = shadowOf(a.webView).webViewClient
        // A failing sub-resource changes nothing; a failing main frame moves on.
        client.onReceivedError(a.webView, request("https://cdn.example/a.png", mainFrame = false), refused)
        assertEquals("https://homepage.example/games?id=3", loaded(a))
        // Each main-frame error moves to the next host, in the order homepage, mirror1, mirror2,
        // with the same path and query; the overlay stays hidden while a host remains.
        client.onReceivedError(a.webView, request(loaded(a)), refused)
        assertEquals("https://mirror1.homepage.example/games?id=3", loaded(a))
        client.onReceivedError(a.webView, request(loaded(a)), refused)
        assertEquals("https://mirror2.homepage.example/games?id=3", loaded(a))
        assertEquals(View.GONE, a.errorOverlay.visibility)

        // A fourth failure, on the last of the three hosts, shows the overlay and the retry button
        // instead of loading again.
        client.onReceivedError(a.webView, request(loaded(a)), refused)
        assertEquals(View.VISIBLE, a.errorOverlay.visibility)
        assertEquals(View.VISIBLE, a.errorRetryButton.visibility)
        // The message is the loading_failed string, a newline, then the error's description.
        assertEquals(a.getString(R.string.loading_failed) + "\nnet::ERR_CONNECTION_REFUSED", a.errorMessage.text.toString())

        a.webView.loadUrl("about:blank") // marks the WebView so the reload below shows
        // Retry hides the overlay and reloads the host that failed last, mirror2, still with the
        // path.
        a.errorRetryButton.performClick()
        assertEquals(View.GONE, a.errorOverlay.visibility)
        assertEquals("https://mirror2.homepage.example/games?id=3", loaded(a))
    }

    @Test
    fun timeoutsExhaustingTheHostsShowTheErrorScreenAndDisableVpnReloads() {
        // The WebView here never finishes a load, so only the 12 s stage timers move the hosts on.
        val a = openScreen()
        // No host answers: three 12 s stages, then the error screen.
        repeat(3) { looper.idleFor(Duration.ofSeconds(12)) }
        // Running out of hosts by timeout shows error_cold_start rather than the loading_failed
        // text.
        assertEquals(View.VISIBLE, a.errorOverlay.visibility)
        assertEquals(a.getString(R.string.error_cold_start), a.errorMessage.text.toString())
        // As in the failover test, this marks the WebView so the reload is recorded.
        a.webView.loadUrl("about:blank")
        // Disabling the VPN from the error screen records the skip, hides the overlay and reloads
        // the last host tried, mirror2.
        a.findViewById<Button>(R.id.errorDisableVpnButton).performClick()
        assertTrue(a.userSkippedVpn)
        assertEquals(View.GONE, a.errorOverlay.visibility)
        assertEquals("https://mirror2.homepage.example/", loaded(a))
    }

    @Test
    fun progress100MarksThePageReadyAndAFullPageSavesPreferredHostAndLastUrl() {
        val a = openScreen()
        // Progress 100 from the chrome client alone marks the page ready, hides the loading
        // overlay and evaluates the debug flag script.
        shadowOf(a.webView).webChromeClient.onProgressChanged(a.webView, 100)
        assertTrue(a.pageReady)
        assertEquals(View.GONE, a.loadingOverlay.visibility)
        assertEquals("window.__ANDROID_CUSTOMERIO_DEBUG__ = true;", shadowOf(a.webView).lastEvaluatedJavascript)

        // Robolectric's WebView reports progress 0; this one has finished loading.
        val full = object : WebView(a) { override fun getProgress() = 100 }
        val client = shadowOf(a.webView).webViewClient
        // A finished page on a listed host becomes the primary host in the rotator and in
        // site_hosts, and its full URL becomes last_webview_url.
        client.onPageFinished(full, "https://mirror2.homepage.example/cabinet?tab=1")
        assertEquals("mirror2.homepage.example", a.hostRotator.getPrimaryHost())
        assertEquals("mirror2.homepage.example", prefs("site_hosts").getString("site_preferred_host", null))
        assertEquals("https://mirror2.homepage.example/cabinet?tab=1", prefs("madapp_prefs").getString("last_webview_url", null))
        // A page off the list is remembered but does not become the preferred host; about: pages are not remembered.
        client.onPageFinished(full, "https://partner.example/x")
        client.onPageFinished(full, "about:blank")
        // The primary host stays mirror2 and the saved URL stays the partner page, so about:blank
        // changed neither.
        assertEquals("mirror2.homepage.example", a.hostRotator.getPrimaryHost())
        assertEquals("https://partner.example/x", prefs("madapp_prefs").getString("last_webview_url", null))
    }

    @Test
    fun navigationOpensOtherSchemesTelegramAndGoogleSignInOutside() {
        val a = openScreen()
        val client = shadowOf(a.webView).webViewClient
        val started = shadowOf(a)
        // Drains the activities started during setup, so later checks see only what navigation
        // starts.
        while (started.nextStartedActivity != null) Unit
        fun nav(url: String, mainFrame: Boolean = true) = client.shouldOverrideUrlLoading(a.webView, request(url, mainFrame))

        // A listed host stays in the WebView: false means the load is not overridden and nothing
        // is started.
        assertFalse(nav("https://mirror1.homepage.example/page"))
        assertFalse(nav("https://t.me/widget", mainFrame = false)) // host rules apply to the main frame only
        assertNull(started.nextStartedActivity)

        // A non-http scheme goes outside even from a sub-frame, as an intent carrying the same
        // URI.
        assertTrue(nav("tel:+100", mainFrame = false))
        assertEquals(Uri.parse("tel:+100"), started.nextStartedActivity.data)
        // A t.me link in the main frame opens as ACTION_VIEW in a new task.
        assertTrue(nav("https://t.me/madapp"))
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(Uri.parse("https://t.me/madapp"), it.data)
            assertTrue(it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        // The sign-in page opens in a Custom Tab, which the session extra that every
        // CustomTabsIntent carries makes visible.
        assertTrue(nav("https://accounts.google.com/o/oauth2/auth?client=1"))
        started.nextStartedActivity.let {
            assertEquals(Uri.parse("https://accounts.google.com/o/oauth2/auth?client=1"), it.data)
            assertTrue(it.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        }
        // A page's intent:// may not name its target and reaches browsable activities only.
        assertTrue(nav("intent://scan/#Intent;scheme=zxing;component=com.evil/.Steal;end"))
        started.nextStartedActivity.let {
            assertNull(it.component)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        // No app for the intent: its browser_fallback_url opens in a Custom Tab.
        shadowOf(app).checkActivities(true)
        val help = "https://homepage.example/help"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(help)), browser())
        // The fallback URL is encoded into the S. extra, and it must come back decoded as the
        // Custom Tab's data.
        assertTrue(nav("intent://x#Intent;scheme=nosuch;S.browser_fallback_url=${Uri.encode(help)};end"))
        started.nextStartedActivity.let {
            assertEquals(Uri.parse(help), it.data)
            assertTrue(it.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        }
    }

    /**
     * A resolvable activity entry; the file chooser test also uses it to make image capture
     * resolvable.
     */
    private fun browser() = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "org.browser.Main" }
    }

    @Test
    fun fileChooserAnswersItsCallbackWithThePickedFileTheCaptureOrNull() {
        // Registering a handler for image capture is what makes the chooser offer a camera intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), browser())
        val a = openScreen()
        val chrome = shadowOf(a.webView).webChromeClient
        // Every callback answer is appended, so answers.last() is the latest result and
        // answers.size counts the answers.
        val answers = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }
        val started = shadowOf(a)
        // Opens the chooser, skipping any other activities started for result until the
        // ACTION_CHOOSER one, and returns it for receiveResult.
        fun choose(): Intent {
            assertTrue(chrome.onShowFileChooser(a.webView, callback, null))
            var next = started.nextStartedActivityForResult
            while (next.intent.action != Intent.ACTION_CHOOSER) next = started.nextStartedActivityForResult
            return next.intent
        }

        val picked = Uri.parse("content://docs/report.pdf")
        val chooser = choose()
        // The chooser wraps a GET_CONTENT intent; an OK result with data is answered with that
        // single URI.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        started.receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answers.last())

        // The camera is offered with a FileProvider URI; a result without data is that capture.
        val withCamera = choose()
        @Suppress("DEPRECATION")
        val camera = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        // The only initial intent is the capture, whose EXTRA_OUTPUT URI comes from the app's
        // FileProvider authority.
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.mad.app.updateprovider", output.authority)
        started.receiveResult(withCamera, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(output), answers.last())

        // Cancelling answers null; three answers after three choose() calls means each call was
        // answered once.
        started.receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertEquals(3, answers.size)
        assertNull(answers.last())
    }

    @Test
    fun remoteHostListAndSettingsAreFetchedOnStartAndAFailedFetchKeepsTheList() {
        // The host list has a padded mixed-case entry and an empty one; any other path answers
        // 500.
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/hosts.json" -> MockResponse().setBody("""["alpha.example", " Beta.example ", ""]""")
                "/settings.json" -> MockResponse().setBody("""{"vpn_remote_endpoints":"10.0.0.1:443,10.0.0.2:443"}""")
                else -> MockResponse().setResponseCode(500)
            }
        }
        // Port 0 picks a free port; both URLs are stored in site_hosts before launch so the
        // startup fetch uses them.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        try {
            prefs("site_hosts").edit().putString("remote_hosts_url", server.url("/hosts.json").toString())
                .putString("remote_settings_url", server.url("/settings.json").toString()).commit()
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The expected list is trimmed and lowercased with the empty entry dropped: "
            // Beta.example " becomes beta.example.
            val fetched = listOf("alpha.example", "beta.example")
            // The fetch finishes asynchronously, so the loop idles the looper and polls for up to
            // 10 s instead of asserting at once.
            val deadline = System.currentTimeMillis() + 10_000
            while (a.hostRotator.getHosts() != fetched && System.currentTimeMillis() < deadline) {
                looper.idle(); Thread.sleep(20)
            }
            assertEquals(fetched, a.hostRotator.getHosts())
            // The first fetched host becomes the primary; the settings value is copied into
            // vpn_settings.
            assertEquals("alpha.example", a.hostRotator.getPrimaryHost())
            assertEquals("10.0.0.1:443,10.0.0.2:443", prefs("vpn_settings").getString("vpn_remote_endpoints", null))

            // The list URL now points at a path answering 500, and a new fetch must leave the
            // fetched list in place.
            prefs("site_hosts").edit().putString("remote_hosts_url", server.url("/gone.json").toString()).commit()
            RemoteListUpdater.tryRemoteAsync(a.hostRotator)
            assertEquals(fetched, a.hostRotator.getHosts())
        } finally {
            server.shutdown()
        }
    }
}
