/*
 * Callback that forwards a connected flag and a message to the activity's VPN bridge as the status
 * connected or error. Nothing is sent while vpnBridge is null, and every kind takes the same
 * default branch.
 */
package app.main;

import com.mad.app.MainActivity;
import com.mad.app.vpn.VpnJsBridge;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

public final class VpnStatusNotifier implements Function2 {
    public final int kind;
    public final MainActivity activity;

    public VpnStatusNotifier(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        boolean connected = ((Boolean) obj).booleanValue();
        String message = (String) obj2;
        switch (this.kind) {
            default:
                VpnJsBridge vpnJsBridge = this.activity.vpnBridge;
                if (vpnJsBridge != null) {
                    vpnJsBridge.notifyStatus(connected ? "connected" : "error", message);
                }
                return Unit.INSTANCE;
        }
    }
}
