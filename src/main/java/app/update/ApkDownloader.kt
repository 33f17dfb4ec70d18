package app.update

import android.util.Log
import com.mad.app.update.UpdateManifest
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Streams the release APK directly to `downloadDir` with progress reporting.
 *
 * Other APK files left in `downloadDir` are deleted before the download starts.
 *
 * Partial downloads are cleaned up on HTTP failures or IO errors.
 */
class ApkDownloader(
  private val downloadDir: File,
  private val client: OkHttpClient,
  private val manifest: UpdateManifest,
) {

  suspend fun FlowCollector<DownloadState>.download() {
    emit(NotStarted.INSTANCE)

    val fileName = "app-${manifest.latestVersionCode}.apk"

    // Remove APKs of other versions.
    downloadDir.mkdirs()
    val staleApks = (downloadDir.listFiles() ?: emptyArray()).filter {
      it.isFile && it.name.endsWith(".apk") && it.name != fileName
    }
    for (file in staleApks) {
      runCatching { file.delete() }
    }

    downloadDir.mkdirs()
    val targetFile = File(downloadDir, fileName)

    downloadDir.mkdirs()
    val partFile = File(downloadDir, "${targetFile.name}.part")
    partFile.delete()

    try {
      val request = Request.Builder()
        .url(manifest.apkUrl)
        .build()
      client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
          throw IOException("APK download HTTP ${response.code}")
        }
        val body = response.body ?: throw IOException("Empty response body")

        val total = body.contentLength().takeIf { it > 0L } ?: manifest.apkSizeBytes.toLong()
        body.byteStream().use { input ->
          partFile.outputStream().use { output ->
            val buffer = ByteArray(8192)
            var downloaded = 0L
            var lastReportMs = 0L
            while (true) {
              val n = input.read(buffer)
              if (n == -1) break
              output.write(buffer, 0, n)
              downloaded += n
              val now = System.currentTimeMillis()
              // Throttle progress updates to at most ~4 per second.
              if (now - lastReportMs >= 250) {
                emit(InProgress(downloaded, total))
                lastReportMs = now
              }
            }
            output.flush()
            emit(InProgress(downloaded, total))
          }
        }
      }

      if (!partFile.renameTo(targetFile)) {
        throw IOException("Failed to rename partial download to ${targetFile.name}")
      }

      Log.i("AppUpdate", "Downloaded APK to ${targetFile.absolutePath} (${targetFile.length()} bytes)")
      emit(Completed(targetFile))
    } catch (e: Throwable) {
      partFile.delete()
      // A cancelled collector is not a failed download, and nothing more may be emitted to it.
      if (e is CancellationException) throw e
      Log.e("AppUpdate", "Download failed", e)
      emit(FailedWithError(e))
    }
  }
}
