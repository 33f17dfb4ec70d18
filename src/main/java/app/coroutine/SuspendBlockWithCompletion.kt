package app.coroutine

import check.Checks

import coroutinecontext.ExecutionContext

import coroutineimpl.ContextContinuation

import result.Results

import suspension.Resumable

class SuspendBlockWithCompletion(
    completion: Resumable<Any?>,
    context: ExecutionContext,
    private val block: (Any?, Resumable<Any?>) -> Any?,
    private val receiver: Resumable<Any?>
) : ContextContinuation(completion, context) {

    private var state: Int = 0 // 0: initial, 1: running, 2: completed

    override fun invokeSuspend(result: Any?): Any? {
        return when (state) {
            // The first resume starts the block, which takes this continuation and its context. If
            // the block suspends, the next resume finishes with the value.
            0 -> {
                state = 1
                // A failed first resume throws before the block runs.
                Results.throwIfFailure(result)
                block.invoke(receiver, this)
            }
            1 -> {
                state = 2
                Results.throwIfFailure(result)
                result
            }
            else -> {
                Checks.fail("This coroutine had already completed")
                null
            }
        }
    }
}
