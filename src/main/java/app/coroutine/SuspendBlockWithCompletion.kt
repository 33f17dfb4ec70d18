@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.coroutine


import kotlin.coroutines.CoroutineContext as ExecutionContext

import kotlin.coroutines.jvm.internal.ContinuationImpl as ContextContinuation


import kotlin.coroutines.Continuation as Resumable

class SuspendBlockWithCompletion(
    completion: Resumable<Any?>,
    context: ExecutionContext,
    private val block: (Any?, Resumable<Any?>) -> Any?,
    private val receiver: Resumable<Any?>
) : ContextContinuation(completion, context) {

    private var state: Int = 0 // 0: initial, 1: running, 2: completed

    override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (state) {
            // The first resume starts the block, which takes this continuation and its context. If
            // the block suspends, the next resume finishes with the value.
            0 -> {
                state = 1
                // A failed first resume throws before the block runs.
                result.getOrThrow()
                block.invoke(receiver, this)
            }
            1 -> {
                state = 2
                result.getOrThrow()
            }
            else -> {
                error("This coroutine had already completed")
                null
            }
        }
    }
}
