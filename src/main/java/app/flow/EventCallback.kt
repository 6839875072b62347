/*
 * A one-method interface, so a caller can pass a lambda that takes the event id.
 */
package app.flow

/** Told by [Emitter.emitWith] once the event [eventId] is emitted; handed in by the library's caller. */
fun interface EventCallback {
    fun onEmitted(eventId: Int)
}
