/*
 * Frames a suspend call for a parent continuation under a given coroutine context; the frame has
 * no state machine of its own, so resuming it just surfaces the incoming result.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.ResultKt;

public final class ScopedContinuation extends ContinuationImpl {
    public ScopedContinuation(Continuation continuation, CoroutineContext context) {
        super(continuation, context);
    }

    // Rethrows a failed result, otherwise hands it back unchanged.
    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        return obj;
    }
}
