package com.mad.app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.mad.app.R;

import app.vpn.manager.HostPort;
import app.vpn.manager.VpnServiceTask;

import h1.CoreCallbacks;

import kotlin.io.FilesKt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import libv2ray.CoreController;
import libv2ray.Libv2ray;

import kotlin.Pair;
import kotlin.Result.Failure;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import a.StreamUtils;

public final class XrayVpnService extends VpnService {
    /**
     * Written on the main thread in onStartCommand and on the worker thread in stopVpn, hence
     * volatile; stopVpn and onDestroy reset it to null.
     */
    public static volatile XrayVpnService instance;

    public CoreController coreController;
    /**
     * TUN descriptor that stopVpn closes and clears.
     */
    public ParcelFileDescriptor tunInterface;
    public HandlerThread workerThread;
    public Handler workerHandler;
    /**
     * HostPort entries; the list starts empty, and startXrayCore refuses an empty list.
     */
    public List endpoints;

    public XrayVpnService() {
        super();
        this.endpoints = CollectionsKt.emptyList();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("XrayWorker");
        thread.start();
        this.workerThread = thread;
        // All VPN setup and teardown is posted to this handler, off the main thread.
        this.workerHandler = new Handler(this.workerThread.getLooper());
    }

    @Override
    public final void onDestroy() {
        try {
            // Give the worker up to 3 seconds to shut the VPN down
            CountDownLatch stopDone = new CountDownLatch(1);
            Handler handler = this.workerHandler;
            if (handler != null) {
                // If the handler is already null, nothing counts the latch down and the wait below
                // lasts the full 3 seconds.
                handler.post(() -> { try { stopVpn(); } finally { stopDone.countDown(); } });
            }
            stopDone.await(3L, TimeUnit.SECONDS);
            HandlerThread handlerThread = this.workerThread;
            if (handlerThread != null) {
                // quitSafely lets messages that are already due run before the looper stops.
                handlerThread.quitSafely();
            }
            this.workerThread = null;
            this.workerHandler = null;
            instance = null;
            super.onDestroy();
        } catch (Throwable th) {
            // Rethrows the checked InterruptedException that await can throw, which onDestroy
            // cannot declare.
            throw sneakyThrow(th);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the action is read, even for a null intent or an unknown action.
        instance = this;
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            if (action.equals("ACTION_START")) {
                try {
                    // From UPSIDE_DOWN_CAKE on, the foreground start names the special-use service
                    // type; a failure is only logged, and the start task is still posted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startForeground(1001, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                    } else {
                        startForeground(1001, buildNotification());
                    }
                } catch (Exception ex) {
                    Log.e("XrayVpnService", "startForeground failed", ex);
                }
                Handler handler = this.workerHandler;
                if (handler != null) {
                    handler.post(new VpnServiceTask(this, 0));
                }
            } else if (action.equals("ACTION_STOP")) {
                Handler handler = this.workerHandler;
                if (handler != null) {
                    handler.post(new VpnServiceTask(this, 1));
                }
            }
        }
        // The system is not asked to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    public final Notification buildNotification() {
        // Channels exist from API O on; creating the channel again with an existing id does not
        // fail, so each call can run this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel("vpn_channel", "VPN Service", NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "vpn_channel");
        String notificationTitle = "VPN подключён";
        builder.setContentTitle(notificationTitle);
        String notificationText = "Соединение защищено";
        builder.setContentText(notificationText);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        Notification notification = builder.build();
        return notification;
    }

    public final ParcelFileDescriptor establishTunnel() {
        Builder builder = new Builder();
        builder.setMtu(1500);
        String session = "MadVPN";
        builder.setSession(session);
        // A /30 address for the device side of the tunnel; the MTU of 1500 matches the mtu in the
        // tun2socks config.
        builder.addAddress("172.19.0.1", 30);
        builder.addDnsServer("1.1.1.1");
        builder.addDnsServer("8.8.8.8");
        Iterable endpointList = this.endpoints;
        List hosts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(endpointList, 10));
        for (Object item : endpointList) {
            HostPort endpoint = (HostPort) item;
            hosts.add(endpoint.host);
        }
        List ipv4Hosts = new ArrayList<>();
        // Only literal IPv4 hosts can be cut out of the routes; hostname endpoints stay routed
        // through the tunnel.
        for (Object host : hosts) {
            if (StreamUtils.isIpv4((String) host)) {
                ipv4Hosts.add(host);
            }
        }
        List addresses = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ipv4Hosts, 10));
        for (Object ip : ipv4Hosts) {
            List octets = StringsKt.split((String) ip, new char[]{ '.' }, false, 0);
            long address = Long.parseLong((String) octets.get(0)) << 24
                    | (Long.parseLong((String) octets.get(1)) << 16)
                    | (Long.parseLong((String) octets.get(2)) << 8)
                    | Long.parseLong((String) octets.get(3));
            addresses.add(Long.valueOf(address));
        }
        // Route the whole IPv4 space except the endpoint addresses, so traffic to the servers bypasses the tunnel
        List excluded = CollectionsKt.sorted(CollectionsKt.distinct(addresses));
        List routes = new ArrayList<>();
        long nextStart = 0;
        for (Object address : excluded) {
            long excludedIp = ((Number) address).longValue();
            // Each excluded address splits the space: with only 167772165, addRange gets 0 to
            // 167772164 here and then 167772166 to 4294967295, the top of the IPv4 space, after
            // the loop.
            StreamUtils.addRange(routes, nextStart, excludedIp - 1L);
            nextStart = excludedIp + 1L;
        }
        long start = nextStart;
        StreamUtils.addRange(routes, start, 4294967295L);
        for (Object item : routes) {
            Pair route = (Pair) item;
            // Each pair that addRange produced is read as an address string and a prefix length.
            builder.addRoute((String) route.getFirst(), ((Number) route.getSecond()).intValue());
        }
        // All IPv6 traffic goes into the tunnel through this default route.
        builder.addRoute("::", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", 10809));
                Log.i("XrayVpnService", "HTTP proxy configured (API " + Build.VERSION.SDK_INT + ")");
            } catch (Exception ex) {
                Log.w("XrayVpnService", "setHttpProxy unavailable, falling back to plain routing", ex);
            }
        }
        ParcelFileDescriptor descriptor = builder.establish();
        if (descriptor != null) {
            return descriptor;
        }
        // A null descriptor from establish ends the setup with IllegalStateException.
        Intrinsics.throwIllegalState("VpnService.Builder.establish() returned null");
        return null;
    }

    public final void startTun2Socks(ParcelFileDescriptor tun) throws IOException {
        File tunSocksYml = new File(getFilesDir(), "tun2socks.yml");
        // The file is rewritten on each start; its socks5 port and address must match the core's
        // socks inbound, and its mtu must match the tunnel's MTU.
        FilesKt.writeText(tunSocksYml, "tunnel:\n  mtu: 1500\nsocks5:\n  port: 10808\n  address: 127.0.0.1\n  udp: 'udp'\nmisc:\n  task-stack-size: 20480\n  log-level: warn", kotlin.text.Charsets.UTF_8);
        TProxyService tProxyService = TProxyService.INSTANCE;
        String path = tunSocksYml.getAbsolutePath();
        // The result is reported only in the log line; this method does not throw when it is
        // false.
        boolean started = tProxyService.TProxyStartService(path, tun.getFd());
        Log.i("XrayVpnService", "tun2socks started=" + started + " (TUN -> SOCKS5 127.0.0.1:10808)");
    }

    public final void startXrayCore() throws Exception {
        Libv2ray.touch();
        File v2rayDir = new File(getFilesDir(), "v2ray");
        v2rayDir.mkdirs();
        // The core's environment directory is files/v2ray, which is created above if it is absent.
        Libv2ray.initCoreEnv(v2rayDir.getAbsolutePath(), "");
        CoreController core = Libv2ray.newCoreController(new CoreCallbacks(15));
        this.coreController = core;
        // If no controller is returned, no config is built or started, and the log line below
        // still runs.
        if (core != null) {
            List endpointList = this.endpoints;
            if (endpointList.isEmpty()) {
                Intrinsics.throwIllegalArgument("at least one VPN endpoint is required");
                return;
            }
            List outboundList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(endpointList, 10));
            int idx = 0;
            for (Object item : endpointList) {
                int nextIdx = idx + 1;
                // idx goes negative only after int overflow, and CollectionsKt then throws.
                if (idx < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                HostPort endpoint = (HostPort) item;
                String host = endpoint.host;
                int port = endpoint.port;
                // Each outbound gets the tag ep followed by its index, so two endpoints give ep0
                // and ep1. The ep selectors of the observatory and the balancer, and the
                // fallbackTag ep0, refer to these tags, and ep0 always exists because the list was
                // checked to be non-empty.
                String outbound =
                    "\n                {\n                  \"tag\": \"" +
                    "ep" + idx;
                outbound = outbound +
                    "\",\n                  \"protocol\": \"vless\",\n                  ";
                outbound = outbound +
                    "\"settings\": {\n                    \"vnext\": [{\n                      ";
                outbound = outbound +
                    "\"address\": \"" + host;
                outbound = outbound +
                    "\",\n                      \"port\": " + port;
                outbound = outbound +
                    ",\n                      \"users\": [{\n                        ";
                outbound = outbound +
                    "\"id\": \"00000000-0000-0000-0000-000000000000\",\n                        ";
                outbound = outbound +
                    "\"encryption\": \"none\"\n                      }]\n                    }]\n                  ";
                outbound = outbound +
                    "},\n                  \"streamSettings\": {\n                    \"network\": ";
                outbound = outbound +
                    "\"tcp\",\n                    \"security\": \"reality\",\n                    ";
                outbound = outbound +
                    "\"realitySettings\": {\n                      \"show\": false,\n                      ";
                outbound = outbound +
                    "\"fingerprint\": \"chrome\",\n                      \"serverName\": \"www.yandex.ru\",\n                      ";
                outbound = outbound +
                    "\"publicKey\": \"REALITY_PUBLIC_KEY_PLACEHOLDER\",\n                      ";
                outbound = outbound +
                    "\"shortId\": \"SHORT_ID_PLACEHOLDER\",\n                      \"spiderX\": \"/\"\n                    ";
                outbound = outbound +
                    "}\n                  }\n                }";
                outboundList.add(outbound);
                idx = nextIdx;
            }
            // Outbound objects are joined with a comma and a newline to form the body of the
            // outbounds array.
            String outbounds = CollectionsKt.joinToString(outboundList, ",\n", "", "", -1, "...", null);
            // Both local inbounds, SOCKS5 on 10808 and HTTP on 10809, are routed to the vpn
            // balancer, which picks among the ep outbounds by least ping as measured by the
            // observatory.
            String config = StringsKt.trimIndent("\n            {\n              \"log\": { \"loglevel\": \"warning\" },\n              \"inbounds\": [\n                {\n                  \"tag\": \"socks-in\",\n                  \"port\": 10808,\n                  \"listen\": \"127.0.0.1\",\n                  \"protocol\": \"socks\",\n                  \"settings\": { \"auth\": \"noauth\", \"udp\": true }\n                },\n                {\n                  \"tag\": \"http-in\",\n                  \"port\": 10809,\n                  \"listen\": \"127.0.0.1\",\n                  \"protocol\": \"http\",\n                  \"settings\": {}\n                }\n              ],\n              \"outbounds\": [\n            " + outbounds + "\n              ],\n              \"observatory\": {\n                \"subjectSelector\": [\"ep\"],\n                \"probeUrl\": \"https://www.gstatic.com/generate_204\",\n                \"probeInterval\": \"1m\",\n                \"enableConcurrency\": true\n              },\n              \"routing\": {\n                \"domainStrategy\": \"AsIs\",\n                \"balancers\": [{\n                  \"tag\": \"vpn\",\n                  \"selector\": [\"ep\"],\n                  \"strategy\": { \"type\": \"leastPing\" },\n                  \"fallbackTag\": \"ep0\"\n                }],\n                \"rules\": [{\n                  \"type\": \"field\",\n                  \"inboundTag\": [\"socks-in\", \"http-in\"],\n                  \"balancerTag\": \"vpn\"\n                }]\n              }\n            }\n        ");
            core.startLoop(config, 0);
        }
        Log.i("XrayVpnService", "Xray core started (SOCKS5:10808, HTTP:10809)");
    }

    public final void stopVpn() {
        // Each of the three teardown steps is wrapped so that a throw is logged and the steps
        // after it still run.
        Object unit = Unit.INSTANCE;
        Object tunStop;
        try {
            // tun2socks is stopped before the TUN descriptor it was given is closed below, so the
            // native tunnel is not left reading a closed descriptor.
            tunStop = TProxyService.INSTANCE.TProxyStopService();
        } catch (Throwable t) {
            tunStop = new Failure(t);
        }
        Throwable failure = tunStop instanceof Failure ? ((Failure) tunStop).exception : null;
        if (failure != null) {
            Log.w("XrayVpnService", "tun2socks stop", failure);
        }
        Object coreStop;
        try {
            CoreController core = this.coreController;
            if (core != null) {
                core.stopLoop();
                coreStop = unit;
            } else {
                coreStop = null;
            }
        } catch (Throwable t) {
            coreStop = new Failure(t);
        }
        failure = coreStop instanceof Failure ? ((Failure) coreStop).exception : null;
        if (failure != null) {
            Log.w("XrayVpnService", "Xray stop", failure);
        }
        // Cleared whether or not stopLoop threw.
        this.coreController = null;
        Object tunClose = unit;
        try {
            ParcelFileDescriptor tun = this.tunInterface;
            if (tun != null) {
                tun.close();
            } else {
                tunClose = null;
            }
        } catch (Throwable t) {
            tunClose = new Failure(t);
        }
        failure = tunClose instanceof Failure ? ((Failure) tunClose).exception : null;
        if (failure != null) {
            Log.w("XrayVpnService", "TUN close", failure);
        }
        this.tunInterface = null;
        try {
            // Removes the notification; any error here is ignored so that stopSelf still runs.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {
        }
        stopSelf();
        instance = null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
