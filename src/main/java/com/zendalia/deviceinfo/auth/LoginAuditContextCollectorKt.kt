/*
 * Builds the login audit client context from device info, app version and location. Device strings
 * equal to the UNKNOWN_VALUE placeholder become null, so the payload carries no placeholder text.
 */
@file:JvmName("LoginAuditContextCollectorKt")

package com.zendalia.deviceinfo.auth

import com.zendalia.deviceinfo.DeviceInfo
import com.zendalia.deviceinfo.data.network.LoginClientContextPayload
import com.zendalia.deviceinfo.data.network.LoginLocationPayload

fun createLoginClientContext(
    deviceInfo: DeviceInfo,
    securityPatch: String?,
    appVersionName: String,
    appVersionCode: Long,
    location: LoginLocationPayload
): LoginClientContextPayload {
    // androidId, sdkVersion and the app version fields pass through unfiltered. The security patch
    // is trimmed first and kept only if it matches the pattern.
    return LoginClientContextPayload(
        androidId = deviceInfo.androidId,
        osVersion = deviceInfo.androidVersion.takeIf { it != UNKNOWN_VALUE },
        osApiLevel = deviceInfo.sdkVersion,
        osSecurityPatch = securityPatch?.trim()?.takeIf { SECURITY_PATCH_PATTERN.matches(it) },
        manufacturer = deviceInfo.manufacturer.takeIf { it != UNKNOWN_VALUE },
        model = deviceInfo.model.takeIf { it != UNKNOWN_VALUE },
        brand = deviceInfo.brand.takeIf { it != UNKNOWN_VALUE },
        device = deviceInfo.device.takeIf { it != UNKNOWN_VALUE },
        supportedAbis = deviceInfo.supportedAbis.takeIf { it != UNKNOWN_VALUE },
        appVersionName = appVersionName,
        appVersionCode = appVersionCode,
        location = location
    )
}

/**
 * Sentinel compared against DeviceInfo string fields; any field that matches it becomes null.
 */
private val UNKNOWN_VALUE = "未知"
/**
 * Anchored four-two-two digit pattern, so a one-digit month or any trailing text yields null.
 */
private val SECURITY_PATCH_PATTERN = Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")
