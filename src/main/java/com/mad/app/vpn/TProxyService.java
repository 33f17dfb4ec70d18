/*
 * Singleton holding the JNI entry points of the hev-socks5-tunnel native library, which its static
 * initializer loads when the class is first used.
 */
package com.mad.app.vpn;

public final class TProxyService {
    public static final TProxyService INSTANCE;
    public static final int $stable = 0;

    private TProxyService() {
        super();
    }

    static {
        INSTANCE = new TProxyService();
        System.loadLibrary("hev-socks5-tunnel");
    }

    public final native boolean TProxyStartService(String configPath, int fd);

    public final native boolean TProxyStopService();

    public final native boolean TProxyIsRunning();

    public final native long[] TProxyGetStats();
}
