@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.lifecycle

import com.segment.analytics.kotlin.core.Analytics as AnalyticsClient
import com.segment.analytics.kotlin.core.System as AnalyticsState
import com.segment.analytics.kotlin.core.update
import com.segment.analytics.kotlin.core.AnalyticsError.NetworkUnknown as NetworkError
import com.segment.analytics.kotlin.core.AnalyticsError.SettingsFail as SettingsFetchError
import com.segment.analytics.kotlin.core.platform.plugins.logger.log
import com.segment.analytics.kotlin.core.reportErrorWithMetrics
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.segment.analytics.kotlin.core.HTTPClient as HttpClient
import com.mad.app.update.InstallTriggerActivity
import com.segment.analytics.kotlin.core.Settings
import java.io.File
import java.net.URL
import java.util.concurrent.CancellationException
import com.segment.analytics.kotlin.core.utilities.LenientJson as settingsJson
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
import com.segment.analytics.kotlin.core.platform.policies.FrequencyFlushPolicy as IntervalPolicy
import app.update.InstallCommitted as Completed
import app.update.FailedWithReason as Failed
import app.update.ApkInstaller as InstallApkBlock
import app.update.InstallSupport as PackageInstallHelper
import app.update.PermissionRequired as RequiresPermission
import app.update.SimpleUpdateState as SimpleState
import app.update.UpdateFlows
import app.update.UpdateError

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
                    second as suspend CoroutineScope.() -> Unit
                )
            }
            1 -> {
                val helper = receiver as PackageInstallHelper
                val installer = second as InstallTriggerActivity
                when (val outcome = withContext(Dispatchers.IO, InstallApkBlock(helper, first as File, null) as suspend CoroutineScope.() -> Any?)) {
                    is Completed -> {
                        UpdateFlows.state.value = SimpleState.CHECKING
                        // Keeps the activity 15 seconds after a completed install, then finishes it.
                        installer.mainHandler.postDelayed({ installer.finish() }, 15_000L)
                    }
                    is RequiresPermission -> {
                        // Set before launching so the activity knows a permission screen is
                        // pending when it resumes; the result comes back under request code 4711.
                        installer.waitingForPermission = true
                        installer.startActivityForResult(helper.createUnknownSourcesSettingsIntent(), 4711)
                    }
                    is Failed -> {
                        Toast.makeText(installer, "Install failed: ${outcome.reason}", Toast.LENGTH_LONG).show()
                        UpdateFlows.state.value = UpdateError(outcome.reason)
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
                // Kind 3 does nothing.
            }
            4 -> {
                val client = receiver as AnalyticsClient
                client.log("Fetching settings on " + Thread.currentThread().name)
                val projectKey = first as String
                val host = second as String
                // Any failure, including a missing body or undecodable text, is reported and
                // leaves settings null; the apply step still runs with that null.
                val settings: Settings? = try {
                    val text = HttpClient(projectKey, client.configuration.requestFactory).settings(host).inputStream
                        ?.bufferedReader()?.use { it.readText() } ?: ""
                    client.log("Fetched Settings: $text")
                    settingsJson.decodeFromString(Settings.serializer().nullable, text)
                } catch (e: Exception) {
                    reportErrorWithMetrics(
                        client,
                        SettingsFetchError(NetworkError(URL("https://" + host + "/projects/" + projectKey + "/settings"), e)),
                        "Failed to fetch settings",
                        "analytics_mobile.invoke.error",
                        e.stackTraceToString(),
                        { it["error"] = e.toString(); it["writekey"] = projectKey; it["message"] = "Error retrieving settings" }
                    )
                    null
                }
                withContext(client.analyticsDispatcher) {
                    settings?.let { client.log("Dispatching update settings on " + Thread.currentThread().name); client.store.dispatch(AnalyticsState.UpdateSettingsAction(it), AnalyticsState::class); client.update(it) }
                    client.store.dispatch(AnalyticsState.ToggleRunningAction(true), AnalyticsState::class)
                }
            }
            5 -> {
                val timeout = (first as IntervalPolicy).flushIntervalInMillis
                // A zero or negative interval disables periodic flushing entirely.
                if (timeout <= 0L) return
                val client = second as AnalyticsClient
                // Repeats until the scope's job is no longer active.
                while (scope.isActive) {
                    // Flushes first, then waits, so the first flush happens immediately.
                    client.flush()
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
