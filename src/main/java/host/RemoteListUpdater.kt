package host

import android.content.Context
import android.util.Log
import app.vpn.manager.SettingsStore
import com.mad.app.R
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Fetches the remote host list and the remote settings. Blocking: callers run it on IO. A failed
 * fetch keeps what was there. The URLs are the settings "remote_hosts_url" and
 * "remote_settings_url" in [HostRotator]'s prefs, defaulting to the resources of the same names.
 */
object RemoteListUpdater {
    private const val TAG = "RemoteListUpdater"
    private val client by lazy { OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build() }

    /** Fetches a JSON array of host names and hands it to [rotator]. */
    fun tryRemoteAsync(rotator: HostRotator) {
        try {
            val url = urlSetting(rotator.appContext, "remote_hosts_url", R.string.remote_hosts_url)
            rotator.saveRemoteHosts(HostRotator.parseHosts(fetch(url)))
        } catch (e: Exception) {
            Log.w(TAG, "remote host list not updated: ${e.message}")
        }
    }

    /** Fetches a JSON object of settings (e.g. "vpn_remote_endpoints") into [store]. */
    fun tryRemoteSettings(store: SettingsStore) {
        try {
            val url = urlSetting(store.context, "remote_settings_url", R.string.remote_settings_url)
            val json = JSONObject(fetch(url))
            val editor = store.prefs.value.edit()
            json.keys().forEach { key -> editor.putString(key, json.get(key).toString()) }
            editor.apply()
        } catch (e: Exception) {
            Log.w(TAG, "remote settings not updated: ${e.message}")
        }
    }

    private fun urlSetting(context: Context, key: String, default: Int): String =
        context.getSharedPreferences(HostRotator.PREFS_NAME, Context.MODE_PRIVATE).getString(key, null)
            ?: context.getString(default)

    private fun fetch(url: String): String =
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code} for $url")
            response.body!!.string()
        }
}
