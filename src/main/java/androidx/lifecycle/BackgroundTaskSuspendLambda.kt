package androidx.lifecycle

import analytics.AnalyticsClient
import analytics.AnalyticsState
import analytics.ErrorTags
import analytics.NetworkError
import analytics.SettingsFetchError
import analytics.SettingsUpdateAction
import analytics.TimelineClosures
import analytics.log
import analytics.reportErrorWithMetrics
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.room.HttpClient
import com.mad.app.update.InstallTriggerActivity
import com.segment.analytics.kotlin.core.Settings
import java.io.File
import java.net.URL
import java.util.concurrent.CancellationException
import json.settingsJson
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonObject
import policies.IntervalPolicy
import updater.Completed
import updater.Failed
import updater.InstallApkBlock
import updater.PackageInstallHelper
import updater.RequiresPermission
import updater.SimpleState
import app.update.UpdateFlows
import app.update.UpdateState

/**
 * Several small coroutine blocks sharing one class; [kind] selects the block that runs.
 */
@Suppress("UNCHECKED_CAST")
class BackgroundTaskSuspendLambda : suspend (CoroutineScope) -> Unit {
    val kind: Int
    val receiver: Any?
    val first: Any?
    val second: Any?

    constructor(first: Lifecycle, second: suspend CoroutineScope.() -> Unit) {
        this.kind = 0
        this.receiver = null
        this.first = first
        this.second = second
    }

    constructor(first: Any?, second: Any?, kind: Int) {
        this.kind = kind
        this.receiver = null
        this.first = first
        this.second = second
    }

    constructor(receiver: Any?, first: Any?, second: Any?, kind: Int) {
        this.kind = kind
        this.receiver = receiver
        this.first = first
        this.second = second
    }

    constructor(block: suspend CoroutineScope.() -> Any?, completer: CallbackToFutureAdapter.Completer<Any?>) {
        // Kind 6 keeps the completer in first and the block in second, the reverse of the
        // parameter order.
        this.kind = 6
        this.receiver = null
        this.first = completer
        this.second = block
    }

    @OptIn(InternalCoroutinesApi::class)
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                // Main.immediate skips re-dispatching when already on the main thread, so the
                // block starts without an extra frame of delay.
                withContext(
                    Dispatchers.Main.immediate,
                    RepeatOnLifecycleBlock(first as Lifecycle, scope, second as suspend CoroutineScope.() -> Unit)
                )
            }
            1 -> {
                val helper = receiver as PackageInstallHelper
                val installer = second as InstallTriggerActivity
                when (val outcome = withContext(Dispatchers.IO, InstallApkBlock(helper, first as File))) {
                    is Completed -> {
                        UpdateFlows.state.value = SimpleState.CHECKING
                        // Re-checks install state 15 seconds (15,000 ms) after a completed
                        // install.
                        installer.mainHandler.postDelayed(ActivityRunnable(4, installer), 15_000L)
                    }
                    is RequiresPermission -> {
                        // Set before launching so the activity knows a permission screen is
                        // pending when it resumes; the result comes back under request code 4711.
                        installer.waitingForPermission = true
                        installer.startActivityForResult(helper.permissionIntent(), 4711)
                    }
                    is Failed -> {
                        Toast.makeText(installer, "Install failed: ${outcome.message}", Toast.LENGTH_LONG).show()
                        UpdateFlows.state.value = UpdateState.UpdateError(outcome.message)
                        installer.finish()
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            2 -> {
                val runner = first as Ref.ObjectRef<Any?>
                // await rethrows if the deferred failed, leaving the ref unchanged.
                runner.element = (second as Deferred<Any?>).await()
            }
            3 -> {
                val store = (receiver as AnalyticsClient).coroutineConfig.store
                val action = SettingsUpdateAction()
                action.key = first as String
                action.settings = second as JsonObject
                store.dispatch(action, AnalyticsState::class)
            }
            4 -> {
                val client = receiver as AnalyticsClient
                log(client, "Fetching settings on " + Thread.currentThread().name)
                val projectKey = first as String
                val host = second as String
                // Any failure, including a missing body or undecodable text, is reported and
                // leaves settings null; the apply step still runs with that null.
                val settings: Settings? = try {
                    val text = HttpClient(projectKey, client.configuration.requestFactory).settings(host).inputStream
                        ?.bufferedReader()?.use { it.readText() } ?: ""
                    log(client, "Fetched Settings: $text")
                    settingsJson.decodeFromString(Settings.serializer().nullable, text)
                } catch (e: Exception) {
                    reportErrorWithMetrics(
                        client,
                        SettingsFetchError(NetworkError(URL("https://" + host + "/projects/" + projectKey + "/settings"), e)),
                        "Failed to fetch settings",
                        "analytics_mobile.invoke.error",
                        e.stackTraceToString(),
                        ErrorTags(e, 0, projectKey)
                    )
                    null
                }
                withContext(client.coroutineConfig.dispatcher, SettingsApplyBlock(settings, client))
            }
            5 -> {
                val timeout = (first as IntervalPolicy).intervalMillis
                // A zero or negative interval disables periodic flushing entirely.
                if (timeout <= 0L) return
                val client = second as AnalyticsClient
                // Repeats until the scope's job is no longer active.
                while (scope.isActive) {
                    // Flushes first, then waits, so the first flush happens immediately.
                    client.timeline().applyClosure(TimelineClosures.FLUSH)
                    delay(timeout)
                }
            }
            6 -> {
                val completable = first as CallbackToFutureAdapter.Completer<Any?>
                try {
                    val resultValue = (second as suspend CoroutineScope.() -> Any?).invoke(scope)
                    completable.set(resultValue)
                } catch (e: CancellationException) {
                    completable.setCancelled()
                } catch (e: Throwable) {
                    completable.setException(e)
                }
            }
            else -> {
                // produceImpl starts a producer in this scope; emitAll drains its channel into the
                // collector.
                val flow = (second as ChannelFlow<Any?>).produceImpl(scope)
                (first as FlowCollector<Any?>).emitAll(flow)
            }
        }
    }
}
