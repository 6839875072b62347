/*
 * Serializable tag record whose description and locked flag stay null when absent.
 */
package app.flow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2e.data.storage.folder.TagEntry")
data class TagEntry(
    val name: String,
    val description: String? = null,
    val locked: Boolean? = null,
)
