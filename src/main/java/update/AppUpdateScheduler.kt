package update

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.mad.app.update.UpdateWorker
import java.util.concurrent.TimeUnit

/** Schedules the one-shot update check and builds the constraints of every update check. */
object AppUpdateScheduler {

    /** Enqueues one [UpdateWorker] run after [delaySeconds]; a newer request replaces a pending one. */
    @JvmStatic
    fun schedule(context: Context, delaySeconds: Long) {
        val request = OneTimeWorkRequest.Builder(UpdateWorker::class.java)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setConstraints(buildConstraints(false))
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork("app_update_check_now", ExistingWorkPolicy.REPLACE, request)
    }

    /** A connected network is required; with [requireUnmetered] it must be unmetered. */
    @JvmStatic
    fun buildConstraints(requireUnmetered: Boolean): Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(if (requireUnmetered) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .build()
}
