/*
 * Device and app details that become the JSON of the support device-context header.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * schemaVersion defaults to 1, and the encoder writes it anyway.
 */
@Serializable
data class ClientDeviceContextPayload(
    val schemaVersion: Int = 1,
    val systemName: String,
    val osVersion: String,
    val osApiLevel: Int,
    val manufacturer: String,
    val brand: String,
    val model: String,
    val device: String,
    val supportedAbis: String,
    val appVersionName: String,
    val appVersionCode: Long,
)
