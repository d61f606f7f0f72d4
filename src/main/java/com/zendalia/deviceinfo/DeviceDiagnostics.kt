/*
 * Builds a ClientDeviceContextPayload by combining collected device information with the installed
 * package's version name and build number.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.os.Build
import com.zendalia.deviceinfo.data.network.ClientDeviceContextPayload

fun collectInstalledSoftwareVersion(context: Context): InstalledSoftwareVersion {
    // Any failure while reading package info yields a fixed fallback version pair; a null
    // versionName on its own falls back to the same name.
    return runCatching {
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            0,
        )
        // longVersionCode exists from API 28; older releases use the deprecated int versionCode
        // widened to Long.
        val buildNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        InstalledSoftwareVersion(
            versionName = packageInfo.versionName ?: "3.1.3",
            buildNumber = buildNumber,
        )
    }.getOrDefault(
        InstalledSoftwareVersion(
            versionName = "3.1.3",
            buildNumber = 311L,
        ),
    )
}

fun collectClientDeviceContext(context: Context): ClientDeviceContextPayload {
    return createClientDeviceContext(
        info = DeviceInfoProvider.collect(context),
        version = collectInstalledSoftwareVersion(context),
    )
}

fun createClientDeviceContext(
    info: DeviceInfo,
    version: InstalledSoftwareVersion,
): ClientDeviceContextPayload {
    // Fields map one-to-one: osVersion comes from androidVersion, and the software fields come
    // from the version object.
    return ClientDeviceContextPayload(
        systemName = info.systemName,
        osVersion = info.androidVersion,
        osApiLevel = info.sdkVersion,
        manufacturer = info.manufacturer,
        brand = info.brand,
        model = info.model,
        device = info.device,
        supportedAbis = info.supportedAbis,
        appVersionName = version.versionName,
        appVersionCode = version.buildNumber,
    )
}
