/*
 * Serializable record of one suite's name and its tags, which default to empty.
 */
package app.flow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2e.data.storage.folder.SuiteEntry")
data class SuiteEntry(
    val name: String,
    val tags: List<String> = emptyList(),
)
