package app.coroutine;

import app.continuation.Continuation;
import app.continuationimpl.RestrictedContinuationImpl;
import app.core.Results;

/**
 * Takes only the completion continuation; the body adds no work beyond surfacing a failed resume
 * result.
 */
public final class ResumableContinuation extends RestrictedContinuationImpl {
    public ResumableContinuation(Continuation continuation) {
        super(continuation);
    }

    // Rethrows a failed result, otherwise hands it back unchanged.
    @Override
    public final Object invokeSuspend(Object obj) {
        Results.throwOnFailure(obj);
        return obj;
    }
}
