/*
 * Maps a RunPolicy and the earlier Steps' outcomes to either null, meaning run, or a StepSkip
 * carrying the policy and a reason.
 */
package app.flow

/**
 * Decides whether a Step runs, given the outcomes of the Steps before it.
 */
object RunConditions {

    /**
     * The skip for a Step under [policy], given the outcomes of the Steps that
     * already ran (most recent last), or null when the Step should run.
     * SKIPPED outcomes are ignored.
     */
    fun conditionFor(policy: RunPolicy, outcomes: List<TestOutcome>): EventMeta.StepSkip? {
        // Dropping SKIPPED makes "previous" mean the latest Step that ran, so [PASSED, SKIPPED]
        // counts as the previous step passing.
        val ran = outcomes.filter { it != TestOutcome.SKIPPED }
        val reason = when (policy) {
            RunPolicy.ALWAYS -> null
            RunPolicy.IF_PREVIOUS_PASSED -> reasonFor(ran, TestOutcome.PASSED, "the previous step failed")
            RunPolicy.IF_PREVIOUS_FAILED -> reasonFor(ran, TestOutcome.FAILED, "the previous step passed")
            // Unlike the other conditional policies, an empty history gives "no step failed"
            // rather than "no step ran before it".
            RunPolicy.IF_ANY_FAILED -> if (ran.contains(TestOutcome.FAILED)) null else "no step failed"
            RunPolicy.IF_ALL_PASSED -> reasonIfAllPassed(ran)
        }
        return if (reason != null) EventMeta.StepSkip(policy, reason) else null
    }

    /** null = run; otherwise the reason it should be skipped. */
    private fun reasonFor(outcomes: List<TestOutcome>, outcome: TestOutcome, message: String): String? {
        val last = outcomes.lastOrNull()
        return when {
            last == outcome -> null
            last == null -> "no step ran before it"
            else -> message
        }
    }

    private fun reasonIfAllPassed(outcomes: List<TestOutcome>): String? {
        return when {
            // An empty history skips the Step instead of counting as all passed.
            outcomes.isEmpty() -> "no step ran before it"
            outcomes.contains(TestOutcome.FAILED) -> "a step failed"
            else -> null
        }
    }
}
