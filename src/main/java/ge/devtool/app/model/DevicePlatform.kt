/*
 * The two device platforms this model knows: Android and iOS.
 */
package ge.devtool.app.model

enum class DevicePlatform {
    ANDROID,
    IOS,
}
