package app.flow

import kotlinx.serialization.Serializable

/**
 * One `.group.json` group: the stems of its rule files (not mock ids); required.
 */
@Serializable
data class GroupFile(
    val mockIds: List<String>,
)
