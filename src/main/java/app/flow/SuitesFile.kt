/*
 * Top-level serialized wrapper for suite entries; a missing list decodes as empty.
 */
package app.flow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2e.data.storage.folder.SuitesFile")
data class SuitesFile(
    val suites: List<SuiteEntry> = emptyList(),
)
