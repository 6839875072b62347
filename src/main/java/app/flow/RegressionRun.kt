/*
 * Serializable shape of a regression bundle plan. Each run carries a test case or a chain, and a
 * chain's entries nest further chains or test cases, so a plan forms a tree.
 */
package app.flow

import kotlinx.serialization.Serializable

/** One run of a regression bundle: a scenario's [testCase] or a [chain]. */
@Serializable
data class RegressionRun(
    val kind: FlowKind,
    val name: String,
    val title: String,
    val labels: List<String>,
    val testCase: TestCaseDef? = null,
    val chain: ChainDef? = null,
)

@Serializable
data class TestCaseDef(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val steps: List<StepEntry>,
    val bindings: List<BoundStep>,
    val groupTitle: String?,
    val titleTranslation: String?,
)

@Serializable
data class StepSpec(
    val id: String,
    val label: String,
    val command: String,
    val scenarioLabel: String,
    val scenarioBackRef: String,
)

/**
 * A step paired with its ref string.
 */
@Serializable
data class StepEntry(val step: StepSpec, val ref: String)

/**
 * A step paired with the value it is bound to.
 */
@Serializable
data class BoundStep(val step: StepSpec, val value: String)

@Serializable
data class ChainDef(val name: String, val title: String, val steps: List<ChainEntry>)

/** A chain step: a nested [chain] or a [testCase]. */
@Serializable
data class ChainEntry(val ref: String, val chain: ChainDef? = null, val testCase: TestCaseDef? = null)
