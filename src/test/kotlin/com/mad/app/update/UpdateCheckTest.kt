/*
 * Checks the app update flow: WorkManager scheduling at app start, UpdateWorker run directly
 * against a local MockWebServer serving a JSON manifest and an APK body, and the MainActivity
 * banner and forced-update overlay that follow UpdateFlows.state. setUp points the stored
 * manifest_url at the server and resets the state flow before every test, because
 * UpdateFlows.state is one global value that tests both read and write. Tests assign manifest,
 * manifestCode and apkSocket before running the worker; the dispatcher reads them on each request
 * and counts APK fetches in apkRequests. signers gives the installed app and the downloaded
 * archive path their signing info, so the worker's signer check can be made to match or differ.
 */
package com.mad.app.update

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.work.BackoffPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder
import app.update.ApkDownloader
import app.update.DownloadState
import app.update.Downloading
import app.update.InProgress
import app.update.ReadyToInstall
import app.update.SimpleUpdateState
import app.update.UpdateAvailable
import app.update.UpdateError
import app.update.UpdateFlows
import app.update.UpdateState
import com.mad.app.MainActivity
import com.mad.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/** Jobs 1 (update part), 9 and 10: scheduling, UpdateWorker against a local server, banner and forced overlay. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = ctx.getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE)
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    /**
     * A fixed 50,000-byte body served as the APK; its size and SHA-256 go into every manifest
     * built here.
     */
    private val apk = ByteArray(50_000) { (it % 251).toByte() }
    private val server = MockWebServer()
    /**
     * Read by the dispatcher on each request, so a test changes the server's answers by assigning
     * these between worker runs.
     */
    private var manifest = ""
    private var manifestCode = 200
    /**
     * KEEP_OPEN serves the body in full; one test swaps in a disconnect during the body.
     */
    private var apkSocket = SocketPolicy.KEEP_OPEN
    private var apkRequests = 0

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // apkRequests counts every APK fetch, which shows whether a file on disk was reused.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/manifest.json" -> MockResponse().setResponseCode(manifestCode).setBody(manifest)
                "/app.apk" -> { apkRequests++; MockResponse().setBody(Buffer().write(apk)).setSocketPolicy(apkSocket) }
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Clearing the prefs also drops pending and forced state left by an earlier test.
        prefs.edit().clear().putString("manifest_url", server.url("/manifest.json").toString()).commit()
        UpdateFlows.state.value = SimpleUpdateState.INITIAL
    }

    @After fun tearDown() = server.shutdown()

    /**
     * A lowercase hex digest, the form the manifest carries unless a test passes another.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * min and force drive the forced case; the unknown extra key checks that the parser ignores
     * fields it does not know.
     */
    private fun manifest(latest: Int, min: Int = 10, force: Boolean = false, sha: String = sha256(apk)) =
        """{"latestVersionCode":$latest,"latestVersionName":"1.$latest","apkUrl":"${server.url("/app.apk")}",
           "apkSizeBytes":${apk.size},"apkSha256":"$sha","minSupportedVersionCode":$min,"forceUpdate":$force,
           "releaseNotes":"notes","releaseDate":"2025-01-01","extra":{"ignored":[1]}}"""

    /**
     * The path the worker downloads version N to: updates/app-N.apk under the external files dir.
     */
    private fun apkFile(version: Int) = File(File(ctx.getExternalFilesDir(null), "updates"), "app-$version.apk")

    /** The installed app is signed with cert 0102; the downloaded APK of [version] with [apkCert]. */
    private fun signers(version: Int, apkCert: String = "0102") {
        // Sets both the current signatures and the signing history to the one given cert.
        fun info(cert: String) = SigningInfo().also {
            shadowOf(it).setSignatures(arrayOf(Signature(cert)))
            shadowOf(it).setPastSigningCertificates(arrayOf(Signature(cert)))
        }
        val pm = shadowOf(ctx.packageManager)
        // The app's own package is registered again with cert 0102, and the archive info is keyed
        // by the path the APK will have.
        pm.installPackage(ctx.packageManager.getPackageInfo(ctx.packageName, 0).apply { signingInfo = info("0102") })
        pm.setPackageArchiveInfo(apkFile(version).absolutePath,
            PackageInfo().apply { packageName = ctx.packageName; signingInfo = info(apkCert) })
    }

    /**
     * Calls doWork directly, with no WorkManager scheduling or constraints involved.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<UpdateWorker>(ctx).build().doWork() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * single() requires exactly one work entry under the startup check's unique name.
     */
    private fun checkNow() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("app_update_check_now").get().single()

    @Test fun appStartSchedulesThePeriodicAndTheStartupCheck() {
        // No activity is built here, so starting the application is enough to enqueue both checks.
        val periodic = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("app_update_check_periodic").get().single()
        assertEquals(TimeUnit.HOURS.toMillis(6), periodic.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, periodic.constraints.requiredNetworkType)
        val spec = WorkManagerImpl.getInstance(ctx).workDatabase.workSpecDao().getWorkSpec(periodic.id.toString())!!
        assertEquals(UpdateWorker::class.java.name, spec.workerClassName)
        assertEquals(BackoffPolicy.EXPONENTIAL, spec.backoffPolicy)
        assertEquals(TimeUnit.MINUTES.toMillis(15), spec.backoffDelayDuration)
        // The startup check waits 30 s before it runs.
        assertEquals(30_000L, checkNow().initialDelayMillis)
    }

    @Test fun optionalUpdateIsDownloadedVerifiedAndOfferedOnTheBanner() {
        // The activity starts first so its banner observes the states the worker produces.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        manifest = manifest(16)
        signers(16)
        val seen = mutableListOf<UpdateState>()
        // An unconfined collector records every state the worker emits, in order.
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch { UpdateFlows.state.collect { seen += it } }
        assertEquals(Result.success(), runWorker())
        watcher.cancel()

        val ready = UpdateFlows.state.value as ReadyToInstall
        assertEquals(ReadyToInstall(apkFile(16), "1.16", false), ready)
        assertArrayEquals(apk, ready.apkFile.readBytes())
        // UpdateAvailable must appear before the first Downloading state, and the last progress
        // event reports every byte of the body.
        assertTrue(seen.indexOf(UpdateAvailable("1.16", 16, false)) in 0 until seen.indexOfFirst { it is Downloading })
        assertEquals(Downloading(apk.size.toLong(), apk.size.toLong()), seen.last { it is Downloading })
        assertEquals(ready.apkFile.absolutePath, prefs.getString("pending_apk_path", null))
        assertFalse(prefs.getBoolean("forced_pending", true))
        // Notification 1001 opens InstallTriggerActivity with the APK path.
        val tap = shadowOf(notifications.getNotification(1001).contentIntent).savedIntent
        assertEquals(InstallTriggerActivity::class.java.name, tap.component?.className)
        assertEquals(ready.apkFile.absolutePath, tap.getStringExtra("apk_path"))

        // Idling delivers the ready state to the activity, which shows the banner with the install
        // action; tapping it starts the same install activity.
        idle()
        assertEquals(View.VISIBLE, activity.updateBanner.visibility)
        assertEquals(ctx.getString(R.string.update_install), activity.updateBannerActionButton.text.toString())
        shadowOf(activity).clearNextStartedActivities()
        activity.updateBannerActionButton.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(InstallTriggerActivity::class.java.name, started.component?.className)
        assertEquals(ready.apkFile.absolutePath, started.getStringExtra("apk_path"))
    }

    @Test fun forcedUpdateIsPersistedAndShowsTheOverlayOnTheNextStart() {
        manifest = manifest(16, min = 16) // below the supported minimum, though forceUpdate is false
        signers(16)
        assertEquals(Result.success(), runWorker())
        // A forced update is kept in prefs with its version name and posts ongoing notification
        // 1002, so it lasts until a new activity reads it.
        assertTrue(prefs.getBoolean("forced_pending", false))
        assertEquals("1.16", prefs.getString("forced_version_name", null))
        assertTrue(notifications.getNotification(1002).flags and Notification.FLAG_ONGOING_EVENT != 0)

        // A fresh activity reads the persisted flag and shows the overlay instead of the banner;
        // its button starts the install with the stored APK path.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals(View.VISIBLE, activity.forcedUpdateOverlay.visibility)
        assertEquals(ctx.getString(R.string.forced_update_message, "1.16"), activity.forcedUpdateMessage.text.toString())
        assertEquals(View.GONE, activity.updateBanner.visibility)
        shadowOf(activity).clearNextStartedActivities()
        activity.findViewById<Button>(R.id.forcedUpdateButton).performClick()
        assertEquals(apkFile(16).absolutePath, shadowOf(activity).nextStartedActivity.getStringExtra("apk_path"))
    }

    @Test fun noUpdateClearsStalePendingState() {
        // Stale pending and forced entries and notification 1002 are seeded so the run can be seen
        // clearing them.
        prefs.edit().putString("pending_apk_path", "/gone/app-14.apk").putBoolean("forced_pending", true)
            .putString("forced_version_name", "1.14").commit()
        ctx.getSystemService(NotificationManager::class.java).notify(1002,
            Notification.Builder(ctx, "app_updates_critical").setSmallIcon(android.R.drawable.stat_sys_warning).build())
        manifest = manifest(15, force = true) // current 15 >= latest 15 wins over forceUpdate
        assertEquals(Result.success(), runWorker())
        // A no-update answer removes all three keys, cancels 1002, sets DISMISSED and downloads
        // nothing.
        assertFalse(prefs.contains("pending_apk_path") || prefs.contains("forced_pending") || prefs.contains("forced_version_name"))
        assertNull(notifications.getNotification(1002))
        assertSame(SimpleUpdateState.DISMISSED, UpdateFlows.state.value)
        assertEquals(0, apkRequests)

        // Once 16 is installed, its own manifest offers nothing more.
        shadowOf(ctx.packageManager).installPackage(ctx.packageManager.getPackageInfo(ctx.packageName, 0).apply { longVersionCode = 16 })
        // With the installed version code now 16, a manifest whose latest is 16 offers nothing.
        manifest = manifest(16)
        assertEquals(Result.success(), runWorker())
        assertSame(SimpleUpdateState.DISMISSED, UpdateFlows.state.value)
        assertEquals(0, apkRequests)
    }

    @Test fun apkFailingTheSha256OrSignerCheckIsDeletedAndTheRunFails() {
        // A hash that differs from the body's makes the run fail, report the SHA-256 mismatch and
        // delete the file.
        manifest = manifest(16, sha = "00".repeat(32))
        signers(16)
        assertEquals(Result.failure(), runWorker())
        assertEquals(UpdateError("APK SHA-256 mismatch"), UpdateFlows.state.value)
        assertFalse(apkFile(16).exists())

        manifest = manifest(16, sha = sha256(apk).uppercase()) // hash case is ignored
        // The hash now matches in upper case, so only the archive signer differing fails the run,
        // which deletes the file, keeps no pending path and posts no notification 1001.
        signers(16, apkCert = "0a0b")
        assertEquals(Result.failure(), runWorker())
        assertEquals(UpdateError("APK signing cert mismatch"), UpdateFlows.state.value)
        assertFalse(apkFile(16).exists())
        assertNull(prefs.getString("pending_apk_path", null))
        assertNull(notifications.getNotification(1001))
    }

    @Test fun cachedApkIsReusedOnlyWhenItVerifies() {
        manifest = manifest(16)
        signers(16)
        // A file that verifies already sits at the target path, so no request is made.
        apkFile(16).apply { parentFile!!.mkdirs() }.writeBytes(apk)
        assertEquals(Result.success(), runWorker())
        assertEquals(0, apkRequests)

        apkFile(16).writeBytes(apk.copyOf().also { it[0] = 9 }) // same size, other content
        // Same size but a different hash makes the worker download again and overwrite the file.
        assertEquals(Result.success(), runWorker())
        assertEquals(1, apkRequests)
        assertArrayEquals(apk, apkFile(16).readBytes())
    }

    @Test fun fetchManifestAndDownloadErrorsRetry() {
        fun retries(message: String) {
            // Each of these failures returns retry, not failure; the state's text is the assertion
            // message.
            assertEquals(Result.retry(), runWorker())
            assertTrue(UpdateFlows.state.value.toString(), (UpdateFlows.state.value as UpdateError).message.startsWith(message))
        }
        manifestCode = 500
        retries("Manifest fetch: HTTP 500 Server Error")
        manifestCode = 200
        // Removing apkUrl, or setting it to null, fails parsing, reported under the Manifest fetch
        // prefix with the parser's path.
        manifest = manifest(16).replace(Regex("\"apkUrl\":\"[^\"]*\","), "")
        retries("Manifest fetch: Required value 'apkUrl' missing at \$")
        manifest = manifest(16).replace(Regex("\"apkUrl\":\"[^\"]*\""), "\"apkUrl\":null")
        retries("Manifest fetch: Non-null value 'apkUrl' was null at \$.apkUrl")
        manifest = manifest(16)
        // A disconnect mid-body fails the download and leaves neither the .part file nor the final
        // file.
        apkSocket = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY
        retries("Download failed: ")
        assertFalse(File(apkFile(16).path + ".part").exists())
        assertFalse(apkFile(16).exists())

        // A collector that stops mid-download is not answered with a failure.
        apkSocket = SocketPolicy.KEEP_OPEN
        // The downloader is built directly; take(2) cancels the flow after the second event, which
        // must be progress, and that cancellation removes the partial file.
        val update = UpdateManifest(16, "1.16", server.url("/app.apk").toString(), apk.size.toLong(), sha256(apk), 10, false, "", "")
        val downloader = ApkDownloader(apkFile(16).parentFile!!, OkHttpClient(), update)
        val events = runBlocking { flow<DownloadState> { with(downloader) { download() } }.take(2).toList() }
        assertTrue(events.last() is InProgress)
        assertFalse(File(apkFile(16).path + ".part").exists())
    }

    @Test fun bannerShowsProgressOffersRetryAndStaysHiddenAfterLater() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 5,242,880 of 10,485,760 bytes is half, so the status shows 50 and the bar stands at 50.
        UpdateFlows.state.value = Downloading(5_242_880, 10_485_760)
        idle()
        assertEquals(View.VISIBLE, activity.updateBanner.visibility)
        assertEquals(ctx.getString(R.string.update_downloading, 50), activity.updateBannerStatus.text.toString())
        assertEquals(50, activity.updateBannerProgress.progress)

        UpdateFlows.state.value = UpdateError("Download failed: timeout")
        idle()
        assertEquals(ctx.getString(R.string.error_retry), activity.updateBannerActionButton.text.toString())
        // Retry replaces the startup check with new unique work under a new id that runs with no
        // delay.
        val startupCheck = checkNow().id
        activity.updateBannerActionButton.performClick()
        assertNotEquals(startupCheck, checkNow().id)
        assertEquals(0L, checkNow().initialDelayMillis)

        // After Later, a new UpdateAvailable leaves the banner hidden.
        activity.updateBannerLaterButton.performClick()
        UpdateFlows.state.value = UpdateAvailable("1.16", 16, false)
        idle()
        assertEquals(View.GONE, activity.updateBanner.visibility)
    }
}
