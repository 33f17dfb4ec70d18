/*
 * Tests how data from the web page and from push messages reaches Customer.io and the main screen.
 * openScreen builds MainActivity with VPN consent already granted and answers the VPN question
 * with "Пропустить"; loaded reads the last URL its WebView loaded. The bridge tests check these
 * rules: calls from pages off the site's hosts are dropped, ids and event names are trimmed, and
 * blank ones are ignored. The push tests cover posted notifications, their tap intents, URLs
 * arriving while the screen is open, and new intents. Any URL off the known hosts falls back to
 * the primary host's root.
 */
package com.mad.app.main

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.mad.app.MadAppFirebaseMessagingService
import com.mad.app.MainActivity
import com.mad.app.WebAppAnalyticsBridge
import io.customer.sdk.CustomerIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class AnalyticsPushTest {
    /**
     * These are getters, so each access reads the current application, its prefs and the SDK
     * instance, not values captured at construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val userPrefs get() = app.getSharedPreferences("madapp_prefs", 0)
    private val cio get() = CustomerIO.instance()
    /**
     * The extra that both the notification tap and new intents use to carry a push URL.
     */
    private val pushUrl = "com.mad.app.EXTRA_PUSH_URL"

    /**
     * Clears the prepare result set in openScreen so that it does not carry into the next test.
     */
    @After fun resetVpn() = ShadowVpnService.reset()

    /** The main screen opened by [intent], its WebView started by "Пропустить" in the VPN question. */
    private fun openScreen(intent: Intent? = null): ActivityController<MainActivity> {
        // A null prepare result means consent is already held, so the screen goes straight to its
        // own question.
        ShadowVpnService.setPrepareResult(null)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun loaded(a: MainActivity) = shadowOf(a.webView).lastLoadedUrl

    /**
     * Every message shares one sender and message id; only its data map differs.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("app@fcm.googleapis.com").setMessageId("m-1").setData(mapOf(*data)).build()

    @Test
    fun identifyFromThePageReachesCustomerIoAndStoresTheId() {
        val activity = openScreen().get()
        val webView = activity.webView
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidCustomerIO") as WebAppAnalyticsBridge
        // A page off the site's hosts reaches the bridge in vain.
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://partner.example/x", null)
        bridge.identify("user-6", "{}")
        bridge.track("deposit", "{}")
        assertNull(cio.userId)
        assertTrue(cio.trackedEvents.isEmpty())
        // Restarting on the URL the screen itself loaded puts the page back on a site host before
        // the calls that must go through.
        shadowOf(webView).webViewClient.onPageStarted(webView, loaded(activity), null)
        // The padded id is expected back trimmed, and the JSON number 3 as an Int in the
        // attributes.
        bridge.identify(" user-7 ", """{"plan":"vip","level":3}""")
        assertEquals("user-7", cio.userId)
        assertEquals(mapOf("plan" to "vip", "level" to 3), cio.attributes)
        assertEquals("user-7", userPrefs.getString("vpn_user_id", null))
    }

    @Test
    fun identifyWithBadJsonStillIdentifiesWithWhatWasCopied() {
        // The predicate always returns true, so the bridge runs with no WebView. The JSON is cut
        // off mid-object: no attributes are expected, yet the identify and the stored id still
        // are.
        WebAppAnalyticsBridge(app) { true }.identify("user-8", """{"plan":"vip","level":""")
        assertEquals("user-8", cio.userId)
        assertEquals(emptyMap<String, Any?>(), cio.attributes)
        assertEquals("user-8", userPrefs.getString("vpn_user_id", null))
    }

    @Test
    fun trackAndDepositFlagsReachCustomerIo() {
        val bridge = WebAppAnalyticsBridge(app) { true }
        // The event name is trimmed, and the amount 10 arrives as an Int.
        bridge.track(" deposit ", """{"amount":10,"currency":"RUB"}""")
        assertEquals("deposit" to mapOf("amount" to 10, "currency" to "RUB"), cio.trackedEvents.last())
        bridge.setDeposited("user-7", true)
        bridge.setRepeatDeposited("user-7", false)
        assertEquals("user-7", cio.userId)
        // Both flags end up in one attribute map for the id given.
        assertEquals(mapOf("deposited" to true, "repeat_deposited" to false), cio.attributes)
    }

    @Test
    fun anEmptyIdOrEventOnlyWarns() {
        val bridge = WebAppAnalyticsBridge(app) { true }
        // The count is taken first, so only events added by the calls below are compared.
        val events = cio.trackedEvents.size
        bridge.identify("   ", """{"plan":"vip"}""")
        // A null id is treated like a blank one: nothing is identified and nothing is stored.
        bridge.setDeposited(null, true)
        bridge.track("", "{}")
        assertNull(cio.userId)
        assertTrue(cio.attributes.isEmpty())
        assertEquals(events, cio.trackedEvents.size)
        assertNull(userPrefs.getString("vpn_user_id", null))
    }

    @Test
    fun aDataMessagePostsANotificationWhoseTapOpensTheScreenOnItsUrl() {
        val service = Robolectric.setupService(MadAppFirebaseMessagingService::class.java)
        service.onNewToken("token-1")
        assertEquals("token-1", cio.pushToken)

        val url = "https://mirror1.homepage.example/promo?id=5"
        service.onMessageReceived(message("title" to "Бонус", "body" to "Заберите", "url" to url))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // single() throws unless exactly one notification was posted.
        val notification = nm.allNotifications.single()
        assertEquals("madapp_push", notification.channelId)
        assertEquals("Бонус", notification.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(url, tap.getStringExtra(pushUrl))
        // The tap opens the screen, which moves the known mirror onto the primary host.
        assertEquals("https://homepage.example/promo?id=5", loaded(openScreen(tap).get()))
    }

    @Test
    fun aMessageCustomerIoClaimsPostsNothing() {
        val service = Robolectric.setupService(MadAppFirebaseMessagingService::class.java)
        // A url is present, yet a message carrying "CIO-Delivery-ID" must post no notification.
        service.onMessageReceived(message("CIO-Delivery-ID" to "d-1", "url" to "https://homepage.example/x"))
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun aPushWhileTheScreenIsOpenLoadsItsUrl() {
        val activity = openScreen().get()
        val service = Robolectric.setupService(MadAppFirebaseMessagingService::class.java)
        service.onMessageReceived(message("url" to "https://mirror2.homepage.example/news/1"))
        shadowOf(Looper.getMainLooper()).idle()
        // While the screen is open the mirror2 URL is expected to load as sent, with no host
        // rewrite.
        assertEquals("https://mirror2.homepage.example/news/1", loaded(activity))
        // A URL off the known hosts, or none at all, leaves the open page alone.
        service.onMessageReceived(message("url" to "https://evil.example/phish"))
        service.onMessageReceived(message("title" to "no url"))
        // One idle after both messages; the URL loaded earlier must still be the last one.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://mirror2.homepage.example/news/1", loaded(activity))
    }

    @Test
    fun onNewIntentLoadsAKnownHostUrlElseThePrimaryRoot() {
        val controller = openScreen()
        val a = controller.get()
        // A push extra on a known host is loaded as given.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(pushUrl, "https://mirror2.homepage.example/news/5"))
        assertEquals("https://mirror2.homepage.example/news/5", loaded(a))
        // A VIEW intent's data URL on the primary host is loaded with its query intact.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://homepage.example/deep?ref=mail")))
        assertEquals("https://homepage.example/deep?ref=mail", loaded(a))
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(pushUrl, "https://evil.example/x"))
        // An unknown host in the extra gives the primary host's root instead.
        assertEquals("https://homepage.example/", loaded(a))
    }
}
