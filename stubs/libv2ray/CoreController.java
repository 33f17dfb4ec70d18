// Stand-in for the Xray core library (gomobile AndroidLibXrayLite), which is not served here.
// Written from the project's call sites only (XrayVpnService): it checks and keeps the JSON
// config and reports running or stopped; it runs no core and opens no socket.
package libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

/** One core instance: startLoop checks and keeps the config, stopLoop stops it. */
public final class CoreController {
    /** The controller whose startLoop last succeeded (for tests). */
    public static volatile CoreController lastStarted;
    /** When not null, the next startLoop calls throw an Exception with this message (for tests). */
    public static volatile String failStartWith;

    private final CoreCallbackHandler callbackHandler;
    private volatile boolean running;
    private volatile JSONObject config;
    private volatile String configJson;

    CoreController(CoreCallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    /** Parses and keeps the config; it needs at least one outbound. tunFd is not used. */
    public synchronized void startLoop(String configJson, int tunFd) throws Exception {
        String failure = failStartWith;
        if (failure != null) {
            throw new Exception(failure);
        }
        if (running) {
            throw new Exception("core already running");
        }
        JSONObject parsed = new JSONObject(configJson);
        JSONArray outbounds = parsed.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            throw new Exception("config has no outbound");
        }
        this.config = parsed;
        this.configJson = configJson;
        running = true;
        lastStarted = this;
        if (callbackHandler != null) {
            callbackHandler.startup();
            callbackHandler.onEmitStatus(0L, "running");
        }
    }

    public synchronized void stopLoop() throws Exception {
        running = false;
        if (callbackHandler != null) {
            callbackHandler.shutdown();
            callbackHandler.onEmitStatus(0L, "stopped");
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** The config kept by the last successful startLoop, or null. */
    public JSONObject getConfig() {
        return config;
    }

    public String getConfigJson() {
        return configJson;
    }
}
