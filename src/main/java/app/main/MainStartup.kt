/*
 * Keeps the main screen's update banner and VPN status in step with two state flows, and runs two
 * startup network refreshes on the IO dispatcher. Each public *WhenStarted function wraps a
 * private collector in repeatOnLifecycle(STARTED). Collection therefore stops whenever the
 * activity drops below STARTED and begins again when it returns. collectLatest cancels an
 * unfinished handler as soon as a newer state arrives. All rendering writes straight into the
 * activity's views and fields, so the activity holds the only shared state.
 */
package app.main

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.update.UpdateFlows
import app.update.*
import app.vpn.manager.SettingsStore
import app.vpn.manager.VpnState
import com.mad.app.MainActivity
import com.mad.app.R
import host.RemoteListUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

internal class MainStartup(
    private val activity: MainActivity
) {

    /**
     * Each branch sets only the banner parts it cares about, and every other part keeps whatever
     * an earlier state left. For example, Downloading never sets the title, so the title written
     * by UpdateAvailable stays in place.
     */
    private suspend fun collectUpdateState() {
        UpdateFlows.state.collectLatest { state ->
            val screen = activity
            // While the forced-update overlay is visible or updateBannerDismissed is set, the banner is
            // kept hidden whatever the state, and this emission is not rendered.
            if (screen.forcedUpdateOverlay.visibility == View.VISIBLE || screen.updateBannerDismissed) {
                screen.updateBanner.visibility = View.GONE
                return@collectLatest
            }
            when (state) {
                is UpdateAvailable -> {
                    with(screen) {
                        updateBanner.visibility = View.VISIBLE
                        updateBannerTitle.text = getString(R.string.update_available_title, state.versionName)
                        updateBannerStatus.text = getString(R.string.update_preparing)
                        updateBannerProgress.visibility = View.VISIBLE
                        updateBannerProgress.isIndeterminate = true
                        updateBannerActionButton.visibility = View.GONE
                        updateBannerLaterButton.visibility = View.VISIBLE
                    }
                }
                is Downloading -> {
                    with(screen) {
                        updateBanner.visibility = View.VISIBLE
                        // Multiplying before dividing keeps integer precision. For example,
                        // 3,500,000 of 7,000,000 bytes gives 350,000,000 / 7,000,000 = 50. A
                        // totalBytes of zero or less yields 0 instead of dividing by zero.
                        // coerceAtMost caps the value at 100 when bytesDownloaded exceeds
                        // totalBytes.
                        val progressPercent = if (state.totalBytes > 0L) {
                            ((state.bytesDownloaded * 100L) / state.totalBytes).toInt().coerceAtMost(100)
                        } else {
                            0
                        }
                        updateBannerStatus.text = getString(R.string.update_downloading, progressPercent)
                        updateBannerProgress.visibility = View.VISIBLE
                        updateBannerProgress.isIndeterminate = false
                        updateBannerProgress.progress = progressPercent
                        updateBannerActionButton.visibility = View.GONE
                        updateBannerLaterButton.visibility = View.VISIBLE
                    }
                }
                is ReadyToInstall -> {
                    with(screen) {
                        updateBanner.visibility = View.VISIBLE
                        updateBannerTitle.text = getString(R.string.update_available_title, state.versionName)
                        updateBannerStatus.text = getString(R.string.update_ready)
                        updateBannerProgress.visibility = View.GONE
                        updateBannerActionButton.visibility = View.VISIBLE
                        updateBannerActionButton.isEnabled = true
                        updateBannerActionButton.text = getString(R.string.update_install)
                        // The listener is replaced on every emission, and `this` refers to the
                        // activity inside with(screen).
                        updateBannerActionButton.setOnClickListener { com.mad.app.AppUpdateManager.installUpdate(this) }
                        updateBannerLaterButton.visibility = View.VISIBLE
                    }
                }
                // CHECKING shows a disabled action button, which keeps the text and listener from
                // the previous state.
                SimpleUpdateState.CHECKING -> {
                    with(screen) {
                        updateBanner.visibility = View.VISIBLE
                        updateBannerStatus.text = getString(R.string.update_installing)
                        updateBannerProgress.visibility = View.VISIBLE
                        updateBannerProgress.isIndeterminate = true
                        updateBannerActionButton.visibility = View.VISIBLE
                        updateBannerActionButton.isEnabled = false
                        updateBannerLaterButton.visibility = View.GONE
                    }
                }
                is UpdateError -> {
                    with(screen) {
                        // An error only changes a banner that is already showing; if the banner is
                        // hidden, it stays hidden. Retry runs a non-silent update check.
                        if (updateBanner.visibility == View.VISIBLE) {
                            updateBannerStatus.text = getString(R.string.update_failed)
                            updateBannerProgress.visibility = View.GONE
                            updateBannerActionButton.visibility = View.VISIBLE
                            updateBannerActionButton.isEnabled = true
                            updateBannerActionButton.text = getString(R.string.error_retry)
                            updateBannerActionButton.setOnClickListener { com.mad.app.AppUpdateManager.checkForUpdate(this, silent = false) }
                            updateBannerLaterButton.visibility = View.VISIBLE
                        }
                    }
                }
                SimpleUpdateState.DISMISSED -> {
                    screen.updateBanner.visibility = View.GONE
                }
                // These states leave the banner exactly as the last state left it.
                SimpleUpdateState.INITIAL, SimpleUpdateState.IDLE -> Unit
                SimpleUpdateState.READY -> {
                    screen.updateBanner.visibility = View.GONE
                }
            }
        }
    }

    /**
     * repeatOnLifecycle suspends until the activity is destroyed, so each call needs its own
     * coroutine.
     */
    suspend fun collectUpdateStateWhenStarted() {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collectUpdateState()
        }
    }

    private suspend fun collectVpnState() {
        activity.vpnManager.stateFlow.collectLatest { state ->
            val screen = activity
            // A finishing activity ignores the state, so neither the UI nor the bridge is touched.
            if (screen.isFinishing) return@collectLatest
            screen.updateLoadingUi()

            // When vpnBridge is null, no status is sent, but the loading UI above has already been
            // refreshed.
            screen.vpnBridge?.notifyStatus(
                when (state) {
                    VpnState.DISCONNECTED -> "disconnected"
                    VpnState.CONNECTING -> "connecting"
                    VpnState.CONNECTED -> "connected"
                    VpnState.ERROR -> "error"
                }
            )

            // A WebView start held back by pendingWebViewStart runs only once the VPN reports
            // CONNECTED. Other states leave it pending.
            if (screen.pendingWebViewStart && state == VpnState.CONNECTED) {
                screen.startWebView(false)
            }
        }
    }

    suspend fun collectVpnStateWhenStarted() {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collectVpnState()
        }
    }

    /**
     * The remote host-list fetch runs on IO and is awaited, so probing starts only after that
     * attempt returns.
     */
    suspend fun probeHostsOnStart() {
        withContext(Dispatchers.IO) {
            RemoteListUpdater.tryRemoteAsync(activity.hostRotator)
        }
        activity.hostRotator.probeAsync()
    }

    suspend fun refreshSettings() {
        // The store is built from the application context rather than the activity.
        val store = SettingsStore(activity.applicationContext)
        withContext(Dispatchers.IO) {
            RemoteListUpdater.tryRemoteSettings(store)
        }
    }

}
