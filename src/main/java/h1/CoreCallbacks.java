/*
 * Implements the core's callback interface: startup and shutdown return 0 with no other work, and
 * only the status hook does anything.
 */
package h1;

import android.util.Log;

import libv2ray.CoreCallbackHandler;

/** Callbacks handed to the Xray core controller; they only log. */
public final class CoreCallbacks implements CoreCallbackHandler
{
    public final int kind;

    public CoreCallbacks(int kind)
    {
        this.kind = kind;
    }

    @Override
    public long startup()
    {
        return 0L;
    }

    @Override
    public long shutdown()
    {
        return 0L;
    }

    @Override
    public long onEmitStatus(long code, String message)
    {
        // Each status code and its message go to the info log under the VPN service's tag.
        Log.i("XrayVpnService", "core status " + code + ": " + message);
        return 0L;
    }
}
