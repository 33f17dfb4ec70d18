@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package androidx.lifecycle

import com.segment.analytics.kotlin.core.Analytics as SettingsSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import sovran.kotlin.Store.Container as StateEntry
import sovran.kotlin.Store as StateStore
import sovran.kotlin.Store.Subscription as Subscriber

/**
 * Several small coroutine blocks sharing one class; [kind] selects the block that runs.
 */
class LifecycleSuspendLambda : suspend (Any?) -> Any? {
    /**
     * Chooses the block that invoke runs: 0 registers the observer, 1 adds a subscriber, 2 adds a
     * state entry, any other value reads a setting.
     */
    val kind: Int

    val collectingScope: Any?
    val mainResult: Any?

    constructor(arg: LifecycleCoroutineScopeImpl) {
        kind = 0
        collectingScope = null
        mainResult = arg
    }

    constructor(scope: Any?, arg: Any?, kind: Int) {
        this.kind = kind
        collectingScope = scope
        mainResult = arg
    }

    override suspend fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val coroutineScope = value as CoroutineScope
                val observer = mainResult as LifecycleCoroutineScopeImpl
                val lifecycle = observer.lifecycle
                // DESTROYED is the only state ordered below INITIALIZED, so a destroyed lifecycle
                // never gets the observer and its coroutine job is cancelled instead.
                if (lifecycle.currentState.compareTo(Lifecycle.State.INITIALIZED) >= 0) {
                    lifecycle.addObserver(observer)
                } else {
                    coroutineScope.coroutineContext[Job]?.cancel(null)
                }
                return Unit
            }
            1 -> {
                (collectingScope as StateStore).subscriptions.add(mainResult as Subscriber<*>)
                return Unit
            }
            2 -> {
                (collectingScope as StateStore).states.add(mainResult as StateEntry)
                return Unit
            }
            else -> {
                val settings = collectingScope as SettingsSource
                val fallback = mainResult as String
                val storage = settings.storage
                // A null stored anonymous id falls back to the caller's string.
                return storage.read(com.segment.analytics.kotlin.core.Storage.Constants.AnonymousId) ?: fallback
            }
        }
    }
}
