package a;

import android.content.Intent;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Static helpers shared by the update and VPN code. */
public final class StreamUtils
{
    /**
     * The foreground handler that shows the installer's confirm Intent, set by the visible
     * InstallTriggerActivity; null when none is in the foreground.
     */
    public static volatile Function1<Intent, Unit> confirmLauncher;

    private StreamUtils()
    {
    }

    /** True for a dotted quad of 4 decimal parts, each 0 to 255. */
    public static boolean isIpv4(String text)
    {
        if (text == null)
        {
            return false;
        }
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4)
        {
            return false;
        }
        for (String part : parts)
        {
            if (part.isEmpty() || part.length() > 3)
            {
                return false;
            }
            for (int i = 0; i < part.length(); i++)
            {
                char c = part.charAt(i);
                if (c < '0' || c > '9')
                {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends to routes the fewest CIDR blocks that cover the IPv4 addresses start..end
     * (inclusive), each as a Pair of the dotted address and the prefix length. Nothing is added
     * when start > end.
     */
    public static void addRange(List routes, long start, long end)
    {
        while (start <= end)
        {
            // Widen the block while it stays aligned on start and ends within the range.
            int prefix = 32;
            while (prefix > 0)
            {
                long wider = 1L << (33 - prefix);
                if ((start & (wider - 1L)) != 0L || start + wider - 1L > end)
                {
                    break;
                }
                prefix--;
            }
            routes.add(new Pair(toDotted(start), Integer.valueOf(prefix)));
            start += 1L << (32 - prefix);
        }
    }

    private static String toDotted(long address)
    {
        return ((address >>> 24) & 255L) + "." + ((address >>> 16) & 255L) + "."
               + ((address >>> 8) & 255L) + "." + (address & 255L);
    }
}
