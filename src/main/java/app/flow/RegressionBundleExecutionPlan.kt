/*
 * Serializable plan that holds a list of regression runs with a schema version.
 */
package app.flow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName string, not the Kotlin class name, identifies this type in serialized data.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.regression.RegressionBundleExecutionPlan")
data class RegressionBundleExecutionPlan(
    val schemaVersion: Int = 5,
    val runs: List<RegressionRun>
)
