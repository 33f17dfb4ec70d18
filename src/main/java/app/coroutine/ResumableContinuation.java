/*
 * Frames a restricted suspend call, one with no coroutine context of its own, for a parent
 * continuation; resuming it just surfaces the incoming result with no further steps.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl;
import kotlin.ResultKt;

public final class ResumableContinuation extends RestrictedContinuationImpl {
    public ResumableContinuation(Continuation continuation) {
        super(continuation);
    }

    // Rethrows a failed result, otherwise hands it back unchanged.
    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        return obj;
    }
}
