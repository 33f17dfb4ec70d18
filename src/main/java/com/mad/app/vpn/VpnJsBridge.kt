package com.mad.app.vpn

import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import app.vpn.manager.VpnManager
import app.vpn.manager.VpnState

/**
 * JavaScript bridge exposed to the WebView for VPN control.
 *
 * Methods called from JavaScript:
 *   connect(userTag)    → ask the VPN manager to connect
 *   disconnect()        → stop VPN service
 *   getStatus()         → "connected" | "disconnected" | "connecting" | "error"
 *
 * Status changes are pushed to JS via:
 *   window.onVpnStatusChanged({ status, error })
 */
class VpnJsBridge(
    private val webView: WebView,
    private val vpnManager: VpnManager,
    private val onNeedVpnPermission: () -> Unit,
    /** False while the page is off the site's hosts: connect and disconnect then do nothing. */
    private val pageTrusted: () -> Boolean,
) {

    @JavascriptInterface
    fun connect(userTag: String?) {
        if (!pageTrusted()) return
        val tag = if (userTag.isNullOrBlank()) "anonymous" else userTag
        vpnManager.connect(tag) { success, error ->
            // Post back to WebView UI thread
            webView.post {
                when {
                    error == "NEED_PERMISSION" -> onNeedVpnPermission()
                    success -> notifyStatus("connected")
                    else -> notifyStatus("error", error)
                }
            }
        }
    }

    @JavascriptInterface
    fun disconnect() {
        if (!pageTrusted()) return
        vpnManager.connectJob?.cancel()
        vpnManager.stopVpnService()
        vpnManager.stateHolder.value = VpnState.DISCONNECTED
        webView.post { notifyStatus("disconnected") }
    }

    @JavascriptInterface
    fun getStatus(): String = when (vpnManager.stateHolder.value) {
        VpnState.DISCONNECTED -> "disconnected"
        VpnState.CONNECTING   -> "connecting"
        VpnState.CONNECTED    -> "connected"
        VpnState.ERROR        -> "error"
    }

    fun notifyStatus(status: String, error: String? = null) {
        val json = JSONObject().apply {
            put("status", status)
            if (error != null) put("error", error)
        }
        webView.post {
            webView.evaluateJavascript("window.onVpnStatusChanged && window.onVpnStatusChanged($json)", null)
        }
    }

    companion object {
        /** The body of connect's callback, for Java callers (ProxyFunction kind 0). */
        @JvmStatic
        fun onConnectResult(bridge: VpnJsBridge, success: Boolean, error: String?): Any {
            bridge.webView.post {
                when {
                    error == "NEED_PERMISSION" -> bridge.onNeedVpnPermission()
                    success -> bridge.notifyStatus("connected")
                    else -> bridge.notifyStatus("error", error)
                }
            }
            return Unit
        }
    }
}
