/*
 * Holds one snapshot of device and OS details, including an optional validated Android ID and a
 * hashed app-scoped identifier.
 */
package com.zendalia.deviceinfo

data class DeviceInfo(
    val systemName: String,
    val androidVersion: String,
    val sdkVersion: Int,
    val manufacturer: String,
    val brand: String,
    val model: String,
    val device: String,
    val supportedAbis: String,
    val androidId: String?,
    val appScopedDeviceId: String,
)
