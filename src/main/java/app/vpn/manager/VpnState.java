package app.vpn.manager;

/**
 * Represents the current VPN connection state.
 */
public enum VpnState
{
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    /**
     * Entered when starting fails. connect does not stop on it and begins a new attempt.
     */
    ERROR
}
