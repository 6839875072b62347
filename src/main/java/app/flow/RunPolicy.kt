/*
 * Enumerates the five conditions that a step's running can depend on.
 */
package app.flow

/** When a step runs, given the steps before it, see [RunConditions]. */
enum class RunPolicy {
    ALWAYS,
    IF_PREVIOUS_PASSED,
    IF_PREVIOUS_FAILED,
    IF_ANY_FAILED,
    IF_ALL_PASSED,
}
