package com.mad.app

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp

/**
 * The Application Robolectric creates (robolectric.properties). Robolectric runs no content
 * providers before Application.onCreate, so this does what the manifest's WorkManager and Firebase
 * init providers do on a device, then runs the app's own onCreate.
 */
class TestApp : App() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
