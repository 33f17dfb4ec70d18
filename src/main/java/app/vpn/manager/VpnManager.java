/*
 * Keeps the app's view of the VPN connection as a state flow that starts DISCONNECTED, and drives
 * XrayVpnService through start and stop intents. connect checks VPN permission and the current
 * state, moves to CONNECTING and launches a job on a main-thread scope. VpnServiceTask later
 * writes CONNECTED or ERROR into stateHolder of the manager held by App. isConnected and
 * reconcileState both check the state against XrayVpnService.instance. disconnect sends the stop
 * intent and forces DISCONNECTED.
 */
package app.vpn.manager;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.MultiStepSuspendLambda;

import com.mad.app.vpn.XrayVpnService;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.SupervisorKt;

import kotlinx.coroutines.flow.MutableStateFlow;

import kotlinx.coroutines.flow.StateFlowKt;

/** Tracks the VPN connection state and starts or stops XrayVpnService. */
public final class VpnManager
{
    public final Context context;
    public final MutableStateFlow<VpnState> stateHolder;
    /**
     * stateHolder and stateFlow are the same MutableStateFlow instance, so a write through either
     * is seen by collectors of both.
     */
    public final MutableStateFlow<VpnState> stateFlow;
    public final CoroutineScope scope;
    public Job connectJob;
    /**
     * Last user id passed to connect; "anonymous" until then.
     */
    public String userTag;

    public VpnManager(Context context)
    {
        this.context = context;
        MutableStateFlow<VpnState> mutableStateFlow = StateFlowKt.MutableStateFlow(VpnState.DISCONNECTED);
        stateHolder = mutableStateFlow;
        stateFlow = mutableStateFlow;
        MainCoroutineDispatcher mainDispatcher = Dispatchers.getMain();
        // SupervisorJob keeps one failed child coroutine from cancelling the scope and its other
        // jobs; children run on the main dispatcher.
        CompletableJob supervisorJob = SupervisorKt.SupervisorJob(null);
        mainDispatcher.getClass();
        scope = CoroutineScopeKt.CoroutineScope(mainDispatcher.plus(supervisorJob));
        userTag = "anonymous";
    }

    /** Starts XrayVpnService, as a foreground service on API 26 and later. */
    public static final void startVpnService(VpnManager manager)
    {
        Context context = manager.context;
        Intent intent = new Intent(context, XrayVpnService.class).setAction("ACTION_START");
        // From API 26 a service started this way must call startForeground soon after starting, or
        // the system stops it.
        if (Build.VERSION.SDK_INT >= 26)
        {
            context.startForegroundService(intent);
            return;
        }
        context.startService(intent);
    }

    /**
     * Connects as the given user; the callback receives the success flag and an error code.
     */
    public final void connect(String userId, Function2<? super Boolean, ? super String, ?> onStatusUpdated)
    {
        // Throws NullPointerException on a null userId before any state changes.
        userId.getClass();
        userTag = userId;
        // VpnService.prepare returns an Intent while user consent is still missing; the callback
        // then gets false with "NEED_PERMISSION", and the state is left as it was.
        if (android.net.VpnService.prepare(context) != null)
        {
            onStatusUpdated.invoke(Boolean.FALSE, "NEED_PERMISSION");
            return;
        }

        // A second connect during CONNECTING returns without calling its callback.
        if (stateHolder.getValue() == VpnState.CONNECTING)
        {
            return;
        }

        // A CONNECTED state with no live service instance falls through and reconnects.
        if (stateHolder.getValue() == VpnState.CONNECTED &&
            XrayVpnService.instance != null)
        {
            /* the VPN service is already running */
            onStatusUpdated.invoke(Boolean.TRUE, null);
            return;
        }

        // Set before launching, so a repeated connect call hits the CONNECTING guard above.
        stateHolder.setValue(VpnState.CONNECTING);

        Job previous = connectJob;
        if (previous != null)
        {
            // connectJob keeps only the newest job, and the earlier one is cancelled first.
            previous.cancel(null);
        }
        // The launched lambda receives this manager and the callback; the returned Job is kept so
        // that the next connect can cancel it.
        connectJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
        new MultiStepSuspendLambda(this, onStatusUpdated, null, 1));
    }

    /** Returns true if currently connected. */
    public final boolean isConnected()
    {
        // Both conditions are needed: a CONNECTED state with no service instance reads as not
        // connected.
        return stateHolder.getValue() == VpnState.CONNECTED &&
               XrayVpnService.instance != null;
    }

    /** Resets a connected state to disconnected when the service is gone. */
    public final void reconcileState()
    {
        // Only CONNECTED with no service instance is reset; ERROR and CONNECTING stay as they are.
        if (stateHolder.getValue() != VpnState.CONNECTING &&
            stateHolder.getValue() == VpnState.CONNECTED &&
            XrayVpnService.instance == null)
        {
            stateHolder.setValue(VpnState.DISCONNECTED);
        }
    }

    public final void stopVpnService()
    {
        try
        {
            // Any exception from sending ACTION_STOP is logged as a warning and not rethrown, so
            // disconnect still goes on.
            context.startService(new Intent(context, XrayVpnService.class)
                                 .setAction("ACTION_STOP"));
        }
        catch (Exception exception)
        {
            Log.w("VpnManager", "stop service error", exception);
        }
    }

    /** Stops the service and marks the state DISCONNECTED. */
    public final void disconnect()
    {
        stopVpnService();
        // Set every time, even when the stop intent failed.
        stateHolder.setValue(VpnState.DISCONNECTED);
    }
}
