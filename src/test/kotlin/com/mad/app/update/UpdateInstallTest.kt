/*
 * Drives the app-update install path under Robolectric. A trigger activity is given an APK path
 * and sends the user to the unknown-sources settings screen. Once that permission is granted, it
 * commits a PackageInstaller session. InstallResultReceiver then turns status broadcasts into
 * UpdateFlows.state, a confirm-dialog launch or a notification. UpdateFlows.state,
 * StreamUtils.confirmLauncher and the package manager's install-permission flag are process-wide,
 * so setUp resets all three before each test. The first test must follow the real order:
 * permission, then commit, then pending user action, then the timed finish.
 */
package com.mad.app.update

import a.StreamUtils
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.work.WorkManager
import app.update.SimpleUpdateState
import app.update.UpdateError
import app.update.UpdateFlows
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Job 11: InstallTriggerActivity -> ApkInstaller (PackageInstaller session) -> InstallResultReceiver. */
@RunWith(RobolectricTestRunner::class)
class UpdateInstallTest {
    /**
     * A getter rather than a stored value, so each access returns the application Robolectric
     * created for the running test.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Only its action is compared, against what the activity starts or what the notification
     * wraps.
     */
    private val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")

    @Before fun setUp() {
        UpdateFlows.state.value = SimpleUpdateState.INITIAL
        StreamUtils.confirmLauncher = null
        // Starting refused forces every trigger through the settings round trip.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
    }

    // Robolectric keeps this flag across tests.
    @After fun tearDown() = shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)

    /**
     * The bytes are 0 to 255 repeated, because toByte wraps 256 to 0; the file is not a valid
     * package. mkdirs is needed because the updates folder does not exist in a fresh test.
     */
    private fun apk() = File(ctx.getExternalFilesDir(null), "updates/app-16.apk")
        .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096) { it.toByte() }) }

    /**
     * setup() runs create, start and resume, so the activity's startup logic has already run when
     * the test inspects it.
     */
    private fun trigger(path: String) = Robolectric.buildActivity(InstallTriggerActivity::class.java,
        Intent(ctx, InstallTriggerActivity::class.java).putExtra("apk_path", path)).setup()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The status broadcast PackageInstaller sends to the session's receiver. */
    private fun installStatus(status: Int, extras: Intent.() -> Unit = {}) {
        // An explicit component intent reaches the receiver directly. The extras lambda lets a
        // test add EXTRA_INTENT or EXTRA_STATUS_MESSAGE.
        ctx.sendBroadcast(Intent(ctx, InstallResultReceiver::class.java).setAction("com.mad.app.update.INSTALL_STATUS")
            .setPackage(ctx.packageName).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
        // Robolectric delivers the broadcast on the main looper, so it must be drained before
        // asserting.
        idle()
    }

    @Test fun installAsksForThePermissionCommitsASessionAndShowsTheConfirmDialog() {
        val controller = trigger(apk().absolutePath)
        val activity = controller.get()
        val settings = shadowOf(activity).nextStartedActivityForResult
        // The settings screen must be started for a result with request code 4711, which is how
        // the result is routed back.
        assertEquals(4711, settings.requestCode)
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.intent.action)
        assertEquals("package:${ctx.packageName}", settings.intent.dataString)
        assertTrue(activity.waitingForPermission)

        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true) // the user allows it
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        // The session is written on Dispatchers.IO; wait for the commit to be published.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s of real time. It drains the main looper every 10 ms, because the IO
        // work posts its state change back to the main thread.
        while (UpdateFlows.state.value !== SimpleUpdateState.CHECKING && System.currentTimeMillis() < deadline) {
            idle(); Thread.sleep(10)
        }
        assertSame(SimpleUpdateState.CHECKING, UpdateFlows.state.value)
        assertEquals(1, ctx.packageManager.packageInstaller.allSessions.size)

        // With the activity in front, the confirm intent is started directly and notification 1003
        // stays absent.
        installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(1003))

        // Advancing the fake clock 15 s must end with the activity finishing by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertTrue(activity.isFinishing)
        controller.pause().stop()
        // Stopping the activity must clear the launcher that setUp reset.
        assertNull(StreamUtils.confirmLauncher)
    }

    @Test fun triggerRechecksAMissingFileAndClosesWhenThePermissionIsRefused() {
        // single() throws unless exactly one WorkInfo exists for the unique work.
        fun checkNow() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("app_update_check_now").get().single()
        val startupCheck = checkNow().id
        assertTrue(trigger("/gone/app-16.apk").get().isFinishing)
        // A missing file must replace the queued check, giving a new id, with no initial delay.
        assertNotEquals(startupCheck, checkNow().id)
        assertEquals(0L, checkNow().initialDelayMillis)

        val activity = trigger(apk().absolutePath).get()
        val settings = shadowOf(activity).nextStartedActivityForResult
        // A cancelled result with the flag still false must close the activity without opening a
        // session.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
        assertFalse(activity.waitingForPermission)
        assertTrue(ctx.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test fun receiverHandlesSuccessPendingActionWithoutForegroundAndFailure() {
        // The receiver is exercised alone here, with no trigger activity in the foreground.
        installStatus(PackageInstaller.STATUS_SUCCESS)
        assertSame(SimpleUpdateState.READY, UpdateFlows.state.value)

        installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        // With no activity in front, the confirm intent is wrapped in notification 1003's content
        // intent, and the state stays READY.
        val notification = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(1003)
        assertEquals(confirm.action, shadowOf(notification.contentIntent).savedIntent.action)
        assertSame(SimpleUpdateState.READY, UpdateFlows.state.value)

        installStatus(PackageInstaller.STATUS_FAILURE_STORAGE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space") }
        // The error text is "Install failed: " followed by EXTRA_STATUS_MESSAGE.
        assertEquals(UpdateError("Install failed: no space"), UpdateFlows.state.value)
    }
}
