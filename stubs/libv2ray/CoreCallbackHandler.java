// Stand-in for the Xray core library (gomobile AndroidLibXrayLite), which is not served here.
// Written from the project's call sites only (h1.CoreCallbacks implements it).
package libv2ray;

/** Callbacks the core controller makes to the app. */
public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
