/*
 * Immutable host and port value whose equality and hash use both fields, so equal pairs match as
 * set members and map keys, and toString gives "host:port".
 */
package app.vpn.manager;

/** A host and port pair. */
public final class HostPort
{
    public final String host;
    public final int port;

    public HostPort(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof HostPort))
        {
            return false;
        }
        HostPort other = (HostPort) obj;
        return host.equals(other.host) && port == other.port;
    }

    @Override
    public final int hashCode()
    {
        // Hash is 31 times the host's hash plus the port, which agrees with equals; a null host
        // throws here and in equals.
        return Integer.hashCode(port) + (31 * host.hashCode());
    }

    @Override
    public final String toString()
    {
        return host + ":" + port;
    }
}
