package com.mad.app

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.core.content.edit
import app.update.ReadyToInstall
import app.update.SimpleUpdateState
import app.update.UpdateFlows
import com.mad.app.update.InstallTriggerActivity
import java.io.File
import update.AppUpdateScheduler

/**
 * The update actions of the main screen: shows a pending verified download again, installs it,
 * runs a check on request and hides the banner.
 */
object AppUpdateManager {

    fun getInstance(context: Context): AppUpdateManager = this

    /** Publishes ReadyToInstall for a pending APK that still exists; clears the pending keys otherwise. */
    suspend fun resumeIfNeeded(activity: MainActivity) {
        val prefs = activity.getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE)
        val path = prefs.getString("pending_apk_path", null) ?: return
        if (File(path).exists()) {
            UpdateFlows.state.value = ReadyToInstall(
                File(path),
                prefs.getString("forced_version_name", null)
                    ?: activity.packageManager.getPackageArchiveInfo(path, 0)?.versionName ?: "",
                prefs.getBoolean("forced_pending", false),
            )
        } else {
            prefs.edit {
                remove("forced_pending")
                remove("forced_version_name")
                remove("pending_apk_path")
            }
        }
    }

    /** Opens InstallTriggerActivity for the ready APK; with none, checks again now. */
    fun installUpdate(activity: MainActivity) {
        val path = (UpdateFlows.state.value as? ReadyToInstall)?.apkFile?.absolutePath
            ?: activity.getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE)
                .getString("pending_apk_path", null)
        if (path == null) {
            AppUpdateScheduler.schedule(activity.applicationContext, 0L)
            return
        }
        activity.startActivity(Intent(activity, InstallTriggerActivity::class.java).putExtra("apk_path", path))
    }

    /** Runs a check now; a non-silent check first resets the shown state to IDLE. */
    fun checkForUpdate(activity: MainActivity, silent: Boolean) {
        if (!silent) UpdateFlows.state.value = SimpleUpdateState.IDLE
        AppUpdateScheduler.schedule(activity.applicationContext, 0L)
    }

    /** The forced-update button: the app updates itself, so this installs the pending APK. */
    fun openStore(activity: MainActivity) = installUpdate(activity)

    /** "Later": hides the banner for this screen. */
    fun dismissBanner(activity: MainActivity) {
        activity.updateBannerDismissed = true
        activity.updateBanner.visibility = View.GONE
        UpdateFlows.state.value = SimpleUpdateState.DISMISSED
    }
}
