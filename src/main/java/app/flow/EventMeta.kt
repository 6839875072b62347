package app.flow

/** What an event tells beside its payload, see [Emitter]. */
sealed interface EventMeta {
    /** The step was skipped under [policy], for [reason]. */
    data class StepSkip(val policy: RunPolicy, val reason: String) : EventMeta
}
