package util;

import app.vpn.manager.HostPort;

import java.util.ArrayList;
import java.util.List;

/** Parsing helpers for the VPN service settings. */
public final class ServiceUtils
{
    private ServiceUtils()
    {
    }

    /**
     * Parses "host:port,host:port" into HostPorts. Each part is split at its last ':'; parts with
     * an empty host or a port outside 1..65535 are skipped. Null or blank text gives an empty list.
     */
    public static List<HostPort> parseEndpoints(String text)
    {
        List<HostPort> endpoints = new ArrayList<>();
        if (text == null || text.trim().isEmpty())
        {
            return endpoints;
        }
        for (String part : text.split(","))
        {
            String entry = part.trim();
            int colon = entry.lastIndexOf(':');
            if (colon <= 0)
            {
                continue;
            }
            String host = entry.substring(0, colon).trim();
            int port;
            try
            {
                port = Integer.parseInt(entry.substring(colon + 1).trim());
            }
            catch (NumberFormatException e)
            {
                continue;
            }
            if (host.isEmpty() || port < 1 || port > 65535)
            {
                continue;
            }
            endpoints.add(new HostPort(host, port));
        }
        return endpoints;
    }
}
