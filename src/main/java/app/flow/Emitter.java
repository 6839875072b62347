/*
 * Declares a generic emitter of integer-keyed events; every method is a Kotlin suspending call
 * that returns either its result or the suspension marker.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface Emitter<T> {
    Object emit(int eventId, T payload, EventMeta meta, Continuation<? super Unit> continuation);
    Object emitFlagged(int eventId, T payload, boolean flag, int amount, Continuation<? super Unit> continuation);
    /**
     * Resumes with a Boolean, unlike the other emit methods, which resume with Unit.
     */
    Object tryEmit(int eventId, T payload, int lo, int hi, Continuation<? super Boolean> continuation);
    Object emitWith(int eventId, T payload, EventCallback callback, Continuation<? super Unit> continuation);
    Object waitFor(long timeoutMs, Continuation<? super Unit> continuation);
}
