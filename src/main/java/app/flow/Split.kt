package app.flow

import kotlinx.serialization.Serializable

/** How a preset splits a run: the cases carrying these tags, none for all. */
@Serializable
data class Split(val tags: List<String> = emptyList())
