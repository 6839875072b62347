/*
 * Carries a scope and a parameter registry, and fills a new or existing state from another state's
 * registry snapshot.
 */
package app.flow

import app.flow.TestCaseBuilder.Scope

/**
 * Holds the current [context] and a [registry].
 */
class ExecutionState {
    var context: Scope? = null
    val registry = Param()

    fun copy() = ExecutionState().also {
        it.context = this.context
        it.registry.putAll(this.registry.snapshot())
    }

    /**
     * Entries already in this registry are kept, not cleared first.
     */
    fun copyFrom(other: ExecutionState) {
        this.context = other.context
        this.registry.putAll(other.registry.snapshot())
    }

}
