package app.flow

/** A scenario or chain of a profile, picked to run. */
data class TestEntry(val kind: FlowKind, val name: String)
