/*
 * Runs the start or stop work for XrayVpnService: mode 0 starts, and any other mode just calls
 * stopVpn. Starting looks up the VpnManager held by App and loads endpoints from settings. It then
 * starts the Xray core, waits, establishes the tunnel, starts tun2socks and marks the manager
 * CONNECTED. Any Exception during the start is logged, marks the manager ERROR and calls stopVpn.
 */
package app.vpn.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mad.app.App;
import com.mad.app.vpn.XrayVpnService;

import java.util.List;
import java.util.Objects;

import util.ServiceUtils;

import kotlin.collections.CollectionsKt;

/** Starts (mode 0) or stops the VPN of XrayVpnService. */
public final class VpnServiceTask implements Runnable
{
    public final int mode;
    public final XrayVpnService service;

    public VpnServiceTask(XrayVpnService service,
                          int mode)
    {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run()
    {
        switch (mode)
        {
            case 0:
            {
                XrayVpnService service = this.service;
                VpnManager vpnManager = null;
                Object result;
                // Works like runCatching: any Throwable, including a ClassCastException when the
                // application context is not App, becomes a failure and then null, so the start
                // goes on without state updates.
                try
                {
                    Context context = service.getApplicationContext();
                    context.getClass();
                    result = (VpnManager) ((App) context).vpnManager.getValue();
                }
                catch (Throwable throwable)
                {
                    result = kotlin.ResultKt.createFailure(throwable);
                }
                if (!(result instanceof VpnManager))
                {
                    result = null;
                }
                vpnManager = (VpnManager) result;
                try
                {
                    Context applicationContext = Objects.requireNonNull(
                                                 service.getApplicationContext());
                    // The stored string is null when the key is absent.
                    List endpoints =
                               ServiceUtils.parseEndpoints(
                               ((SharedPreferences) new SettingsStore(applicationContext)
                               .prefs.getValue())
                               .getString(
                               "vpn_remote_endpoints", null));
                    // When no endpoints are parsed, a fixed built-in list is used instead.
                    if (endpoints.isEmpty())
                    {
                        endpoints = ServiceUtils.parseEndpoints(
                                    "203.0.113.10:443,203.0.113.20:443");
                    }
                    service.endpoints = endpoints;
                    // joinToString with limit -1 lists every endpoint without truncation.
                    Log.i(
                    "XrayVpnService",
                    "VPN endpoints: " + CollectionsKt.joinToString(
                    service.endpoints,
                    ",", "", "", -1, "...", null));
                    // The core is started and given 800 ms before the tunnel is established and
                    // handed to tun2socks.
                    service.startXrayCore();
                    Thread.sleep(800L);
                    // The tunnel is stored on the service as tunInterface and also passed to
                    // startTun2Socks.
                    service.startTun2Socks(service.tunInterface = service.establishTunnel());
                    Log.i("XrayVpnService",
                          "VPN started (HTTP proxy :10809, tun2socks -> SOCKS5 :10808)");
                    // State updates are skipped when the manager lookup failed.
                    if (vpnManager != null)
                    {
                        vpnManager.stateHolder.setValue(VpnState.CONNECTED);
                        Log.i("VpnManager", "VPN connected");
                    }
                }
                catch (Exception exception)
                {
                    // Only Exception is caught, so an InterruptedException from the sleep also
                    // ends here, while Errors propagate.
                    Log.e("XrayVpnService", "VPN start failed", exception);
                    if (vpnManager != null)
                    {
                        String detail = exception.getMessage();
                        vpnManager.stateHolder.setValue(VpnState.ERROR);
                        Log.e("VpnManager", "VPN error: " + detail);
                    }
                    // stopVpn is called after any state update, and also when the manager is null.
                    service.stopVpn();
                }
                return;
            }
            default:
            {
                XrayVpnService service = this.service;
                service.stopVpn();
                return;
            }
        }
    }
}
