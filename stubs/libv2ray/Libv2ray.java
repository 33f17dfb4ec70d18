// Stand-in for the Xray core library (gomobile AndroidLibXrayLite), which is not served here.
// Written from the project's call sites only (XrayVpnService); it runs no core and opens no socket.
package libv2ray;

/** Entry points of the core library as the app calls them. */
public abstract class Libv2ray {
    /** The directory given to the last initCoreEnv call (for tests). */
    public static volatile String envPath;

    private Libv2ray() {
    }

    /** Loads the library; nothing to load in the stand-in. */
    public static void touch() {
    }

    public static void initCoreEnv(String envPath, String key) {
        Libv2ray.envPath = envPath;
    }

    public static CoreController newCoreController(CoreCallbackHandler callbackHandler) {
        return new CoreController(callbackHandler);
    }
}
