package com.mad.app

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Push URLs for an open main screen: MainActivity collects them while it exists; with no screen
 * open nothing collects and a URL reaches the app only through the notification tap.
 */
object PushNotificationGate {
    val pendingUrls = MutableSharedFlow<String>(extraBufferCapacity = 1)
}
