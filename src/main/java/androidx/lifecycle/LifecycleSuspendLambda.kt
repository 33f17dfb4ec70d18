/*
 * Runs one of four small suspend blocks through a single invoke, chosen by kind. They register a
 * lifecycle scope as an observer or cancel its job, add a subscription or a state container to a
 * Store, or read the stored anonymous id with a fallback. invoke casts the untyped target and
 * argument to what its branch needs.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package androidx.lifecycle

import com.segment.analytics.kotlin.core.Analytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import sovran.kotlin.Store

/**
 * Several small coroutine blocks sharing one class; [kind] selects the block that runs.
 */
class LifecycleSuspendLambda : suspend (Any?) -> Any? {
    /**
     * 0 to 2 have their own branches; any other value reads the anonymous id.
     */
    val kind: Int

    val target: Any?
    val argument: Any?

    constructor(arg: LifecycleCoroutineScopeImpl) {
        kind = 0
        target = null
        argument = arg
    }

    constructor(scope: Any?, arg: Any?, kind: Int) {
        this.kind = kind
        target = scope
        argument = arg
    }

    override suspend fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val coroutineScope = value as CoroutineScope
                val observer = argument as LifecycleCoroutineScopeImpl
                val lifecycle = observer.lifecycle
                // INITIALIZED or any later state adds the observer; DESTROYED, which orders before
                // INITIALIZED, cancels the job of the scope passed in.
                if (lifecycle.currentState.compareTo(Lifecycle.State.INITIALIZED) >= 0) {
                    lifecycle.addObserver(observer)
                } else {
                    coroutineScope.coroutineContext[Job]?.cancel(null)
                }
                return Unit
            }
            1 -> {
                (target as Store).subscriptions.add(argument as Store.Subscription<*>)
                return Unit
            }
            2 -> {
                (target as Store).states.add(argument as Store.Container)
                return Unit
            }
            else -> {
                val analytics = target as Analytics
                val fallback = argument as String
                val storage = analytics.storage
                // A null stored anonymous id falls back to the caller's string.
                return storage.read(com.segment.analytics.kotlin.core.Storage.Constants.AnonymousId) ?: fallback
            }
        }
    }
}
