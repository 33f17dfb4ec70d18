/*
 * Applies a VPN connect result to MainActivity once VpnResultHandler has passed it to
 * runOnMainThread. On success, a startup connect cancels the VPN fallback and starts the WebView.
 * A failure other than NEED_PERMISSION puts the error text on the loading screen, cancels the
 * pending WebView start and reports the error to the JS bridge. The loading UI is refreshed in
 * every case.
 */
package app.main;

import android.util.Log;

import com.mad.app.MainActivity;
import com.mad.app.R;
import com.mad.app.vpn.VpnJsBridge;

import kotlin.jvm.functions.Function0;

import kotlin.text.StringsKt;

import kotlin.Unit;

public final class VpnConnectResultTask implements Function0 {
    public final boolean fromStartup;
    public final MainActivity activity;
    public final String errorMessage;
    public final boolean success;

    public VpnConnectResultTask(boolean success, String errorMessage, MainActivity activity, boolean fromStartup) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.activity = activity;
        this.fromStartup = fromStartup;
    }

    @Override
    public final Object invoke() {
        boolean connected = this.success;
        String error = this.errorMessage;
        Log.i("MainActivity", "Startup VPN connect success=" + connected + " error=" + error);
        if (connected) {
            if (this.fromStartup) {
                this.activity.cancelVpnFallback();
                this.activity.startWebView(false);
            }
        } else if (error != null && !error.equals("NEED_PERMISSION")) {
            String text = error;
            if (StringsKt.isBlank(error)) {
                text = this.activity.getString(R.string.loading_vpn_failed);
                text.getClass();
            }
            this.activity.loadingTextOverride = text;
            this.activity.pendingWebViewStart = false;
            VpnJsBridge vpnJsBridge = this.activity.vpnBridge;
            if (vpnJsBridge != null) {
                vpnJsBridge.notifyStatus("error", String.valueOf(error));
            }
        }
        this.activity.updateLoadingUi();
        return Unit.INSTANCE;
    }
}
