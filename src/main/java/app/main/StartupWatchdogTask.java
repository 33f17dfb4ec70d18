/*
 * Delayed startup checks against MainActivity, selected by kind. Kind 0 opens the WebView without
 * VPN if startup is still waiting for it. Any other kind treats a started but not yet ready page
 * as timed out, tries failover, and shows the loading-timeout error only when tryFailover returns
 * false. Neither check acts once the activity is finishing.
 */
package app.main;

import android.util.Log;

import com.mad.app.MainActivity;
import com.mad.app.R;

public final class StartupWatchdogTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public StartupWatchdogTask(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        int i = this.kind;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0: {
                // pendingWebViewStart is false after a startup cancel, such as the VPN error path
                // in VpnConnectResultTask, so the watchdog then stays quiet.
                if (!mainActivity.isFinishing() && !mainActivity.webViewStarted && mainActivity.pendingWebViewStart) {
                    Log.w("MainActivity", "Startup watchdog: opening WebView without VPN");
                    mainActivity.startWebView(true);
                    break;
                }
                break;
            }
            default: {
                if (!mainActivity.isFinishing() && !mainActivity.pageReady && mainActivity.webViewStarted && !mainActivity.pageReady) {
                    Log.w("MainActivity", "WebView load timeout");
                    if (!mainActivity.tryFailover("timeout")) {
                        String message = mainActivity.getString(R.string.loading_timeout);
                        message.getClass();
                        mainActivity.showError(message);
                        break;
                    }
                }
                break;
            }
        }
    }
}
