package app.flow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A named preset: a split definition plus an optional device list and
 *  optional run overrides (retries / failFast). */
@Serializable
@SerialName("ge.devtool.app.e2e.data.storage.folder.PresetEntry")
data class PresetEntry(
        val name: String,
        val split: Split,
        val devices: List<Device> = emptyList(),
        val retries: Int? = null,
        val failFast: Boolean? = null,
)
