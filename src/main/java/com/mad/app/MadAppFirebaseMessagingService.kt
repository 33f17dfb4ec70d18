/*
 * Takes each new push token and incoming message and hands both to Customer.io first; when
 * Customer.io does not handle a message, a notification is built from the message's notification
 * and data fields. The same URL that the notification carries as an extra is also offered to
 * PushNotificationGate.pendingUrls, but only when its host matches a host from HostRotator.
 */
package com.mad.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import host.HostRotator
import host.HostUtils
import io.customer.messagingpush.CustomerIOFirebaseMessagingService

import androidx.core.app.NotificationCompat

/**
 * Forwards FCM messages and tokens to Customer.io. Messages that Customer.io
 * does not handle are shown as a local notification that opens [MainActivity].
 */
class MadAppFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        CustomerIOFirebaseMessagingService.onNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A true result means Customer.io took the message, so no local notification is shown.
        if (CustomerIOFirebaseMessagingService.onMessageReceived(
                applicationContext,
                message,
            )
        ) {
            return
        }
        super.onMessageReceived(message)

        // Title and body prefer the notification payload, then the data payload; the title falls
        // back to the app name and the body to an empty string.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: getString(R.string.app_name)
        val body = message.notification?.body
            ?: message.data["body"]
            ?: ""
        val tapUrl = message.data["url"]
            ?: message.data["link"]
            ?: "https://homepage.example"
        // The same messageId always hashes to the same id, so a redelivered message replaces its
        // earlier notification; without an id, the current time truncated to Int is used.
        val notificationId = message.messageId?.hashCode()
            ?: System.currentTimeMillis().toInt()

        // Channels exist only from API 26; creating an existing channel again does not duplicate
        // it, so doing this for every message is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                PUSH_CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = getString(R.string.notification_channel_description)
                enableVibration(true)
            }
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(channel)
        }

        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(KEY_PUSH_URL, tapUrl)
        }
        // The notification id doubles as the request code, so with FLAG_UPDATE_CURRENT each
        // notification keeps its own URL extra instead of sharing one PendingIntent.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pending = PendingIntent.getActivity(this, notificationId, openAppIntent, pendingFlags)

        val builder = NotificationCompat.Builder(this, PUSH_CHANNEL_ID)
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setContentTitle(title)
        builder.setContentText(body)
        val style = NotificationCompat.BigTextStyle()
        style.bigText(body)
        builder.setStyle(style)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setAutoCancel(true)
        builder.setContentIntent(pending)
        val notification: Notification = builder.build()

        getSystemService(NotificationManager::class.java).notify(notificationId, notification)
        // An open screen loads the message's own URL at once, under the known-host rule of the entry URL.
        (message.data["url"] ?: message.data["link"])
            ?.takeIf { url -> HostUtils.extractHost(url)?.let { HostUtils.matchesAllowedHost(it, HostRotator(this).getHosts()) } == true }
            ?.let { PushNotificationGate.pendingUrls.tryEmit(it) }
    }

    companion object {
        private const val PUSH_CHANNEL_ID = "madapp_push"
        const val KEY_PUSH_URL = "com.mad.app.EXTRA_PUSH_URL"
    }
}
