/*
 * Reads the status, message and session id from a PackageInstaller broadcast and turns them into
 * the shared update state or a user confirmation step. Confirmation goes to
 * StreamUtils.confirmLauncher when it is set and otherwise to a tappable notification; any other
 * status becomes an UpdateError.
 */
package com.mad.app.update

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

import app.update.InstallSupport
import app.update.SimpleUpdateState
import app.update.UpdateError
import app.update.UpdateFlows

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import a.StreamUtils

/**
 * Receives the status broadcasts of a PackageInstaller session.
 *
 * Outcomes:
 *  1. STATUS_SUCCESS — the update state is set to ready.
 *  2. STATUS_PENDING_USER_ACTION — Android needs the user to confirm the install.
 *     If a foreground handler is registered, hand it the confirm intent; otherwise
 *     post a notification so the user can finish the install.
 *  3. Any other status — the install failed; the cause is published to
 *     UpdateFlows._state.
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Other broadcasts that reach this receiver are ignored; only the install-status action is
        // handled.
        if (intent.action != "com.mad.app.update.INSTALL_STATUS") return

        // A missing status reads as -1, which is STATUS_PENDING_USER_ACTION.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        val statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        // The session id is used only in log lines; -1 marks a broadcast that carried none.
        val sessionId = intent.getIntExtra(
            "session_id",
            /* notFound = */ -1,
        )

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i("AppUpdate", "Install success (session=$sessionId)")
                // tryEmit does not suspend, which suits onReceive because it cannot wait on a
                // coroutine.
                UpdateFlows._state.tryEmit(SimpleUpdateState.READY)
            }

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // Without the system confirm intent there is nothing to launch, so the state is
                // left unchanged and only an error is logged.
                if (confirm == null) {
                    Log.e("AppUpdate", "PENDING_USER_ACTION but no EXTRA_INTENT (session=$sessionId)")
                    return
                }
                // Reading the launcher into a local once keeps the null check and the call on the
                // same value.
                val confirmLauncher = StreamUtils.confirmLauncher
                if (confirmLauncher != null) {
                    confirmLauncher.invoke(confirm)
                } else {
                    Log.i("AppUpdate", "No foreground activity for confirm dialog — posting notification (session=$sessionId)")
                    InstallSupport(context).createNotificationChannels()
                    // The new-task flag lets the confirm screen start outside any existing
                    // activity task.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // The request code and the notification id are both 1003, so a later pending
                    // confirmation replaces the earlier notification and, through
                    // FLAG_UPDATE_CURRENT, its intent.
                    val contentIntent = android.app.PendingIntent.getActivity(
                        context,
                        1003,
                        confirm,
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                            android.app.PendingIntent.FLAG_IMMUTABLE,
                    )
                    val builder = NotificationCompat.Builder(context, "app_updates_critical")
                    builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    builder.setContentTitle("One more step")
                    builder.setContentText("Tap to confirm installing the update")
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    builder.setAutoCancel(true)
                    builder.setContentIntent(contentIntent)
                    val notification = builder.build()
                    NotificationManagerCompat.from(context).notify(1003, notification)
                }
            }

            else -> {
                Log.w("AppUpdate", "Install failed status=$status message=$statusMessage session=$sessionId")
                // With no installer message, status 1 gives the text Install failed: status=1.
                val reason = statusMessage ?: "status=$status"
                UpdateFlows._state.tryEmit(
                    UpdateError(
                        "Install failed: $reason",
                    ),
                )
            }
        }
    }
}
