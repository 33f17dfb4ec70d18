/*
 * Drives the VPN flow end to end under Robolectric. MainActivity gets the system consent, shows
 * the app's own dialog, and either connects through XrayVpnService or opens the WebView without a
 * tunnel. A page on the site's own host can connect and disconnect through the JavaScript bridge,
 * and VpnManager state reaches the page as onVpnStatusChanged calls. Robolectric does not deliver
 * started services, so deliverServiceCommand takes the recorded intent and feeds it to one
 * ServiceController. The service works on its own thread, so waitUntil mixes real sleeps with
 * main-looper draining. The endpoint tests read the config kept by CoreController and the routes
 * recorded in ShadowVpnBuilder.calls.
 */
package com.mad.app.vpn

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import app.vpn.manager.SettingsStore
import app.vpn.manager.VpnState
import com.mad.app.App
import com.mad.app.MainActivity
import com.mad.app.ShadowVpnBuilder
import java.time.Duration
import libv2ray.CoreController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnJobTest {
    /**
     * Cast to App because the tests reach its vpnManager.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Null until the first command arrives. Later commands reuse it, so ACTION_STOP reaches the
     * same instance that started.
     */
    private var service: ServiceController<XrayVpnService>? = null

    /**
     * calls is kept on the class, so it would otherwise collect entries from earlier tests.
     */
    @Before fun setUp() { ShadowVpnBuilder.calls.clear() }

    @After fun tearDown() {
        // failStartWith is static and makes every startLoop throw while set, so it must not leak
        // into later tests.
        CoreController.failStartWith = null
        service?.destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Polls (the service works on its own thread) while running the main looper. */
    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            // Fails with a message once 10 s of real time have passed. The sleep gives the service
            // thread time, then idle runs whatever it posted to the main looper.
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
    }

    /** Hands the next service command the app sent to XrayVpnService, as the system would. */
    private fun deliverServiceCommand(action: String) {
        // Draining first lets queued main-thread work issue the start before the next started
        // service is read.
        idle()
        val intent = shadowOf(app).nextStartedService
        assertEquals(action, intent.action)
        // The first command creates the service with startId 1. Every later command goes to that
        // same controller with startId 2.
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(XrayVpnService::class.java, intent).create().startCommand(0, 1)
    }

    /** Main screen up to the app's own VPN dialog, the system consent granted. */
    private fun mainScreenAtVpnDialog(): Pair<MainActivity, AlertDialog> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setup must start the system consent screen for a result.
        val consent = shadowOf(activity).nextStartedActivityForResult
        // A null prepare result means consent is already granted, so the result handling goes on
        // to the app's dialog.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        idle()
        return activity to ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    /**
     * Holds only the most recent script, so callers drain the looper before checking it.
     */
    private fun lastJs(activity: MainActivity) = shadowOf(activity.webView).lastEvaluatedJavascript

    @Test
    fun dialogConnectBringsTunnelUpThenStartsWebViewAndTellsPage() {
        val (activity, dialog) = mainScreenAtVpnDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        deliverServiceCommand("ACTION_START")
        // The WebView must start only once the tunnel is up.
        waitUntil { activity.webViewStarted }
        assertEquals(VpnState.CONNECTED, activity.vpnManager.stateFlow.value)
        assertTrue(activity.vpnManager.isConnected)
        assertTrue(CoreController.lastStarted.isRunning)
        assertTrue(TProxyService.INSTANCE.TProxyIsRunning())
        assertEquals(View.VISIBLE, activity.webView.visibility)
        // The page finishes loading and learns the VPN state.
        shadowOf(activity.webView).webChromeClient.onProgressChanged(activity.webView, 100)
        idle()
        assertTrue(lastJs(activity).contains("window.onVpnStatusChanged({\"status\":\"connected\"})"))
    }

    @Test
    fun pageConnectsReadsStatusAndDisconnectsThroughTheBridge() {
        val (activity, dialog) = mainScreenAtVpnDialog()
        // The negative button opens the WebView without starting a tunnel.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.webViewStarted)
        val bridge = activity.vpnBridge!!
        assertEquals("disconnected", bridge.getStatus())
        val client = shadowOf(activity.webView).webViewClient
        // A page off the site's hosts can't connect.
        client.onPageStarted(activity.webView, "https://partner.example/x", null)
        bridge.connect("")
        assertEquals("disconnected", bridge.getStatus())

        // Back on the app's own loaded URL, the same connect call is accepted and the status
        // becomes connecting.
        client.onPageStarted(activity.webView, shadowOf(activity.webView).lastLoadedUrl, null)
        bridge.connect("")
        assertEquals("connecting", bridge.getStatus())
        deliverServiceCommand("ACTION_START")
        waitUntil { bridge.getStatus() == "connected" }
        idle()
        assertTrue(lastJs(activity).contains("{\"status\":\"connected\"}"))
        val core = CoreController.lastStarted
        assertTrue(core.isRunning && TProxyService.INSTANCE.TProxyIsRunning())

        // The bridge must report disconnected at once, before the stop command has reached the
        // service.
        bridge.disconnect()
        assertEquals("disconnected", bridge.getStatus())
        deliverServiceCommand("ACTION_STOP")
        waitUntil { XrayVpnService.instance == null }
        assertFalse(core.isRunning)
        assertFalse(TProxyService.INSTANCE.TProxyIsRunning())
        // The service must have closed the tunnel interface as it stopped.
        assertNull(service!!.get().tunInterface)
        idle()
        assertTrue(lastJs(activity).contains("{\"status\":\"disconnected\"}"))
    }

    @Test
    fun coreThatFailsToStartEndsInErrorShownOnLoadingScreen() {
        // Set before connecting, so the core's startLoop throws with this message.
        CoreController.failStartWith = "xray: bad config"
        val (activity, dialog) = mainScreenAtVpnDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        deliverServiceCommand("ACTION_START")
        waitUntil { activity.loadingTextOverride != null }
        assertEquals(VpnState.ERROR, activity.vpnManager.stateFlow.value)
        // The loading screen shows this fixed text, not the core's own error message.
        assertEquals("VPN connection failed or timed out", activity.loadingMessage.text.toString())
        assertEquals(View.VISIBLE, activity.loadingOverlay.visibility)
        assertFalse(activity.webViewStarted)
        // What did start is torn down again.
        waitUntil { XrayVpnService.instance == null }
        assertFalse(TProxyService.INSTANCE.TProxyIsRunning())
    }

    @Test
    fun connectWithoutAnAnswerFromTheServiceTimesOutToError() {
        // No command is delivered here, so the service never answers and only the fake clock
        // moves.
        ShadowVpnService.setPrepareResult(null)
        val manager = app.vpnManager.value
        var result: Pair<Boolean, String?>? = null
        manager.connect("u") { ok, error -> result = ok to error }
        idle()
        assertEquals("ACTION_START", shadowOf(app).nextStartedService.action)
        // Together with the later 200 ms step, this places the timeout between 14.9 s and 15.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_900))
        assertEquals(VpnState.CONNECTING, manager.stateFlow.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(false to "VPN connection failed or timed out", result)
        assertEquals(VpnState.ERROR, manager.stateFlow.value)
    }

    private fun ipv4(text: String) = text.split('.').fold(0L) { acc, part -> acc * 256 + part.toLong() }

    /** Connects through VpnManager and returns the outbounds' "address:port" and the IPv4 routes. */
    private fun connectAndRead(): Pair<List<String>, List<Pair<Long, Int>>> {
        ShadowVpnService.setPrepareResult(null)
        // Cleared again because one test connects twice.
        ShadowVpnBuilder.calls.clear()
        val manager = app.vpnManager.value
        manager.connect("u") { _, _ -> }
        deliverServiceCommand("ACTION_START")
        waitUntil { manager.stateFlow.value == VpnState.CONNECTED }
        val outbounds = CoreController.lastStarted.config.getJSONArray("outbounds")
        val endpoints = (0 until outbounds.length()).map {
            val o = outbounds.getJSONObject(it)
            // Outbounds must be tagged ep0, ep1 and so on, in the order the endpoints were listed.
            assertEquals("ep$it", o.getString("tag"))
            val server = o.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
            server.getString("address") + ":" + server.getInt("port")
        }
        // IPv6 is routed as one default route, so only the IPv4 routes are checked for gaps.
        assertTrue(ShadowVpnBuilder.calls.contains("route ::/0"))
        // Dotted routes are taken as IPv4: "route a.b.c.d/p" becomes its numeric address and
        // prefix.
        val routes = ShadowVpnBuilder.calls.filter { it.startsWith("route ") && it.contains('.') }.map {
            val (address, prefix) = it.removePrefix("route ").split('/')
            ipv4(address) to prefix.toInt()
        }
        return endpoints to routes
    }

    /** Walks the routes in address order; returns the addresses they leave out. Fails on overlap or misalignment. */
    private fun uncovered(routes: List<Pair<Long, Int>>): List<Long> {
        val gaps = mutableListOf<Long>()
        var next = 0L
        for ((start, prefix) in routes.sortedBy { it.first }) {
            // A /8 gives 2^24 = 16777216 addresses. The start must be a multiple of that size.
            val size = 1L shl (32 - prefix)
            assertEquals("route not aligned", 0L, start % size)
            assertTrue("routes overlap or leave a wide gap", start >= next && start - next < 4)
            for (gap in next until start) gaps += gap
            next = start + size
        }
        // The last route must end within 3 addresses of 2^32.
        assertTrue("end of the space not covered", (1L shl 32) - next < 4)
        for (gap in next until (1L shl 32)) gaps += gap
        return gaps
    }

    @Test
    fun endpointsFromSettingsAreParsedAndLeftOutOfTheTunnel() {
        // "bad" has no port, ":80" has no host, 70000 is above 65535, and "x" is not a number. All
        // are expected to be dropped, and the spaces are expected to be trimmed.
        SettingsStore(app).prefs.value.edit().putString(
            "vpn_remote_endpoints",
            " 198.51.100.9:443 ,bad, :80, edge.example:8443, 192.0.2.1:70000, h:x, 10.0.0.0:443"
        ).commit()
        val (endpoints, routes) = connectAndRead()
        assertEquals(listOf("198.51.100.9:443", "edge.example:8443", "10.0.0.0:443"), endpoints)
        // Only IPv4 literals are left out of the routes, in address order. The hostname endpoint
        // excludes nothing.
        assertEquals(listOf(ipv4("10.0.0.0"), ipv4("198.51.100.9")), uncovered(routes))

        // Nothing usable in the setting: the default pair is used, on a fresh start after a stop.
        app.vpnManager.value.disconnect()
        deliverServiceCommand("ACTION_STOP")
        waitUntil { XrayVpnService.instance == null }
        SettingsStore(app).prefs.value.edit().putString("vpn_remote_endpoints", "bad, :443").commit()
        val (defaults, defaultRoutes) = connectAndRead()
        assertEquals(listOf("203.0.113.10:443", "203.0.113.20:443"), defaults)
        assertEquals(listOf(ipv4("203.0.113.10"), ipv4("203.0.113.20")), uncovered(defaultRoutes))
    }
}
