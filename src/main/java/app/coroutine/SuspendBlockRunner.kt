/*
 * Runs a block that takes a receiver and a continuation as the body of a restricted coroutine,
 * driven on each resume by a three-step state field.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.coroutine


import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl


import kotlin.coroutines.Continuation

class SuspendBlockRunner(
    private val block: (Any?, Continuation<Any?>) -> Any?,
    completion: Continuation<Any?>,
    private val receiver: Continuation<Any?>
) : RestrictedContinuationImpl(completion) {

    private var state: Int = 0 // 0: initial, 1: running, 2: completed

    /**
     * The first call runs the block with this object as its continuation; a resume after the block
     * suspends returns the resumed value; getOrThrow rethrows any failure first.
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
