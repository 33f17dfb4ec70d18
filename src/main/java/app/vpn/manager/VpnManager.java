package app.vpn.manager;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.m0_2;

import com.mad.app.vpn.XrayVpnService;

import i2.d0_2;

import k3.p_2;

import t3.d1_2;
import t3.e0_2;
import t3.j1_2;
import t3.k1_2;
import t3.v_2;

import w3.h0_2;

import y3.o_2;

/** Tracks the VPN connection state and starts or stops XrayVpnService. */
public final class VpnManager
{
    public final Context context;
    public final h0_2 stateHolder;
    public final h0_2 stateFlow;
    public final y3.d_2 scope;
    public j1_2 connectJob;
    public String userTag;

    public VpnManager(Context context)
    {
        this.context = context;
        // stateHolder and stateFlow are the same object. The state starts DISCONNECTED.
        h0_2 mutableStateFlow = new h0_2(VpnState.DISCONNECTED);
        stateHolder = mutableStateFlow;
        stateFlow = mutableStateFlow;
        a4.e_2 dispatcher = e0_2.a;
        u3.d_2 context2 = o_2.a;
        k1_2 backgroundScheduler = new k1_2();
        context2.getClass();
        scope = v_2.a(d0_2.t(context2, backgroundScheduler));
        userTag = "anonymous";
    }

    /** Starts XrayVpnService, as a foreground service on API 26 and later. */
    public static final void startVpnService(VpnManager manager)
    {
        Context context = manager.context;
        Intent intent = new Intent(context, XrayVpnService.class).setAction("ACTION_START");
        if (Build.VERSION.SDK_INT >= 26)
        {
            // From API 26, a service started this way must call startForeground soon after, or the
            // system stops it.
            context.startForegroundService(intent);
            return;
        }
        context.startService(intent);
    }

    /**
     * Connects as the given user; the callback receives the success flag and an error code.
     */
    public final void connect(String userId, p_2 onStatusUpdated)
    {
        userId.getClass();
        // userTag changes even when one of the checks below returns early.
        userTag = userId;
        // A non-null Intent means VPN consent is not granted yet. The state stays unchanged and
        // the caller must ask the user.
        if (android.net.VpnService.prepare(context) != null)
        {
            onStatusUpdated.invoke(Boolean.FALSE, "NEED_PERMISSION");
            return;
        }

        // A second call while connecting returns without ever invoking its callback.
        if (stateHolder.g() == VpnState.CONNECTING)
        {
            return;
        }

        // CONNECTED only counts while a service instance exists. Otherwise a fresh attempt starts.
        if (stateHolder.g() == VpnState.CONNECTED &&
            XrayVpnService.instance != null)
        {
            /* the VPN service is already running */
            onStatusUpdated.invoke(Boolean.TRUE, null);
            return;
        }

        // Set before launching, so a concurrent connect returns at the check above.
        stateHolder.h(VpnState.CONNECTING);

        d1_2 previous = connectJob;
        if (previous != null)
        {
            // connectJob keeps only the newest job, and the earlier one gets d(null) first.
            previous.d(null);
        }
        connectJob = v_2.n(scope, null, null,
        new m0_2(this, onStatusUpdated, null, 1), 3);
    }

    /** Returns true if currently connected. */
    public final boolean isConnected()
    {
        return stateHolder.g() == VpnState.CONNECTED &&
               XrayVpnService.instance != null;
    }

    /** Resets a connected state to disconnected when the service is gone. */
    public final void reconcileState()
    {
        // Only CONNECTED is reset. CONNECTING and ERROR stay even when no service instance exists.
        if (stateHolder.g() != VpnState.CONNECTING &&
            stateHolder.g() == VpnState.CONNECTED &&
            XrayVpnService.instance == null)
        {
            stateHolder.h(VpnState.DISCONNECTED);
        }
    }

    public final void stopVpnService()
    {
        try
        {
            // Stopping is a command to the service, not a direct call. Any exception is logged and
            // swallowed, and state is left unchanged here.
            context.startService(new Intent(context, XrayVpnService.class)
                                 .setAction("ACTION_STOP"));
        }
        catch (Exception exception)
        {
            Log.w("VpnManager", "stop service error", exception);
        }
    }
}
