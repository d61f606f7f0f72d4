/*
 * Builds a DeviceInfo from Settings.Secure and Build fields, replacing null or blank values with a
 * fixed placeholder. The Android ID is kept only when it normalizes to sixteen lowercase hex
 * digits. The raw, unnormalized value is hashed with SHA-256 together with the package name and
 * hardware fields to form the app-scoped ID.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

object DeviceInfoProvider {
    fun collect(context: Context): DeviceInfo {
        val rawAndroidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        ).orEmpty()
        // Trimming and lowercasing come first, so " A1B2C3D4E5F60718 " becomes "a1b2c3d4e5f60718"
        // and passes; any other length or character gives null.
        val androidId = rawAndroidId.trim().lowercase()
            .takeIf { it.matches(ANDROID_ID_PATTERN) }
        val manufacturer = Build.MANUFACTURER.orUnknown()
        val brand = Build.BRAND.orUnknown()
        val model = Build.MODEL.orUnknown()
        val device = Build.DEVICE.orUnknown()
        // Joined with the default ", " separator, e.g. "arm64-v8a, armeabi-v7a"; an empty or
        // all-blank array gives the placeholder.
        val supportedAbis = Build.SUPPORTED_ABIS
            .filter { it.isNotBlank() }
            .joinToString()
            .ifBlank { UNKNOWN_VALUE }

        return DeviceInfo(
            systemName = "Android",
            androidVersion = Build.VERSION.RELEASE.orUnknown(),
            sdkVersion = Build.VERSION.SDK_INT,
            manufacturer = manufacturer,
            brand = brand,
            model = model,
            device = device,
            supportedAbis = supportedAbis,
            androidId = androidId,
            appScopedDeviceId = createAppScopedDeviceId(
                packageName = context.packageName,
                androidIdSource = rawAndroidId,
                manufacturer = manufacturer,
                model = model,
                device = device,
            ),
        )
    }

    private fun createAppScopedDeviceId(
        packageName: String,
        androidIdSource: String,
        manufacturer: String,
        model: String,
        device: String,
    ): String {
        // Parts are joined with "|"; a missing Android ID contributes an empty part, so the hash
        // then depends only on the package and hardware fields.
        val source = listOf(
            packageName,
            androidIdSource,
            manufacturer,
            model,
            device,
        ).joinToString(ID_PART_SEPARATOR)

        // The 32 digest bytes become 64 lowercase hex characters, since %02x pads each byte to two
        // digits and formats it as unsigned.
        return MessageDigest
            .getInstance(SHA_256)
            .digest(source.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private fun String?.orUnknown(): String =
        this?.trim()?.takeIf { it.isNotBlank() } ?: UNKNOWN_VALUE

    private val ANDROID_ID_PATTERN = Regex("^[0-9a-f]{16}$")
    private const val ID_PART_SEPARATOR = "|"
    private const val SHA_256 = "SHA-256"
    private const val UNKNOWN_VALUE = "未知"
}
