package host

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.mad.app.R
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * The site's hosts in order of preference: the list [RemoteListUpdater] saved, else the built-in
 * list (R.array.site_hosts). Tracks the hosts tried in the current failover round and the host
 * that last served a full page.
 */
class HostRotator(context: Context) {
    val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Hosts tried in the current failover round; cleared when a page loads fully. */
    val seenHosts: MutableSet<String> = LinkedHashSet()

    /** Host of the last fully loaded page. */
    var servedHost: String? = null

    fun getPrefs(): SharedPreferences = prefs

    fun getHosts(): List<String> {
        val saved = prefs.getString(KEY_REMOTE_HOSTS, null)?.let { parseHosts(it) }
        return saved?.takeIf { it.isNotEmpty() } ?: appContext.resources.getStringArray(R.array.site_hosts).toList()
    }

    fun getPrimaryHost(): String {
        val hosts = getHosts()
        return prefs.getString(KEY_PREFERRED_HOST, null)?.takeIf { it in hosts } ?: hosts.first()
    }

    /** Saves a host list fetched from the remote list; an empty list keeps what was there. */
    fun saveRemoteHosts(hosts: List<String>) {
        if (hosts.isEmpty()) return
        prefs.edit().putString(KEY_REMOTE_HOSTS, JSONArray(hosts).toString()).apply()
    }

    /** Tries the hosts in order over HTTP; the first that answers becomes the preferred host. */
    suspend fun probeAsync() {
        val answered = withContext(Dispatchers.IO) {
            val client = OkHttpClient.Builder().callTimeout(PROBE_TIMEOUT_S, TimeUnit.SECONDS).build()
            getHosts().firstOrNull { host ->
                try {
                    client.newCall(Request.Builder().url("https://$host/").head().build()).execute().use { true }
                } catch (e: Exception) {
                    Log.d(TAG, "probe $host failed: ${e.message}")
                    false
                }
            }
        } ?: return
        if (prefs.getString(KEY_PREFERRED_HOST, null) != answered) {
            Log.i(TAG, "probe: preferred host -> $answered")
            prefs.edit().putString(KEY_PREFERRED_HOST, answered).apply()
        }
    }

    companion object {
        private const val TAG = "HostRotator"
        const val PREFS_NAME = "site_hosts"
        const val KEY_PREFERRED_HOST = "site_preferred_host"
        const val KEY_REMOTE_HOSTS = "site_remote_hosts"
        private const val PROBE_TIMEOUT_S = 5L

        /** Host names from a JSON array of strings; blanks are skipped. */
        fun parseHosts(json: String): List<String> {
            val array = JSONArray(json)
            return (0 until array.length()).map { array.optString(it).trim().lowercase() }.filter { it.isNotEmpty() }
        }
    }
}
