package app.coroutine;

import app.continuation.Continuation;
import app.continuation.CoroutineContext;
import app.continuationimpl.ContinuationImpl;
import app.core.Results;

/**
 * Same pass-through body as the resumable variant, but built with an explicit coroutine context
 * beside the completion.
 */
public final class ScopedContinuation extends ContinuationImpl {
    public ScopedContinuation(Continuation continuation, CoroutineContext context) {
        super(continuation, context);
    }

    // Rethrows a failed result, otherwise hands it back unchanged.
    @Override
    public final Object invokeSuspend(Object obj) {
        Results.throwOnFailure(obj);
        return obj;
    }
}
