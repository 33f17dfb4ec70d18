/*
 * Runs one background update pass: it fetches a JSON manifest through Retrofit and OkHttp,
 * compares this build's version code against it to choose no, optional or forced update, then
 * reuses or downloads the APK, checks its SHA-256 and signature, saves the pending install in
 * preferences and posts an install notification. Progress and outcome go out through
 * UpdateFlows.state, which moves from IDLE through UpdateAvailable and Downloading to
 * ReadyToInstall, DISMISSED or UpdateError. A later run that finds no update clears the same
 * preference keys that the end of this pass writes. The steps must run in order, because the
 * integrity checks decide whether the path is saved and the notification posted.
 */
package com.mad.app.update

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import app.update.*
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.mad.app.R
import com.squareup.moshi.Moshi
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import app.moshi.MoshiConverterFactory
import app.update.InstallSupport
import app.update.ManifestApi
import app.update.ReadyToInstall
import app.update.SimpleUpdateState
import app.update.UpdateAvailable
import app.update.UpdateError
import app.update.UpdateFlows
import app.update.UpdatePrefs
import app.update.UpdateUtils

/**
 * Background worker that checks the remote manifest, downloads and verifies
 * the update APK, and posts a notification that lets the user install it.
 */
class UpdateWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    /**
     * Returns success when there is no update or the APK is ready. It returns retry, so
     * WorkManager reschedules the work, when the manifest fetch or the download fails, and failure
     * when the hash or signature check rejects the file.
     */
    override suspend fun doWork(): Result {
        val appContext = applicationContext
        // runAttemptCount grows with each retry returned below, so the log shows how many times
        // this work has been re-run.
        Log.i("AppUpdate", "doWork: starting (runAttempt=${runAttemptCount})")
        // Version code of this build.
        val currentVersionCode = UpdateUtils.versionCodeOf(appContext.packageManager.getPackageInfo(appContext.packageName, 0)).toLong()

        // Both helpers wrap the application context; UpdatePrefs exposes the SharedPreferences
        // that hold the pending-install keys.
        val updatePrefs = UpdatePrefs(appContext)
        val installSupport = InstallSupport(appContext)

        // Ensure notification channels exist before any posting.
        installSupport.createNotificationChannels()

        // Reset the published state before checking.
        UpdateFlows.state.value = SimpleUpdateState.IDLE

        // -----------------------------------------------------------------------
        // 1. CHECK the remote manifest
        // -----------------------------------------------------------------------
        val httpCacheDir = File(appContext.cacheDir, "update-http")
        // The directory must exist before OkHttp's Cache uses it; mkdirs returns false without
        // error if it already exists.
        httpCacheDir.mkdirs()
        // Short timeouts suit the small manifest request. The 1 MiB disk cache only serves this
        // client; the download client below turns caching off.
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .cache(Cache(httpCacheDir, 1L * 1024 * 1024))
            .build()
        val moshi = Moshi.Builder().build()
        val retrofit = Retrofit.Builder()
            .baseUrl("https://updates.invalid/")
            .client(httpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
        // ManifestApi is given the full URL per call, so the Retrofit base URL is not used to
        // locate the manifest.
        val manifestApi = retrofit.create(ManifestApi::class.java)

        // The "manifest_url" key of app_update_prefs overrides the built-in URL (e.g. a local test server).
        val manifest = try {
            // Any exception, including a parse failure in the Moshi converter, leads to the catch
            // below and not to a crash.
            manifestApi.fetchManifest(updatePrefs.prefs.getString("manifest_url", null) ?: "https://updates.example/manifest.json")
        } catch (e: Throwable) {
            // Throwable is caught broadly so that network, HTTP and JSON errors all become a
            // published UpdateError plus a retry.
            Log.w("AppUpdate", "Manifest fetch failed", e)
            UpdateFlows.state.value = UpdateError("Manifest fetch: ${e.message}")
            return Result.retry()
        }

        // -----------------------------------------------------------------------
        // 2. DECIDE: No / Optional / Forced
        // -----------------------------------------------------------------------
        val decision = when {
            // Order matters. Below the supported minimum is always forced, even when forceUpdate
            // is false. forceUpdate is reached only when current < latest. With current=latest
            // and forceUpdate=true, the result is NoUpdate.
            currentVersionCode < manifest.minSupportedVersionCode -> ForcedUpdate(manifest)
            // Example: with min=42 and latest=45, current=40 gives Forced, current=45 gives
            // NoUpdate, and current=44 gives Optional unless forceUpdate is set.
            currentVersionCode >= manifest.latestVersionCode -> NoUpdate.INSTANCE
            manifest.forceUpdate -> ForcedUpdate(manifest)
            else -> OptionalUpdate(manifest)
        }

        Log.i("AppUpdate", "Update decision: $decision " +
                "(current=$currentVersionCode latest=${manifest.latestVersionCode})")

        // The NoUpdate branch returns early, so everything after this point has an OptionalUpdate
        // or ForcedUpdate decision.
        if (decision is NoUpdate) {
            UpdateFlows.state.value = SimpleUpdateState.DISMISSED
            // If there is no update, make sure no stale pending flags survive.
            val prefs = updatePrefs.prefs
            // The cleanup runs only when a previous run left a forced flag or an APK path behind.
            if (prefs.getBoolean("forced_pending", false) || prefs.getString("pending_apk_path", null) != null) {
                prefs.edit {
                    remove("forced_pending")
                    remove("forced_version_name")
                    remove("pending_apk_path")
                }
                // 1001 and 1002 are the IDs this worker uses below for the optional and forced
                // notifications. The forced one is ongoing and cannot be swiped away, so it has to
                // be cancelled here.
                NotificationManagerCompat.from(installSupport.context).cancel(1001)
                NotificationManagerCompat.from(installSupport.context).cancel(1002)
                NotificationManagerCompat.from(installSupport.context).cancel(1003)
            }
            return Result.success()
        }

        // We have an update – publish it.
        when (decision) {
            is OptionalUpdate -> {
                UpdateFlows.state.value =
                    UpdateAvailable(
                        versionCode = manifest.latestVersionCode,
                        versionName = manifest.latestVersionName,
                        forced = false,
                    )
            }
            is ForcedUpdate -> {
                UpdateFlows.state.value =
                    UpdateAvailable(
                        versionCode = manifest.latestVersionCode,
                        versionName = manifest.latestVersionName,
                        forced = true,
                    )
            }
            // Already handled above.
            is NoUpdate -> Unit
        }

        // -----------------------------------------------------------------------
        // 3. Check if we already have a verified APK downloaded.
        // -----------------------------------------------------------------------
        val updatesDir = File(appContext.getExternalFilesDir(null), "updates")
        // The file name carries the version code, for example latestVersionCode 57 gives
        // app-57.apk, so an APK for an older version is never matched.
        val targetName = "app-" + manifest.latestVersionCode + ".apk"
        val existing = File(updatesDir, targetName)
        var pathOnDisk: File? = null

        // A cached file is reused only when its length equals apkSizeBytes and its SHA-256
        // matches. A file whose size matches but whose hash does not is deleted.
        if (existing.exists() && existing.length() == manifest.apkSizeBytes) {
            if (UpdateUtils.verifySha256(existing, manifest.apkSha256)) {
                pathOnDisk = existing
                Log.i("AppUpdate", "Reusing previously-downloaded APK at ${existing.absolutePath}")
            } else {
                // Integrity check failed on the cached file — remove and re-download.
                existing.delete()
            }
        }

        // -----------------------------------------------------------------------
        // 4. DOWNLOAD
        // -----------------------------------------------------------------------
        if (pathOnDisk == null) {
            // newBuilder keeps the base client's settings but overrides them. A call timeout of 0
            // means no overall limit, which allows long downloads, and cache(null) keeps the APK
            // out of the 1 MiB HTTP cache.
            val downloadClient = httpClient
                .newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .callTimeout(0, TimeUnit.MILLISECONDS)
                .cache(null)
                .build()

            // The downloader writes into updatesDir and uses the manifest for the version, size
            // and source of the file.
            val downloader = ApkDownloader(updatesDir, downloadClient, manifest)
            var downloadedFile: File? = null
            var downloadError: Throwable? = null

            // download() is called inside the flow builder with the downloader as receiver; flowOn
            // moves that work to the IO dispatcher while collect stays in the worker's context.
            flow<DownloadState> { with(downloader) { download() } }
                .flowOn(Dispatchers.IO)
                .collect { event ->
                    when (event) {
                        is InProgress -> UpdateFlows.state.value = Downloading(event.bytesDownloaded, event.totalBytes)
                        is Completed -> {
                            // Only a Completed event sets the result file; any download outcome
                            // without it ends in the retry below.
                            downloadedFile = event.file
                        }
                        is FailedWithError -> {
                            downloadError = event.error
                        }
                    }
                }

            // A local val is needed because the var is captured by the collect lambda, so
            // smart-casting it to non-null is not possible.
            val finalized = downloadedFile
            if (finalized == null) {
                Log.w("AppUpdate", "Download did not complete", downloadError)
                // downloadError may still be null if the flow ended without a Completed or
                // FailedWithError event; the message then reads "null".
                UpdateFlows.state.value = UpdateError("Download failed: ${downloadError?.message}")
                return Result.retry()
            }
            pathOnDisk = finalized
        }

        // -----------------------------------------------------------------------
        // 5. VERIFY integrity (MUST gate install)
        // -----------------------------------------------------------------------
        if (!UpdateUtils.verifySha256(pathOnDisk, manifest.apkSha256)) {
            // The rejected file is deleted so that the reuse check in step 3 cannot pick it up on
            // a later run. Returning failure stops WorkManager from retrying this work.
            pathOnDisk.delete()
            UpdateFlows.state.value = UpdateError("APK SHA-256 mismatch")
            return Result.failure()
        }

        // The signature check also runs on a reused file; when it returns false, the file is
        // deleted and the work fails the same way.
        if (!UpdateUtils.verifyApkSignature(appContext, pathOnDisk)) {
            pathOnDisk.delete()
            UpdateFlows.state.value = UpdateError("APK signing cert mismatch")
            return Result.failure()
        }

        // -----------------------------------------------------------------------
        // 6. PERSIST download state
        // -----------------------------------------------------------------------
        val forced = decision is ForcedUpdate
        // Each edit block applies separately. When the update is not forced, putString with null
        // removes forced_version_name.
        updatePrefs.prefs.apply {
            edit { putString("pending_apk_path", pathOnDisk.absolutePath) }
            edit { putBoolean("forced_pending", forced) }
            edit {
                putString("forced_version_name", if (forced) {
                    manifest.latestVersionName
                } else null)
            }
        }

        // -----------------------------------------------------------------------
        // 7. NOTIFY
        // -----------------------------------------------------------------------
        val versionName = manifest.latestVersionName
        // The pending intent points at the verified file on disk; the same path was just saved as
        // pending_apk_path.
        val installIntent = installSupport.createInstallPendingIntent(pathOnDisk)
        val notificationContext = installSupport.context

        // The two channel IDs used here must match those registered by createNotificationChannels
        // at the start of doWork.
        if (forced) {
            val notification = NotificationCompat.Builder(notificationContext, "app_updates_critical")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("Required update")
                .setContentText("Install $versionName to keep using ${notificationContext.getString(R.string.app_name)}")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(installIntent)
                .build()
            NotificationManagerCompat.from(notificationContext).notify(1002, notification)
        } else {
            val notification = NotificationCompat.Builder(notificationContext, "app_updates")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Update ready")
                .setContentText("Tap to install $versionName")
                .setAutoCancel(true)
                .setContentIntent(installIntent)
                .build()
            NotificationManagerCompat.from(notificationContext).notify(1001, notification)
        }

        // ReadyToInstall is published only after the notification is posted, so observers see the
        // final state last.
        UpdateFlows.state.value =
            ReadyToInstall(
                apkFile = pathOnDisk,
                versionName = manifest.latestVersionName,
                forced = forced,
            )

        // Success ends this work; a later run starts again with a fresh manifest check.
        return Result.success()
    }

}
