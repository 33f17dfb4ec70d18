/*
 * Shows a web app in one WebView, which starts only once a VPN tunnel is up, the user skips the
 * VPN, or a fallback timer gives up waiting. When WebView supports it, page traffic goes through a
 * local proxy. onCreate picks the entry URL, arms the fallback timer and calls ensureVpnOnAppOpen,
 * which asks for system VPN consent, shows a connect-or-skip dialog, or waits for VpnManager's
 * state flow to reach CONNECTED. startWebView configures the WebView once and calls loadWebView,
 * which sets the proxy and calls loadPage; a load timeout then ends in onPageReady, in tryFailover
 * across the HostRotator's hosts, or in the error overlay. The shared flags drive every path, and
 * updateLoadingUi recomputes the overlays from them after each change.
 */
package com.mad.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import com.google.firebase.messaging.FirebaseMessaging
import com.mad.app.vpn.VpnJsBridge
import host.HostRotator
import host.HostUtils
import java.io.File
import java.util.Locale
import java.util.concurrent.Executor
import kotlinx.coroutines.launch
import app.main.ApkSigBlockReader
import main.ApkStamp
import app.main.FileChooserChromeClient
import app.main.MainStartup
import app.main.VpnResultHandler
import app.main.WebPageClient
import org.json.JSONObject
import update.AppUpdateScheduler
import app.vpn.manager.VpnManager
import app.vpn.manager.VpnState

class MainActivity : ComponentActivity() {

    /**
     * Created on first access. It receives a lambda, not a value, so each bridge call reads
     * pageOnKnownHost as it stands at that moment.
     */
    val analyticsBridge by lazy { WebAppAnalyticsBridge(this) { pageOnKnownHost } }

    lateinit var webView: WebView
    lateinit var loadingOverlay: View
    lateinit var loadingMessage: TextView
    lateinit var forcedUpdateOverlay: View
    lateinit var forcedUpdateMessage: TextView
    lateinit var updateBanner: View
    lateinit var updateBannerTitle: TextView
    lateinit var updateBannerStatus: TextView
    lateinit var updateBannerProgress: ProgressBar
    lateinit var updateBannerActionButton: Button
    lateinit var updateBannerLaterButton: Button
    var updateBannerDismissed = false
    lateinit var errorOverlay: View
    lateinit var errorMessage: TextView
    lateinit var errorRetryButton: Button
    lateinit var vpnManager: VpnManager
    lateinit var hostRotator: HostRotator
    /**
     * Null until setupWebView runs; status pushes through ?. before then are dropped.
     */
    @JvmField var vpnBridge: VpnJsBridge? = null
    /**
     * Ensures clients and JS interfaces are attached only once per activity instance. It is not
     * saved in the Bundle, so a recreated activity configures its new WebView again.
     */
    var webViewInitialized = false
    /** Whether the main frame's page is on a known host; the JS bridges act only then. */
    @Volatile @JvmField var pageOnKnownHost = false

    /**
     * Chooser callback waiting for a picker result; filePickerLauncher takes it and clears it, so
     * each callback gets one value.
     */
    @JvmField var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Returned to the page when the picker result carries no data, no data URI and no clip data;
     * cleared after every result.
     */
    @JvmField var pendingCameraUri: Uri? = null

    /**
     * Saved across recreation; when restored as true, onCreate skips the VPN flow and loads
     * directly.
     */
    @JvmField var webViewStarted = false
    /**
     * Reset by each loadWebView and tryFailover; set by onPageReady, which ignores further calls
     * until the next reset.
     */
    @JvmField var pageReady = false
    /**
     * Consumed and cleared by loadWebView; when null, the primary host's root is loaded.
     */
    var pendingUrl: String? = null
    /**
     * Set by loadPage before each load and used by retry, the disable-VPN button and tryFailover.
     */
    var currentUrl: String? = null
    /**
     * True while a system VPN consent screen or the VPN dialog is up. It keeps the overlay visible
     * and stops ensureVpnOnAppOpen from opening a second prompt.
     */
    var vpnPermissionPending = false
    /**
     * Set in onStop unless the stop is a configuration change, so VPN state is checked once when
     * the user comes back.
     */
    var checkVpnOnResume = false
    /** User chose to continue without VPN from the dialog. */
    var userSkippedVpn = false
    /** WebView start deferred until VPN tunnel is actually up. */
    @JvmField var pendingWebViewStart = false
    /**
     * When non-null, replaces the loading text and forces the overlay visible; startWebView clears
     * it.
     */
    @JvmField var loadingTextOverride: String? = null

    /**
     * All timeout and fallback runnables are posted here, so they run on the main thread and can
     * be removed by identity.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    var loadTimeoutTask: Runnable? = null
    var vpnFallbackTask: Runnable? = null
    /**
     * While true, a firing load timeout does nothing; loadWebView and tryFailover reset it to
     * false.
     */
    @JvmField var failoverPending = false

    /**
     * Used when ensureVpnOnAppOpen runs with forceWithoutVpn=true. Both outcomes pass that flag
     * on, so a denial still starts the WebView, unlike vpnPermissionLauncher.
     */
    val vpnPermissionWebLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            onVpnPermissionResult(granted = true, forceWithoutVpn = true)
        } else {
            Log.w(TAG, "VPN permission denied (web launcher)")
            onVpnPermissionResult(granted = false, forceWithoutVpn = true)
        }
    }

    val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            Log.i(TAG, "VPN permission granted")
            onVpnPermissionResult(granted = true, forceWithoutVpn = false)
        } else {
            Log.w(TAG, "VPN permission denied")
            onVpnPermissionResult(granted = false, forceWithoutVpn = false)
        }
    }

    /**
     * Re-runs ensureVpnOnAppOpen with forceWithoutVpn=true, whatever the result code.
     */
    val vpnPermissionRetryLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        ensureVpnOnAppOpen(forceWithoutVpn = true)
    }

    val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        Log.i(TAG, "Notification permission: granted=$granted")
    }

    /**
     * The callback is taken and nulled before anything else, so a late or repeated result cannot
     * deliver a second value to the same chooser.
     */
    @JvmField val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileChooserCallback ?: return@registerForActivityResult
        fileChooserCallback = null

        // A null value tells WebView the chooser was cancelled.
        if (result.resultCode != RESULT_OK) {
            callback.onReceiveValue(null)
            return@registerForActivityResult
        }

        val data = result.data
        // Precedence: no intent data means a camera capture, so the saved camera URI is used; then
        // a single data URI; then multi-select clip data (three picked images give itemCount 3 and
        // a three-element array); otherwise the camera URI. The result is null when none of these
        // applies, which the page sees as a cancel.
        val results = when {
            data == null -> pendingCameraUri?.let { arrayOf(it) }
            data.dataString != null -> arrayOf(data.data!!)
            data.clipData != null -> {
                Array(data.clipData!!.itemCount) { i ->
                    data.clipData!!.getItemAt(i).uri
                }
            }
            else -> pendingCameraUri?.let { arrayOf(it) }
        }

        pendingCameraUri = null
        callback.onReceiveValue(results)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Restoring these lets a recreated activity resume where it was, for example loading at
        // once when the WebView had already started.
        webViewStarted = savedInstanceState?.getBoolean(STATE_WEB_VIEW_STARTED) == true
        pendingWebViewStart = savedInstanceState?.getBoolean(STATE_PENDING_WEB_VIEW) == true
        userSkippedVpn = savedInstanceState?.getBoolean(STATE_USER_SKIPPED_VPN) == true

        // Taken from the application object so the tunnel outlives this activity; reconcileState
        // runs before any state is read.
        vpnManager = (application as App).vpnManager.value
        vpnManager.reconcileState()
        hostRotator = HostRotator(this)
        webView = findViewById(R.id.webView)
        // Kept invisible until startWebView and updateLoadingUi show it.
        webView.visibility = View.INVISIBLE
        loadingOverlay = findViewById(R.id.loadingOverlay)
        loadingMessage = findViewById(R.id.loadingMessage)
        forcedUpdateOverlay = findViewById(R.id.forcedUpdateOverlay)
        forcedUpdateMessage = findViewById(R.id.forcedUpdateMessage)
        findViewById<Button>(R.id.forcedUpdateButton).setOnClickListener {
            AppUpdateManager.openStore(this)
        }
        updateBanner = findViewById(R.id.updateBanner)
        updateBannerTitle = findViewById(R.id.updateBannerTitle)
        updateBannerStatus = findViewById(R.id.updateBannerStatus)
        updateBannerProgress = findViewById(R.id.updateBannerProgress)
        updateBannerActionButton = findViewById(R.id.updateBannerActionButton)
        updateBannerLaterButton = findViewById<Button>(R.id.updateBannerLaterButton).apply {
            setOnClickListener { AppUpdateManager.dismissBanner(this@MainActivity) }
        }
        lifecycleScope.launch {
            AppUpdateManager.getInstance(applicationContext).resumeIfNeeded(this@MainActivity)
        }
        MainStartup(this).let { startup ->
            lifecycleScope.launch { startup.collectUpdateStateWhenStarted() }
            lifecycleScope.launch { startup.refreshSettings(); startup.probeHostsOnStart() }
        }
        // A stored pending APK path schedules an immediate update check with zero delay.
        if (applicationContext.getSharedPreferences("app_update_prefs", MODE_PRIVATE)
                .getString("pending_apk_path", null) != null
        ) {
            Log.i("AppUpdate", "checkNow requested")
            AppUpdateScheduler.schedule(applicationContext, 0L)
        }
        errorOverlay = findViewById(R.id.errorOverlay)
        errorMessage = findViewById(R.id.errorMessage)
        // Retry puts currentUrl back into pendingUrl, so loadWebView reloads the same page with a
        // new timeout and proxy setup.
        errorRetryButton = findViewById<Button>(R.id.errorRetryButton).apply {
            setOnClickListener {
                errorOverlay.visibility = View.GONE
                pendingUrl = currentUrl
                loadWebView()
            }
        }
        // Sets userSkippedVpn so later ensureVpnOnAppOpen calls start without asking, and clears
        // the proxy so requests go direct. A started WebView reloads its current page under a new
        // timeout; otherwise the WebView is started.
        findViewById<Button>(R.id.errorDisableVpnButton).setOnClickListener {
            userSkippedVpn = true
            errorOverlay.visibility = View.GONE
            clearProxyOverride()
            if (webViewStarted) {
                scheduleLoadTimeout()
                loadPage(currentUrl ?: "https://${hostRotator.getPrimaryHost()}/")
            } else {
                startWebView(forceWithoutVpn = true)
            }
        }

        updateLoadingUi()

        // An outstanding forced update stops onCreate here, before the VPN flow, the entry URL and
        // the back handler are set up.
        if (showForcedUpdateIfNeeded()) return

        lifecycleScope.launch {
            // lifecycleScope runs this on the main thread. Each state is relayed to the page once
            // the WebView has started. CONNECTED while a start is deferred cancels the fallback
            // timer and starts the WebView.
            vpnManager.stateFlow.collect { state ->
                if (webViewStarted) {
                    vpnBridge?.notifyStatus(
                        when (state) {
                            VpnState.DISCONNECTED -> "disconnected"
                            VpnState.CONNECTING -> "connecting"
                            VpnState.CONNECTED -> "connected"
                            VpnState.ERROR -> "error"
                        }
                    )
                }
                if (state == VpnState.CONNECTED && pendingWebViewStart && !isFinishing) {
                    cancelVpnFallback()
                    runOnMainThread { startWebView(forceWithoutVpn = true) }
                }
                updateLoadingUi()
            }
        }

        // Runtime notification permission exists only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // The token is only logged here.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener {
                Log.d("MadFCM", "FCM token received")
            }

        // Partner stamp embedded into the APK; read once and kept in prefs.
        val stampPrefs = getSharedPreferences("madapp_prefs", MODE_PRIVATE)
        // The checked flag is written even when no stamp is found or reading throws, so the APK
        // block is read at most once per install.
        if (!stampPrefs.getBoolean("apk_stamp_checked", false)) {
            val stamp = try {
                ApkSigBlockReader.readApkSigBlockEntry(File(applicationInfo.sourceDir))?.let { json ->
                    val stampJson = JSONObject(json)
                    val ref = stampJson.optString("ref").takeIf { it.isNotEmpty() }
                    val url = stampJson.optString("url")
                        .takeIf { it.startsWith("https://") || it.startsWith("http://") }
                    ApkStamp(ref, url)
                }
            } catch (e: Exception) {
                Log.w("ApkStamp", "failed to read stamp", e)
                null
            }
            val editor = stampPrefs.edit().putBoolean("apk_stamp_checked", true)
            stamp?.ref?.let { editor.putString("apk_stamp_ref", it) }
            stamp?.url?.let { editor.putString("apk_stamp_url", it) }
            editor.apply()
            if (stamp != null) {
                Log.i("ApkStamp", "partner stamp: ref=${stamp.ref}")
            }
        }

        // Entry priority: a push URL, only if on a known host; the last saved WebView URL, if
        // http(s); the stored stamp URL; then the primary host's root.
        val entryUrl = knownHostUrl(intent?.getStringExtra("com.mad.app.EXTRA_PUSH_URL"))
            ?: getSharedPreferences("madapp_prefs", MODE_PRIVATE).getString("last_webview_url", null)
                ?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
            ?: getSharedPreferences("madapp_prefs", MODE_PRIVATE).getString("apk_stamp_url", null)
            ?: "https://${hostRotator.getPrimaryHost()}/"
        val entryHost = HostUtils.extractHost(entryUrl)
        val correctedEntryUrl = when {
            entryHost == null -> "https://${hostRotator.getPrimaryHost()}/"
            // Entry host is a known mirror and not our current primary — move
            // onto the primary. Never rewrite a host outside the known list.
            HostUtils.matchesAllowedHost(entryHost, hostRotator.getHosts()) -> {
                val primaryHost = hostRotator.getPrimaryHost()
                if (entryHost != primaryHost) {
                    val moved = HostUtils.replaceHost(entryUrl, primaryHost)
                    Log.i("HostRotator", "entry URL moved $entryHost -> $primaryHost")
                    moved
                } else {
                    entryUrl
                }
            }
            else -> entryUrl
        }
        pendingUrl = correctedEntryUrl

        // Every push URL is stored; it loads at once only after the WebView has started, and
        // otherwise the first loadWebView uses it.
        lifecycleScope.launch {
            PushNotificationGate.pendingUrls.collect { url ->
                pendingUrl = url
                if (webViewStarted) {
                    loadWebView()
                }
            }
        }

        lifecycleScope.launch {
            analyticsBridge.identifyEvents.collect { event ->
                when (event) {
                    is AnalyticsEvent.Identify -> analyticsBridge.identifyAndTrack(event.identifyData)
                    is AnalyticsEvent.Logout -> analyticsBridge.logout()
                }
            }
        }

        // A restored started state reconfigures and reloads directly. Otherwise a timer starts the
        // WebView without VPN after VPN_CONNECT_TIMEOUT_MS (20 s) if the start is still pending;
        // cancelVpnFallback removes it when the start happens sooner.
        if (webViewStarted) {
            setupWebView()
            loadWebView()
        } else {
            cancelVpnFallback()
            vpnFallbackTask = Runnable {
                if (!isFinishing && pendingWebViewStart) {
                    startWebView(forceWithoutVpn = true)
                }
            }.also { mainHandler.postDelayed(it, VPN_CONNECT_TIMEOUT_MS) }
            ensureVpnOnAppOpen(forceWithoutVpn = true)
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // When there is no WebView history, this callback turns itself off and
                    // re-dispatches so the default back handling runs, then turns itself on again
                    // for when the user comes back to the screen.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    /**
     * An in-progress connect is cancelled only when finishing, so a connect survives a
     * configuration change that recreates the activity.
     */
    override fun onDestroy() {
        cancelLoadTimeout()
        cancelVpnFallback()
        if (isFinishing && currentVpnState() == VpnState.CONNECTING) {
            vpnManager.connectJob?.cancel()
            vpnManager.disconnect()
        }
        if (this::webView.isInitialized) {
            webView.stopLoading()
        }
        super.onDestroy()
    }

    /**
     * A push extra wins over the intent's data URI, and each is accepted only on a known host; an
     * intent with neither loads the primary root.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val url = knownHostUrl(intent.getStringExtra("com.mad.app.EXTRA_PUSH_URL"))
            ?: knownHostUrl(intent.dataString)
            ?: "https://${hostRotator.getPrimaryHost()}/"
        if (webViewStarted) loadPage(url) else pendingUrl = url
    }

    /**
     * The forced-update check runs first so the overlay reappears on every return;
     * webView.onResume pairs with the onPause in onStop.
     */
    override fun onResume() {
        super.onResume()
        if (showForcedUpdateIfNeeded()) return
        if (this::webView.isInitialized) {
            webView.onResume()
        }
        if (checkVpnOnResume) {
            checkVpnOnResume = false
            ensureVpnOnAppOpen(forceWithoutVpn = false)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_WEB_VIEW_STARTED, webViewStarted)
        outState.putBoolean(STATE_PENDING_WEB_VIEW, pendingWebViewStart)
        outState.putBoolean(STATE_USER_SKIPPED_VPN, userSkippedVpn)
    }

    override fun onStop() {
        super.onStop()
        cancelLoadTimeout()
        if (this::webView.isInitialized) {
            webView.onPause()
        }
        // Flushing writes in-memory cookies to storage, so the web session survives the process
        // being killed in the background.
        android.webkit.CookieManager.getInstance().flush()
        if (!isChangingConfigurations) {
            checkVpnOnResume = true
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView() {
        if (webViewInitialized) return
        webViewInitialized = true

        webView.webViewClient = WebPageClient(this)
        webView.webChromeClient = FileChooserChromeClient(this)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }
        android.webkit.CookieManager.getInstance().setAcceptCookie(true)
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // pageTrusted is a lambda so the bridge checks the current page's host on each call; a
        // missing VPN permission routes back into ensureVpnOnAppOpen.
        vpnBridge = VpnJsBridge(
            webView = webView,
            vpnManager = vpnManager,
            onNeedVpnPermission = { ensureVpnOnAppOpen(forceWithoutVpn = false) },
            pageTrusted = { pageOnKnownHost },
        )
        // Both interfaces are visible to any page loaded; the bridges themselves check
        // pageOnKnownHost.
        webView.addJavascriptInterface(analyticsBridge, "AndroidCustomerIO")

        webView.addJavascriptInterface(vpnBridge!!, "vpnBridge")
    }

    /**
     * Resets the page flags, consumes pendingUrl and arms the load timeout before any request is
     * made.
     */
    fun loadWebView() {
        pageReady = false
        failoverPending = false
        updateLoadingUi()
        val target = pendingUrl ?: "https://${hostRotator.getPrimaryHost()}/"
        pendingUrl = null
        Log.d(TAG, "Loading WebView url=$target")
        scheduleLoadTimeout()
        // Route WebView traffic through the local VPN proxy, falling back to direct.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            // Requests go to the loopback proxy rule first, then direct. The page is loaded in the
            // completion callback so the first request already uses the override; the return
            // prevents a second load.
            val proxyConfig = ProxyConfig.Builder()
                .addProxyRule("http://127.0.0.1:10809")
                .addDirect()
                .build()
            ProxyController.getInstance().setProxyOverride(
                proxyConfig,
                Executor { runOnUiThread(it) },
                Runnable { loadPage(target) }
            )
            return
        }
        Log.w(TAG, "PROXY_OVERRIDE not supported — loading without explicit proxy")
        loadPage(target)
    }

    fun clearProxyOverride() {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            // The completion runnable is empty, so clearing triggers no reload; callers reload
            // themselves.
            ProxyController.getInstance().clearProxyOverride(
                Executor { runOnUiThread(it) },
                Runnable { }
            )
        }
    }

    fun loadPage(url: String) {
        // currentUrl is recorded before loading so retry and failover know the target even if the
        // load never commits.
        currentUrl = url
        webView.loadUrl(url, mapOf("X-App-Source" to "MadApp", "X-App-Version" to "1.0.0"))
    }

    fun knownHostUrl(url: String?): String? {
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return null
        val host = HostUtils.extractHost(url) ?: return null
        return url.takeIf { HostUtils.matchesAllowedHost(host, hostRotator.getHosts()) }
    }

    fun currentVpnState(): VpnState = vpnManager.stateFlow.value

    /**
     * The pageReady guard makes this run once per load, whichever source reports first. It cancels
     * both timers, sets the page globals and pushes the VPN status, so the page learns the state
     * even if it has not changed since.
     */
    fun onPageReady(source: String) {
        if (isFinishing || pageReady) return
        Log.i(TAG, "Page ready ($source)")
        cancelLoadTimeout()
        cancelVpnFallback()
        pageReady = true
        updateLoadingUi()

        webView.evaluateJavascript("window.APP_SOURCE = 'MadApp';", null)
        webView.evaluateJavascript("window.AndroidAnalyticsReady = true;", null)
        webView.evaluateJavascript("window.AndroidCustomerIOReady = true;", null)
        webView.evaluateJavascript("window.__ANDROID_CUSTOMERIO_DEBUG__ = true;", null)

        val status = when (currentVpnState()) {
            VpnState.DISCONNECTED -> "disconnected"
            VpnState.CONNECTING -> "connecting"
            VpnState.CONNECTED -> "connected"
            VpnState.ERROR -> "error"
        }
        vpnBridge?.notifyStatus(status)
    }

    /** Returns true when the navigation was handled outside the WebView. */
    fun handleNavigation(uri: Uri, isMainFrame: Boolean): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") {
            return openExternally(uri)
        }
        if (isMainFrame) {
            val host = uri.host?.lowercase(Locale.ROOT) ?: ""
            if (host == "t.me" || host == "telegram.me" || host == "telegram.dog" || host.endsWith(".t.me")) {
                return openExternally(uri)
            }
            if (host == "accounts.google.com" || host.endsWith(".accounts.google.com")) {
                openCustomTab(uri)
                return true
            }
        }
        return false
    }

    @SuppressLint("UseKtx")
    fun openCustomTab(uri: Uri) {
        try {
            CustomTabsIntent.Builder()
                .build()
                .launchUrl(this, uri)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No Custom Tabs / browser for $uri, falling back", e)
            openExternally(uri)
        }
    }

    fun openExternally(uri: Uri): Boolean {
        val url = uri.toString()
        var handled = false
        try {
            val intent = if (url.startsWith("intent://")) {
                // Web-supplied intents may only reach browsable targets.
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            val fallbackUrl = runCatching {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url")
            }.getOrNull()
            if (fallbackUrl != null && !fallbackUrl.isBlank()) {
                openCustomTab(Uri.parse(fallbackUrl))
                handled = true
            } else {
                Log.w(TAG, "No app can handle $url", e)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to open $url externally", e)
        }
        return handled
    }

    /**
     * isFinishing is checked again when the block runs, because a block posted from another thread
     * may run after finish.
     */
    fun runOnMainThread(block: () -> Unit) {
        if (isFinishing) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!isFinishing) block()
        } else {
            runOnUiThread { if (!isFinishing) block() }
        }
    }

    // Asks whether to connect the VPN or continue without it.
    fun showVpnDialog(forceWithoutVpn: Boolean) {
        if (isFinishing) return
        vpnPermissionPending = true
        updateLoadingUi()
        AlertDialog.Builder(this)
            .setTitle("VPN-соединение")
            .setMessage("Подключиться к VPN для безопасного просмотра?")
            .setPositiveButton("Подключиться") { _, _ ->
                vpnPermissionPending = false
                updateLoadingUi()
                vpnManager.connect(getSharedPreferences("madapp_prefs", MODE_PRIVATE).getString("vpn_user_id", null) ?: vpnManager.userTag, VpnResultHandler(this, forceWithoutVpn))
            }
            .setNegativeButton("Пропустить") { _, _ ->
                vpnPermissionPending = false
                updateLoadingUi()
                userSkippedVpn = true
                startWebView(forceWithoutVpn = true)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Granted with the tunnel down leads to the connect-or-skip dialog; granted with the tunnel up
     * starts the WebView only for forceWithoutVpn. A denial starts it without VPN only in that
     * mode as well.
     */
    fun onVpnPermissionResult(granted: Boolean, forceWithoutVpn: Boolean) {
        vpnPermissionPending = false
        updateLoadingUi()
        if (granted) {
            if (!vpnManager.isConnected) {
                showVpnDialog(forceWithoutVpn)
            } else if (forceWithoutVpn && !isFinishing) {
                cancelVpnFallback()
                runOnMainThread { startWebView(forceWithoutVpn = true) }
            }
        } else {
            Log.w(TAG, "VPN permission denied by user")
            if (forceWithoutVpn) {
                startWebView(forceWithoutVpn = true)
            }
        }
    }

    /**
     * Checks run in order: skipped VPN, tunnel already up, connect in progress, prompt already
     * open, consent needed, then the dialog. Each exits after the first match, so at most one
     * prompt is opened per call.
     */
    fun ensureVpnOnAppOpen(forceWithoutVpn: Boolean) {
        if (isFinishing) return

        vpnManager.reconcileState()
        val state = currentVpnState()
        val connected = vpnManager.isConnected
        Log.i(TAG, "ensureVpnOnAppOpen: state=$state tunnelUp=$connected pendingWebView=$pendingWebViewStart webViewStarted=$webViewStarted")

        // Marks the start as pending so the overlay shows VPN text and the state collector starts
        // the WebView on CONNECTED.
        if (forceWithoutVpn && !webViewStarted) {
            pendingWebViewStart = true
            updateLoadingUi()
        }

        if (userSkippedVpn) {
            if (forceWithoutVpn) startWebView(forceWithoutVpn = true)
            return
        }

        if (vpnManager.isConnected) {
            Log.i(TAG, "WireGuard tunnel already up")
            if (forceWithoutVpn && !isFinishing) {
                cancelVpnFallback()
                runOnMainThread { startWebView(forceWithoutVpn = true) }
            }
            return
        }

        // Service might still be connecting from a prior launch — wait for it.
        if (currentVpnState() == VpnState.CONNECTING) {
            Log.d(TAG, "VPN connect in progress, waiting…")
            return
        }

        if (vpnPermissionPending) return

        // A non-null intent means the system has not yet granted this app VPN consent.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            vpnPermissionPending = true
            updateLoadingUi()
            Log.d(TAG, "Requesting VPN permission")
            if (forceWithoutVpn) {
                vpnPermissionWebLauncher.launch(prepareIntent)
            } else {
                vpnPermissionLauncher.launch(prepareIntent)
            }
            return
        }

        // Permission already granted but tunnel is down — ask the user.
        vpnPermissionPending = true
        updateLoadingUi()
        showVpnDialog(forceWithoutVpn)
    }

    /**
     * webViewStarted makes this run once. Without forceWithoutVpn and with the tunnel down, it
     * only records the deferral for the state collector.
     */
    fun startWebView(forceWithoutVpn: Boolean) {
        if (isFinishing || webViewStarted) return

        if (!forceWithoutVpn && !vpnManager.isConnected) {
            Log.d(TAG, "Deferring WebView until VPN tunnel is up")
            pendingWebViewStart = true
            updateLoadingUi()
            return
        }

        cancelVpnFallback()
        pendingWebViewStart = false
        loadingTextOverride = null
        webViewStarted = true
        setupWebView()
        webView.visibility = View.VISIBLE
        Log.i(TAG, "Starting WebView (forceWithoutVpn=$forceWithoutVpn)")
        loadWebView()
    }

    /**
     * Example: after a skip, pendingWebViewStart may still be true, but userSkippedVpn makes
     * awaitingVpnBeforeWeb false, so the text is loading_app and the overlay stays only until the
     * page is ready.
     */
    fun updateLoadingUi() {
        val state = currentVpnState()
        val isConnecting = state == VpnState.CONNECTING
        val awaitingVpnBeforeWeb =
            pendingWebViewStart && !userSkippedVpn && state != VpnState.CONNECTED
        val awaitingPageAfterWebStart = webViewStarted && !pageReady

        loadingMessage.text = loadingTextOverride ?: when {
            isConnecting || awaitingVpnBeforeWeb -> getString(R.string.loading_vpn)
            else -> getString(R.string.loading_app)
        }

        val showOverlay =
            vpnPermissionPending ||
                isConnecting ||
                awaitingVpnBeforeWeb ||
                awaitingPageAfterWebStart ||
                loadingTextOverride != null
        loadingOverlay.visibility = if (showOverlay) View.VISIBLE else View.GONE
        webView.visibility = if (webViewStarted) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The load timeout is cancelled first so it cannot fire over the error; the WebView stays
     * hidden until retry.
     */
    fun showError(message: String) {
        cancelLoadTimeout()
        errorMessage.text = message
        errorRetryButton.visibility = View.VISIBLE
        errorOverlay.visibility = View.VISIBLE
        loadingOverlay.visibility = View.GONE
        webView.visibility = View.INVISIBLE
    }

    /**
     * With hosts a, b and c and only a seen, the wait is FAILOVER_STAGE_TIMEOUT_MS (12 s). Once
     * all have been seen it is FINAL_LOAD_TIMEOUT_MS (30 s), after which tryFailover finds no host
     * and the error overlay appears.
     */
    fun scheduleLoadTimeout() {
        cancelLoadTimeout()
        val task = Runnable {
            if (isFinishing || pageReady || failoverPending) return@Runnable
            if (!tryFailover("timeout")) {
                showError(getString(R.string.error_cold_start))
            }
        }
        val timeoutMs = when {
            hostRotator.getHosts().any { it !in hostRotator.seenHosts } -> FAILOVER_STAGE_TIMEOUT_MS
            else -> FINAL_LOAD_TIMEOUT_MS
        }
        mainHandler.postDelayed(task, timeoutMs)
        loadTimeoutTask = task
    }

    fun cancelLoadTimeout() {
        loadTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        loadTimeoutTask = null
    }

    fun cancelVpnFallback() {
        vpnFallbackTask?.let { mainHandler.removeCallbacks(it) }
        vpnFallbackTask = null
    }

    fun tryFailover(reason: String): Boolean {
        if (isFinishing || !webViewStarted) return false
        val lastUrl = currentUrl ?: webView.url
        val triedHosts = hostRotator.seenHosts
        val hosts = hostRotator.getHosts()
        HostUtils.extractHost(lastUrl)?.let { triedHosts.add(it) }
        val nextHost = hosts.firstOrNull { it !in triedHosts }
        // With no parsable last URL, the new host's root is used as the base.
        val next = nextHost?.let { host ->
            val baseUrl = lastUrl?.takeIf { HostUtils.extractHost(it) != null } ?: "https://$host/"
            HostUtils.replaceHost(baseUrl, host)
        } ?: run {
            Log.w(TAG, "Failover exhausted after $reason (last: $lastUrl)")
            return false
        }
        Log.w(TAG, "Failover ($reason): $lastUrl -> $next")
        cancelLoadTimeout()
        pageReady = false
        failoverPending = false
        errorOverlay.visibility = View.GONE
        updateLoadingUi()
        scheduleLoadTimeout()
        loadPage(next)
        return true
    }

    /**
     * Reads a flag stored by the update code; while it is set, the update overlay hides the
     * banner, the loading overlay and the WebView, and true tells callers to stop.
     */
    fun showForcedUpdateIfNeeded(): Boolean {
        val prefs = applicationContext.getSharedPreferences("app_update_prefs", MODE_PRIVATE)
        if (!prefs.getBoolean("forced_pending", false)) {
            forcedUpdateOverlay.visibility = View.GONE
            return false
        }

        val versionName = prefs.getString("forced_version_name", null) ?: "?"
        forcedUpdateMessage.text = getString(R.string.forced_update_message, versionName)
        forcedUpdateOverlay.visibility = View.VISIBLE
        updateBanner.visibility = View.GONE
        loadingOverlay.visibility = View.GONE
        if (this::webView.isInitialized) {
            webView.visibility = View.INVISIBLE
        }
        return true
    }

    /**
     * The STATE_ keys name the Bundle entries; the three timeouts are in milliseconds.
     */
    companion object {
        private const val TAG = "MainActivity"
        private const val STATE_WEB_VIEW_STARTED = "web_view_started"
        private const val STATE_PENDING_WEB_VIEW = "pending_web_view_start"
        private const val STATE_USER_SKIPPED_VPN = "user_skipped_vpn"
        private const val VPN_CONNECT_TIMEOUT_MS = 20_000L
        private const val FAILOVER_STAGE_TIMEOUT_MS = 12_000L
        private const val FINAL_LOAD_TIMEOUT_MS = 30_000L
    }
}
