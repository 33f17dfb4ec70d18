/*
 * Runs a block that takes a receiver and a continuation as a coroutine body, like the restricted
 * runner but built on ContinuationImpl so it carries the coroutine context passed in.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.coroutine


import kotlin.coroutines.CoroutineContext

import kotlin.coroutines.jvm.internal.ContinuationImpl


import kotlin.coroutines.Continuation

class SuspendBlockWithCompletion(
    completion: Continuation<Any?>,
    context: CoroutineContext,
    private val block: (Any?, Continuation<Any?>) -> Any?,
    private val receiver: Continuation<Any?>
) : ContinuationImpl(completion, context) {

    private var state: Int = 0 // 0: initial, 1: running, 2: completed

    /**
     * State 0 runs the block and passes this object, so a later suspension resumes here in state
     * 1, which returns the resumed value; in both steps a failed Result is rethrown by getOrThrow.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (state) {
            0 -> {
                state = 1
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
