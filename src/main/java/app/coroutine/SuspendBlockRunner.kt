package app.coroutine

import check.Checks

import coroutineimpl.SimpleContinuation

import result.Results

import suspension.Resumable

class SuspendBlockRunner(
    private val block: (Any?, Resumable<Any?>) -> Any?,
    completion: Resumable<Any?>,
    private val receiver: Resumable<Any?>
) : SimpleContinuation(completion) {

    private var state: Int = 0 // 0: initial, 1: running, 2: completed

    override fun invokeSuspend(result: Any?): Any? {
        return when (state) {
            // The first resume runs the block with this as its continuation. If the block
            // suspends, the second resume delivers the block's result.
            0 -> {
                state = 1
                Results.throwIfFailure(result)
                block.invoke(receiver, this)
            }
            1 -> {
                state = 2
                Results.throwIfFailure(result)
                result
            }
            else -> {
                // A third resume is a usage error.
                Checks.fail("This coroutine had already completed")
                null
            }
        }
    }
}
