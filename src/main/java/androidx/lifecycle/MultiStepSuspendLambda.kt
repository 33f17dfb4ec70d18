/*
 * Implements a single suspend-lambda class whose integer kind picks one of thirteen bodies. Those
 * bodies run a scope or State block, start a VPN and wait up to 15 seconds for its outcome, and
 * resolve and persist a device id with a 2-second timeout. Others dispatch user and system actions
 * to an analytics store, push an event through the timeline's plugin stages, subscribe handlers to
 * System changes, or forward flow collection and a single emit. invoke calls create to build a
 * fresh instance holding the call's first argument, then starts it through invokeSuspend. Every
 * body is a label-driven state machine: it sets label before each suspending call, returns
 * COROUTINE_SUSPENDED upward, and resumes in invokeSuspend with that call's result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS", "OPT_IN_USAGE_ERROR")

package androidx.lifecycle

import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.UserInfo
import com.segment.analytics.kotlin.core.platform.EventPlugin
import com.segment.analytics.kotlin.core.System
import com.segment.analytics.kotlin.core.platform.plugins.logger.log
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.Settings
import com.segment.analytics.kotlin.core.platform.plugins.StartupQueue
import com.segment.analytics.kotlin.core.platform.plugins.SegmentDestination
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.internal.ChannelFlowOperator
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import com.segment.analytics.kotlin.core.platform.Plugin
import sovran.kotlin.Store
import com.segment.analytics.kotlin.android.plugins.AndroidContextPlugin
import com.segment.analytics.kotlin.core.Storage
import com.segment.analytics.kotlin.core.utilities.set
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import sovran.kotlin.State
import kotlinx.coroutines.flow.first
import app.vpn.manager.VpnManager
import app.vpn.manager.VpnState
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

/**
 * Suspend lambda shared by several call sites; [kind] selects which body runs.
 */
class MultiStepSuspendLambda : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Resume point of the state machine: 0 on first entry, 1 after the first suspending call, and
     * 2 after a second one in kinds 3 and 7. A label that a body does not handle makes it throw
     * instead of running a step twice.
     */
    @JvmField
    var label: Int = 0

    /**
     * Fixed at construction and copied by create, so each fresh instance runs the same body. In
     * invokeSuspend, every value outside 0 to 11 takes the final flow-emit branch.
     */
    @JvmField
    val kind: Int

    /**
     * The value a body closes over: a block, a callback, a plugin, traits, an anonymous id, a
     * handler, a flow or a collector, depending on kind.
     */
    @JvmField
    val captured: Any?

    @JvmField
    var receiver: Any? = null

    /**
     * Builds the kind-2 form: the first argument is stored as the block to run and the State
     * becomes receiver.
     */
    constructor(block: Function2<*, *, *>, value: State, completion: Continuation<Any?>?) : super(2, completion) {
        kind = 2
        captured = block
        receiver = value
    }

    /**
     * General form for bodies whose receiver is known up front; create uses it for kinds 1 and 4
     * to 9.
     */
    constructor(receiver: Any?, captured: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.receiver = receiver
        this.captured = captured
    }

    /**
     * Form for bodies whose receiver arrives later from create's value argument, or is set during
     * execution as in kind 3.
     */
    constructor(captured: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.captured = captured
    }

    /**
     * Copies kind, captured and receiver into a new instance bound to completion. For kinds 0, 10,
     * 11 and the final branch, the new receiver is the value passed in; the other kinds ignore
     * value and keep the receiver fixed earlier.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        when (kind) {
            0 -> MultiStepSuspendLambda(
                captured as Function2<*, *, *>,
                completion as Continuation<Any?>,
                0
            ).also { it.receiver = value }

            1 -> MultiStepSuspendLambda(
                receiver as VpnManager,
                captured as Function2<*, *, *>,
                completion as Continuation<Any?>,
                1
            )

            2 -> MultiStepSuspendLambda(
                captured as Function2<*, *, *>,
                receiver as State,
                completion as Continuation<Any?>,
            )

            // Kind 3 starts with no receiver; invokeSuspend later parks its id reference there
            // across a suspension.
            3 -> MultiStepSuspendLambda(captured as AndroidContextPlugin, completion as Continuation<Any?>, 3)

            4 -> MultiStepSuspendLambda(receiver as Analytics, captured as JsonObject, completion as Continuation<Any?>, 4)

            5 -> MultiStepSuspendLambda(receiver as BaseEvent, captured as Analytics, completion as Continuation<Any?>, 5)

            6 -> MultiStepSuspendLambda(receiver as Analytics, captured as String, completion as Continuation<Any?>, 6)

            7 -> MultiStepSuspendLambda(receiver as Analytics, captured as Plugin, completion as Continuation<Any?>, 7)

            8 -> MultiStepSuspendLambda(receiver as Analytics, captured as SegmentDestination, completion as Continuation<Any?>, 8)

            9 -> MultiStepSuspendLambda(receiver as Analytics, captured as StartupQueue, completion as Continuation<Any?>, 9)

            10 -> MultiStepSuspendLambda(
                captured as ChannelFlow<*>,
                completion as Continuation<Any?>,
                10
            ).also { it.receiver = value }

            11 -> MultiStepSuspendLambda(
                captured as ChannelFlowOperator<*, *>,
                completion as Continuation<Any?>,
                11
            ).also { it.receiver = value }

            else -> MultiStepSuspendLambda(
                captured as FlowCollector<*>,
                completion as Continuation<Any?>,
                12
            ).also { it.receiver = value }
        } as Continuation<Unit>

    /**
     * Builds a new instance per call, so repeated invocations never share label or receiver. p2
     * must be the caller's continuation, and the result is either Unit or COROUTINE_SUSPENDED.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation<*>) as MultiStepSuspendLambda).invokeSuspend(Result.success(Unit))

    /**
     * Dispatches on kind, then on label. Each handled label starts with result.getOrThrow, so a
     * failure delivered on resume is rethrown to the completion rather than skipped.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind) {
            // Runs the captured block with the CoroutineScope from invoke as its receiver and
            // finishes with Unit once it returns.
            0 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = receiver as CoroutineScope
                        val block = captured as Function2<CoroutineScope, Continuation<Any?>, Any?>
                        label = 1
                        // label is already 1, so if the block suspends, its later resume lands in
                        // the branch that only checks the result.
                        if (block.invoke(scope, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        return Unit
                    }

                    1 -> {
                        result.getOrThrow()
                        return Unit
                    }

                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
            }

            // Starts the VPN service, waits for a final state, then reports success or failure
            // through the captured two-argument callback.
            1 -> {
                val block = captured as Function2<Boolean, String?, Any?>
                val manager = receiver as VpnManager
                val stateHolder = manager.stateHolder
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // The service is started before waiting so the state flow has a chance to
                        // reach CONNECTED or ERROR.
                        VpnManager.startVpnService(manager)
                        label = 1
                        // Waits at most 15000 ms for the first CONNECTED or ERROR value; a timeout
                        // yields null, which handleConnect treats as failure.
                        val state = callSuspend {
                            withTimeoutOrNull(15_000L) { manager.stateFlow.first { it == VpnState.CONNECTED || it == VpnState.ERROR } }
                        }
                        if (state === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        return handleConnect(state as VpnState?, block, stateHolder)
                    }

                    1 -> {
                        // On resume, the result is the awaited state, or null if the wait timed
                        // out.
                        val state = result.getOrThrow()
                        return handleConnect(state as VpnState?, block, stateHolder)
                    }

                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
            }

            // Same shape as kind 0, but the block receives the State fixed at construction instead
            // of an invoke argument.
            2 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val block = captured as Function2<State, Continuation<Any?>, Any?>
                        val data = receiver as State
                        label = 1
                        if (block.invoke(data, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        return Unit
                    }

                    1 -> {
                        result.getOrThrow()
                        return Unit
                    }

                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
            }

            // Resolves a device id with a 2-second limit, writes it into the plugin's device JSON,
            // then persists it to storage under the DeviceId key.
            3 -> {
                val plugin = captured as AndroidContextPlugin
                val idRef: Ref.ObjectRef<String>
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // The random UUID is both the fallback id and the argument to getDeviceId;
                        // it sits in idRef before the lookup starts.
                        val randomId = UUID.randomUUID().toString()
                        idRef = Ref.ObjectRef<String>()
                        idRef.element = randomId
                        // The lookup runs in a new scope with a SupervisorJob, so it is not a
                        // child of this coroutine, and any failure surfaces only when await is
                        // called.
                        val task = CoroutineScope(SupervisorJob()).async(
                            block = { plugin.getDeviceId(false, randomId) }
                        )
                        // Replaces the fallback in idRef only when await finishes inside the
                        // timeout.
                        val timeoutTask: suspend CoroutineScope.() -> Any? = { idRef.element = task.await() }
                        // Locals do not survive suspension, so the reference is parked in receiver
                        // and read back by label 1.
                        receiver = idRef
                        label = 1
                        if (callSuspend {
                                // After 2000 ms, withTimeoutOrNull returns null and idRef keeps
                                // the fallback. For example, a lookup needing 3 s leaves the
                                // random UUID as the device id.
                                withTimeoutOrNull(2000L, timeoutTask as suspend CoroutineScope.() -> Any?)
                            } === COROUTINE_SUSPENDED
                        ) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> {
                        idRef = receiver as Ref.ObjectRef<String>
                        result.getOrThrow()
                    }

                    2 -> {
                        result.getOrThrow()
                        return Unit
                    }

                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                // The direct and resumed paths meet here, with idRef holding the final id.
                val device = plugin.device
                val update = { map: MutableMap<String, JsonElement> -> map.set("id", idRef.element) }
                @Suppress("UNUSED_VARIABLE")
                val json = Json.Default
                // JsonObject is read-only, so the device JSON is copied into an ordered map, its
                // id is set, and a new object replaces plugin.device.
                val map = LinkedHashMap(device)
                update.invoke(map)
                plugin.device = JsonObject(map)
                val storage = plugin.storage
                val deviceId = idRef.element
                // Cleared before the last suspension because label 2 needs no saved state and only
                // checks the result.
                receiver = null
                label = 2
                if (callSuspend { storage.write(Storage.Constants.DeviceId, deviceId) } === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                return Unit
            }

            // Dispatches a SetTraitsAction for the captured traits to the store's UserInfo state
            // and completes when dispatch does.
            4 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val store = (receiver as Analytics).store
                        val traits = captured as JsonObject
                        // Carries the captured JsonObject as payload into UserInfo.
                        val action = UserInfo.SetTraitsAction(traits)
                        label = 1
                        if (callSuspend { store.dispatch(action, UserInfo::class) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        return Unit
                    }

                    1 -> {
                        result.getOrThrow()
                        return Unit
                    }

                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
            }

            // First fills in base event data from the store, which may suspend. After that it runs
            // the event through the timeline stages without further suspension.
            5 -> {
                val event = receiver as BaseEvent
                val analytics = captured as Analytics
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val store = analytics.store
                        label = 1
                        if (callSuspend { event.applyBaseEventData(store) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> result.getOrThrow()

                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                // Reached both directly and after resume, so the log shows whichever thread
                // continues the event.
                analytics.log("processing event on ${java.lang.Thread.currentThread().name}")
                val timeline = analytics.timeline
                // Before output feeds Enrichment. The enriched event, or whatever its own closure
                // returns, is what both Destination and After receive.
                val before = timeline.applyPlugins(Plugin.Type.Before, event)
                val enriched = timeline.applyPlugins(Plugin.Type.Enrichment, before)
                var next: BaseEvent? = enriched
                // An event's own enrichment closure, when present, runs after the Enrichment
                // plugins and can replace the event or turn it into null.
                if (enriched != null) {
                    val closure = enriched.enrichment
                    if (closure != null) {
                        next = closure.invoke(enriched) as BaseEvent?
                    }
                }
                timeline.applyPlugins(Plugin.Type.Destination, next)
                timeline.applyPlugins(Plugin.Type.After, next)
                return Unit
            }

            // Resets UserInfo with the captured anonymous id. It then calls reset on each
            // EventPlugin in the timeline; plugins of other types are not touched.
            6 -> {
                val analytics = receiver as Analytics
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val store = analytics.store
                        val anonymousId = captured as String
                        // Carries the captured string as payload into UserInfo.
                        val action = UserInfo.ResetAction(anonymousId)
                        label = 1
                        if (callSuspend { store.dispatch(action, UserInfo::class) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> result.getOrThrow()

                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                analytics.timeline.applyClosure { if (it is EventPlugin) it.reset() }
                return Unit
            }

            // Reads the System state, gives the captured plugin the current settings, and records
            // the plugin's hash as initialized.
            7 -> {
                val storage = (receiver as Analytics).storage
                val current: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val store = (receiver as Analytics).store
                        label = 1
                        // The store read can suspend; label 1 receives the same state as the
                        // resumed result.
                        current = callSuspend { store.currentState(System::class) }
                        if (current === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }

                    1 -> current = result.getOrThrow()

                    2 -> {
                        result.getOrThrow()
                        return Unit
                    }

                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                val system = current as System?
                val settings: Settings = system?.settings ?: return Unit
                val plugin = captured as Plugin
                // The body also ends early while the initialized-plugins collection is empty.
                if ((system!!.initializedPlugins as Collection<*>).isEmpty()) return Unit
                plugin.update(settings, Plugin.UpdateType.Initial)
                val store = (receiver as Analytics).store
                // The plugin is recorded by hashCode, wrapped in a one-element set added to
                // System's initialized plugins.
                val hash = plugin.hashCode()
                val set = setOf(hash)
                val action = System.AddInitializedPlugins(set)
                label = 2
                if (callSuspend { store.dispatch(action, System::class) } === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                return Unit
            }

            // Subscribes the destination to System changes, passing it both as subscriber and as
            // the owner of the onEnableToggled callback. The body finishes as soon as subscribe
            // returns.
            8 -> {
                val handler = captured as SegmentDestination
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val store = (receiver as Analytics).store
                        label = 1
                        if (callSuspend {
                                // Registers the handler's toggle callback for System
                                // changes.
                                store.subscribe(handler, System::class, handler = { handler.onEnableToggled(it) })
                            } === COROUTINE_SUSPENDED
                        ) {
                            return COROUTINE_SUSPENDED
                        }
                        return Unit
                    }

                    1 -> {
                        result.getOrThrow()
                        return Unit
                    }

                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
            }

            // Same as kind 8 but for the startup queue, whose runningUpdate receives each System
            // change. The body ends once the subscription is registered.
            9 -> {
                val handler = captured as StartupQueue
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val store = (receiver as Analytics).store
                        label = 1
                        if (callSuspend {
                                // Registers the handler's running-update callback for
                                // System changes.
                                store.subscribe(handler, System::class, handler = { handler.runningUpdate(it) })
                            } === COROUTINE_SUSPENDED
                        ) {
                            return COROUTINE_SUSPENDED
                        }
                        return Unit
                    }

                    1 -> {
                        result.getOrThrow()
                        return Unit
                    }

                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
            }

            // Runs the flow's collectTo function into the ProducerScope given to invoke,
            // completing when that function does.
            10 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = receiver as ProducerScope<Any?>
                        val flow = captured as ChannelFlow<Any?>
                        label = 1
                        if (callSuspend { flow.collectToFun.invoke(scope) } === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        return Unit
                    }

                    1 -> {
                        result.getOrThrow()
                        return Unit
                    }

                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
            }

            // Collects the operator into the FlowCollector given to invoke; the body ends when
            // collection finishes.
            11 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val collector = receiver as FlowCollector<Any?>
                        val operator = captured as ChannelFlowOperator<Any?, Any?>
                        label = 1
                        if (callSuspend { operator.collect(collector) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        return Unit
                    }

                    1 -> {
                        result.getOrThrow()
                        return Unit
                    }

                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
            }

            else -> {
                // Emits the single item passed to invoke into the captured collector; emit is this
                // body's only suspension point.
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val item = receiver
                        val collector = captured as FlowCollector<Any?>
                        label = 1
                        if (callSuspend { collector.emit(item) } === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        return Unit
                    }

                    1 -> {
                        result.getOrThrow()
                        return Unit
                    }

                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
            }
        }
    }

    // Runs a suspending call with this lambda as its continuation; yields COROUTINE_SUSPENDED if it suspends.
    private fun callSuspend(call: suspend () -> Any?): Any? = call.startCoroutineUninterceptedOrReturn(this)

    /**
     * Maps the awaited state to the callback: CONNECTED gives (true, null), while any other
     * result, including null from a timeout, gives false plus a message. For example, if 15000 ms
     * pass with no final state, state is null, stateHolder becomes ERROR, and the callback gets
     * false.
     */
    private fun handleConnect(
        state: VpnState?,
        block: Function2<Boolean, String?, Any?>,
        stateHolder: MutableStateFlow<VpnState>,
    ): Any? {
        if (state == VpnState.CONNECTED) {
            block.invoke(true, null)
        } else {
            // Skips the write when the holder already reads ERROR, so a failure reported by the
            // flow is left as it stands.
            val current = stateHolder.value
            if (current != VpnState.ERROR) {
                stateHolder.value = VpnState.ERROR
            }
            block.invoke(false, "VPN connection failed or timed out")
        }
        return Unit
    }
}
