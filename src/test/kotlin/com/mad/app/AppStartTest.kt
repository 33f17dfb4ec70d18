/*
 * Checks a cold start under Robolectric in two stages. First, the application alone must have
 * created at least one notification channel and enqueued exactly one unique periodic update-check
 * request. Then MainActivity must show its loading overlay and start the system VPN consent
 * activity. Once that consent returns OK, the app's own dialog must appear with "Подключиться" as
 * its positive button and "Пропустить" as its negative one.
 */
package com.mad.app

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndMainScreenAsksTheVpnQuestion() {
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(nm.notificationChannels.isNotEmpty())
        // No activity has been built yet, so this request can only come from the application's own
        // start.
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("app_update_check_periodic").get()
        assertEquals(1, periodic.size)
        // Either state is accepted, so the test passes whether or not WorkManager has already
        // begun running the work.
        assertTrue(periodic[0].state == WorkInfo.State.ENQUEUED || periodic[0].state == WorkInfo.State.RUNNING)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.loadingOverlay.visibility)
        // First the system's VPN consent, then the app's own question.
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(consent)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // Idling runs what the consent result posted to the main thread; the dialog is looked up
        // only after that.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Подключиться", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("Пропустить", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
    }
}
