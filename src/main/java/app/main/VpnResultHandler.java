/*
 * Callback that takes a connected flag and an error string. It wraps them in a
 * VpnConnectResultTask and hands that to MainActivity.runOnMainThread, passing isStartup through
 * unchanged as fromStartup.
 */
package app.main;

import com.mad.app.MainActivity;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

public final class VpnResultHandler implements Function2 {
    public final MainActivity activity;
    public final boolean isStartup;

    public VpnResultHandler(MainActivity mainActivity, boolean isStartup) {
        this.activity = mainActivity;
        this.isStartup = isStartup;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        boolean connected = ((Boolean) obj).booleanValue();
        String error = (String) obj2;
        this.activity.runOnMainThread(new VpnConnectResultTask(connected, error, this.activity, this.isStartup));
        return Unit.INSTANCE;
    }
}
