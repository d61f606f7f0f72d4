/*
 * Describes a serializable record of Android device, OS and app-version details plus a nested
 * location payload, for conversion to and from a wire format by kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only osApiLevel, appVersionName, appVersionCode and location lack defaults, so they must always
 * be supplied; the other device fields may stay null.
 */
@Serializable
data class LoginClientContextPayload(
    val schemaVersion: Int = 1,
    val platform: String = "ANDROID",
    val androidId: String? = null,
    val osVersion: String? = null,
    val osApiLevel: Int,
    val osSecurityPatch: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val brand: String? = null,
    val device: String? = null,
    val supportedAbis: String? = null,
    val appVersionName: String,
    val appVersionCode: Long,
    val location: LoginLocationPayload,
)
