package app.flow

import kotlinx.serialization.Serializable

/** A device a preset runs on, by serial. */
@Serializable
data class Device(val serial: String)
