package host

import android.net.Uri
import java.util.Locale

/** Host helpers for the site's rotating list of hosts. */
object HostUtils {
    /** The lower-case host of an http(s) URL, or null when it has none. */
    @JvmStatic
    fun extractHost(url: String?): String? {
        if (url == null) return null
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return null
        return uri.host?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
    }

    /** True when [host] is one of [hosts], ignoring case and a leading "www.". */
    @JvmStatic
    fun matchesAllowedHost(host: String, hosts: List<String>): Boolean {
        val bare = host.lowercase(Locale.ROOT).removePrefix("www.")
        return hosts.any { it.lowercase(Locale.ROOT).removePrefix("www.") == bare }
    }

    /** [url] with only its host swapped for [newHost]; scheme, port, path, query and fragment stay. */
    @JvmStatic
    fun replaceHost(url: String, newHost: String): String {
        val uri = Uri.parse(url)
        val port = if (uri.port != -1) ":${uri.port}" else ""
        val userInfo = uri.encodedUserInfo?.let { "$it@" } ?: ""
        return uri.buildUpon().encodedAuthority("$userInfo$newHost$port").build().toString()
    }
}
