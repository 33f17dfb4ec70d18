package com.mad.app;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Test shadow standing in for the device's VPN interface (Robolectric has none for VpnService.Builder):
 * the String overloads call libcore's InetAddress.parseNumericAddress, which the JDK lacks, and
 * establish() hands back a descriptor on a temp file. Registered for every test in robolectric.properties.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    @RealObject private VpnService.Builder real;

    @Implementation protected VpnService.Builder addAddress(String a, int p) { calls.add("addr " + a + "/" + p); return real; }
    @Implementation protected VpnService.Builder addRoute(String a, int p) { calls.add("route " + a + "/" + p); return real; }
    @Implementation protected VpnService.Builder addDnsServer(String a) { calls.add("dns " + a); return real; }
    @Implementation protected ParcelFileDescriptor establish() throws IOException {
        calls.add("establish");
        File f = File.createTempFile("tun", null);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
