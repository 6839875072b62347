/*
 * Pairs a device serial string with its platform as one value.
 */
package app.flow

import ge.devtool.app.model.DevicePlatform

data class OnlineDevice(
    val serial: String,
    val platform: DevicePlatform,
)
