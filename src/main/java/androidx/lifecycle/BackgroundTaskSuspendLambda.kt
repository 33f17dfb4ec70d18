/*
 * Runs one of several unrelated suspend blocks through a single invoke, chosen by the integer kind
 * fixed at construction. The blocks run a block on the main thread, install a file and act on the
 * outcome, await a Deferred into a shared reference, fetch and apply analytics settings, flush
 * analytics on an interval, complete a future from a block, or emit a channel flow into a
 * collector. Each constructor fills kind and three untyped slots. invoke casts those slots back to
 * the types its branch expects, so a slot of the wrong type for its kind fails with a
 * ClassCastException only when it runs.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.lifecycle

import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.System
import com.segment.analytics.kotlin.core.update
import com.segment.analytics.kotlin.core.AnalyticsError.NetworkUnknown
import com.segment.analytics.kotlin.core.AnalyticsError.SettingsFail
import com.segment.analytics.kotlin.core.platform.plugins.logger.log
import com.segment.analytics.kotlin.core.reportErrorWithMetrics
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.segment.analytics.kotlin.core.HTTPClient
import com.mad.app.update.InstallTriggerActivity
import com.segment.analytics.kotlin.core.Settings
import java.io.File
import java.net.URL
import java.util.concurrent.CancellationException
import com.segment.analytics.kotlin.core.utilities.LenientJson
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
import com.segment.analytics.kotlin.core.platform.policies.FrequencyFlushPolicy
import app.update.InstallCommitted
import app.update.FailedWithReason
import app.update.ApkInstaller
import app.update.InstallSupport
import app.update.PermissionRequired
import app.update.SimpleUpdateState
import app.update.UpdateFlows
import app.update.UpdateError

/**
 * Several small coroutine blocks sharing one class; [kind] selects the block that runs.
 */
@Suppress("UNCHECKED_CAST")
class BackgroundTaskSuspendLambda : suspend (CoroutineScope) -> Unit {
    /**
     * Values 0 to 6 have their own branches; any other value falls through to the flow-emitting
     * branch.
     */
    val kind: Int
    /**
     * Only the four-argument constructor sets this; kinds 1 and 4 read it, and it stays null
     * otherwise.
     */
    val receiver: Any?
    val first: Any?
    val second: Any?

    constructor(first: Lifecycle, second: suspend CoroutineScope.() -> Unit) {
        // The kind 0 branch reads only second, so the Lifecycle kept in first is not used by
        // invoke.
        this.kind = 0
        this.receiver = null
        this.first = first
        this.second = second
    }

    /**
     * Callers must pass first and second with the types the chosen kind's branch casts them to.
     */
    constructor(first: Any?, second: Any?, kind: Int) {
        this.kind = kind
        this.receiver = null
        this.first = first
        this.second = second
    }

    /**
     * Used where a branch needs a receiver, as kinds 1 and 4 do, casting it to InstallSupport or
     * Analytics.
     */
    constructor(receiver: Any?, first: Any?, second: Any?, kind: Int) {
        this.kind = kind
        this.receiver = receiver
        this.first = first
        this.second = second
    }

    /**
     * The completer goes into first and the block into second, the reverse of the parameter order.
     */
    constructor(block: suspend CoroutineScope.() -> Any?, completer: CallbackToFutureAdapter.Completer<Any?>) {
        this.kind = 6
        this.receiver = null
        this.first = completer
        this.second = block
    }

    @OptIn(InternalCoroutinesApi::class)
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                // The immediate main dispatcher skips re-dispatching when already on the main
                // thread; this suspends until the block finishes.
                withContext(
                    Dispatchers.Main.immediate,
                    second as suspend CoroutineScope.() -> Unit
                )
            }
            1 -> {
                val installSupport = receiver as InstallSupport
                val installer = second as InstallTriggerActivity
                // Only the installer runs on the IO dispatcher; the outcome is handled back in the
                // caller's context, so the activity calls below run there.
                when (val outcome = withContext(Dispatchers.IO, ApkInstaller(installSupport, first as File, null) as suspend CoroutineScope.() -> Any?)) {
                    is InstallCommitted -> {
                        // A committed install resets the shared update state to CHECKING before
                        // the close is scheduled.
                        UpdateFlows.state.value = SimpleUpdateState.CHECKING
                        // Keeps the activity 15 seconds after a completed install, then finishes it.
                        installer.mainHandler.postDelayed({ installer.finish() }, 15_000L)
                    }
                    is PermissionRequired -> {
                        // The flag is set before the settings screen is launched under
                        // REQ_INSTALL_PERMISSION, and the activity is not finished in this branch.
                        installer.waitingForPermission = true
                        installer.startActivityForResult(installSupport.createUnknownSourcesSettingsIntent(), InstallTriggerActivity.REQ_INSTALL_PERMISSION)
                    }
                    is FailedWithReason -> {
                        // A failure shows the reason, publishes it as an UpdateError and closes
                        // the activity at once.
                        Toast.makeText(installer, "Install failed: ${outcome.reason}", Toast.LENGTH_LONG).show()
                        UpdateFlows.state.value = UpdateError(outcome.reason)
                        installer.finish()
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            2 -> {
                // If await throws, the reference keeps its previous element.
                val resultRef = first as Ref.ObjectRef<Any?>
                resultRef.element = (second as Deferred<Any?>).await()
            }
            3 -> {
                // Kind 3 does nothing.
            }
            4 -> {
                val client = receiver as Analytics
                client.log("Fetching settings on " + Thread.currentThread().name)
                val projectKey = first as String
                val host = second as String
                val settings: Settings? = try {
                    // A null stream falls back to the empty default, which still goes through the
                    // decoder below.
                    val text = HTTPClient(projectKey, client.configuration.requestFactory).settings(host).inputStream
                        ?.bufferedReader()?.use { it.readText() } ?: ""
                    client.log("Fetched Settings: $text")
                    // The nullable serializer lets a JSON null body give a null Settings instead
                    // of throwing.
                    LenientJson.decodeFromString(Settings.serializer().nullable, text)
                } catch (e: Exception) {
                    // Any exception from the request, the read or the decoding is reported with
                    // the host and key, and settings becomes null.
                    reportErrorWithMetrics(
                        client,
                        SettingsFail(NetworkUnknown(URL("https://" + host + "/projects/" + projectKey + "/settings"), e)),
                        "Failed to fetch settings",
                        "analytics_mobile.invoke.error",
                        e.stackTraceToString(),
                        { it["error"] = e.toString(); it["writekey"] = projectKey; it["message"] = "Error retrieving settings" }
                    )
                    null
                }
                // On the analytics dispatcher, any settings update is applied first, and the
                // running flag is set to true whether or not settings were fetched.
                withContext(client.analyticsDispatcher) {
                    settings?.let { client.log("Dispatching update settings on " + Thread.currentThread().name); client.store.dispatch(System.UpdateSettingsAction(it), System::class); client.update(it) }
                    client.store.dispatch(System.ToggleRunningAction(true), System::class)
                }
            }
            5 -> {
                // A zero or negative interval turns off periodic flushing entirely.
                val flushInterval = (first as FrequencyFlushPolicy).flushIntervalInMillis
                if (flushInterval <= 0L) return
                val client = second as Analytics
                // Repeats until the scope's job is no longer active.
                while (scope.isActive) {
                    // Flushing comes before the wait, so with a 30000 ms interval flushes happen
                    // at about 0, 30 and 60 seconds.
                    client.flush()
                    delay(flushInterval)
                }
            }
            6 -> {
                val completer = first as CallbackToFutureAdapter.Completer<Any?>
                try {
                    // The block runs in the current scope, and its value, a cancellation or any
                    // other throwable each complete the future one way.
                    val resultValue = (second as suspend CoroutineScope.() -> Any?).invoke(scope)
                    completer.set(resultValue)
                } catch (e: CancellationException) {
                    // Cancellation is caught before Throwable, so it cancels the future instead of
                    // failing it.
                    completer.setCancelled()
                } catch (e: Throwable) {
                    completer.setException(e)
                }
            }
            else -> {
                // Starts the flow's producer in this scope and forwards each item to the collector
                // in first, suspending until the channel closes.
                val flow = (second as ChannelFlow<Any?>).produceImpl(scope)
                (first as FlowCollector<Any?>).emitAll(flow)
            }
        }
    }
}
