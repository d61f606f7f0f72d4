/*
 * Holds the limits, validation, id allocation and JSON persistence for the payment settings state.
 * Encoding, decoding, the configured check and image syncing all pass the state through
 * sanitizePaymentManagementState, so the state keeps trimmed text, bounded lists and no duplicate
 * ids or names. Upload targets give each QR image a business key, and
 * applySynchronizedPaymentImages later uses that key to write returned URIs back.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.validStoreCollectionChannels
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal const val MAX_CUSTOM_PAYMENT_QR_CODES = 12

internal const val MAX_OTHER_PAYMENT_METHODS = 20

internal const val PAYMENT_NAME_MAX_LENGTH = 30

internal const val PAYMENT_CONTENT_MAX_LENGTH = 500

/**
 * Unknown keys in stored JSON are skipped instead of failing the decode. Default values are always
 * written, so every field appears in the payload.
 */
private val PAYMENT_MANAGEMENT_JSON = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

internal fun BuiltInPaymentChannel.toUploadTarget(): PaymentQRUploadTarget = when (this) {
    BuiltInPaymentChannel.WECHAT -> PaymentQRUploadTarget(
        channelType = "WECHAT",
        channelKey = "wechat",
    )
    BuiltInPaymentChannel.ALIPAY -> PaymentQRUploadTarget(
        channelType = "ALIPAY",
        channelKey = "alipay",
    )
}

/**
 * Keys follow the custom-<id> pattern that applySynchronizedPaymentImages looks up. require throws
 * IllegalArgumentException for an id of zero or less, which sanitizing would drop anyway.
 */
internal fun customPaymentQRUploadTarget(id: Long): PaymentQRUploadTarget {
    require(id > 0L)
    return PaymentQRUploadTarget(channelType = "CUSTOM", channelKey = "custom-$id")
}

internal fun hasConfiguredPaymentMethod(state: PaymentManagementState): Boolean {
    val safeState = sanitizePaymentManagementState(state)
    // Because && binds tighter than ||, collection channels count only when the protocol version
    // is at least 1. Any non-blank built-in QR URI or any surviving list entry also makes this
    // true.
    return safeState.collectionChannelProtocolVersion >= 1 &&
        validStoreCollectionChannels(safeState.collectionChannels) ||
        safeState.wechatQrCodeUri.isNotBlank() ||
        safeState.alipayQrCodeUri.isNotBlank() ||
        safeState.customQrCodes.isNotEmpty() ||
        safeState.otherPaymentMethods.isNotEmpty()
}

internal fun validateCustomPaymentQrCode(
    name: String,
    imageUri: String,
    existingNames: List<String>,
    originalName: String? = null,
): PaymentEntryValidationError? {
    validatePaymentName(name, existingNames, originalName)?.let { return it }
    return if (imageUri.isBlank()) {
        PaymentEntryValidationError.QR_CODE_REQUIRED
    } else {
        null
    }
}

internal fun validateOtherPaymentMethod(
    name: String,
    content: String,
    existingNames: List<String>,
    originalName: String? = null,
): PaymentEntryValidationError? {
    validatePaymentName(name, existingNames, originalName)?.let { return it }
    val trimmedContent = content.trim()
    return when {
        trimmedContent.isEmpty() -> PaymentEntryValidationError.CONTENT_REQUIRED
        trimmedContent.length > PAYMENT_CONTENT_MAX_LENGTH ->
            PaymentEntryValidationError.CONTENT_TOO_LONG

        else -> null
    }
}

/**
 * Prefers the current time but never returns an existing id or a value below 1. With ids [5, 1000]
 * and now 900 the result is 1001; with no ids and now 0 it is 1.
 */
internal fun resolveNextPaymentConfigurationId(
    existingIds: List<Long>,
    nowEpochMillis: Long,
): Long {
    val currentMaxId = existingIds.maxOrNull() ?: 0L
    return nowEpochMillis
        .coerceAtLeast(currentMaxId + 1L)
        .coerceAtLeast(1L)
}

internal fun encodePaymentManagementState(state: PaymentManagementState): String =
    PAYMENT_MANAGEMENT_JSON.encodeToString(sanitizePaymentManagementState(state))

/**
 * Blank payloads and any exception thrown while decoding both fall back to the default state.
 */
internal fun decodePaymentManagementState(payload: String): PaymentManagementState {
    if (payload.isBlank()) return PaymentManagementState()
    return runCatching {
        sanitizePaymentManagementState(
            PAYMENT_MANAGEMENT_JSON.decodeFromString<PaymentManagementState>(payload),
        )
    }.getOrDefault(PaymentManagementState())
}

/**
 * Enabled flags switch off when their URI is blank. In each list, entries with a non-positive id
 * or a blank field are dropped and text is trimmed and cut to length. The first entry is kept per
 * id, then per lowercased name, and only then is the list capped, so names that match only after
 * truncation also collapse.
 */
internal fun sanitizePaymentManagementState(state: PaymentManagementState): PaymentManagementState = state.copy(
    wechatEnabled = state.wechatEnabled && state.wechatQrCodeUri.isNotBlank(),
    wechatQrCodeUri = state.wechatQrCodeUri.trim(),
    alipayEnabled = state.alipayEnabled && state.alipayQrCodeUri.isNotBlank(),
    alipayQrCodeUri = state.alipayQrCodeUri.trim(),
    customQrCodes = state.customQrCodes
        .asSequence()
        .filter { it.id > 0L && it.name.isNotBlank() && it.imageUri.isNotBlank() }
        .map { it.copy(name = it.name.trim().take(PAYMENT_NAME_MAX_LENGTH), imageUri = it.imageUri.trim()) }
        .distinctBy { it.id }
        .distinctBy { it.name.lowercase() }
        .take(MAX_CUSTOM_PAYMENT_QR_CODES)
        .toList(),
    otherPaymentMethods = state.otherPaymentMethods
        .asSequence()
        .filter { it.id > 0L && it.name.isNotBlank() && it.content.isNotBlank() }
        .map {
            it.copy(
                name = it.name.trim().take(PAYMENT_NAME_MAX_LENGTH),
                content = it.content.trim().take(PAYMENT_CONTENT_MAX_LENGTH),
            )
        }
        .distinctBy { it.id }
        .distinctBy { it.name.lowercase() }
        .take(MAX_OTHER_PAYMENT_METHODS)
        .toList(),
)

/**
 * Replaces URIs whose business key is in the map and keeps the rest. Re-sanitizing means a blank
 * replacement disables that built-in channel or removes that custom code.
 */
internal fun applySynchronizedPaymentImages(
    state: PaymentManagementState,
    imagesByBusinessKey: Map<String, String>,
): PaymentManagementState = sanitizePaymentManagementState(
    state.copy(
        wechatQrCodeUri = imagesByBusinessKey["wechat"] ?: state.wechatQrCodeUri,
        alipayQrCodeUri = imagesByBusinessKey["alipay"] ?: state.alipayQrCodeUri,
        customQrCodes = state.customQrCodes.map { qrCode ->
            imagesByBusinessKey["custom-${qrCode.id}"]?.let { qrCode.copy(imageUri = it) } ?: qrCode
        },
    ),
)

private fun validatePaymentName(
    name: String,
    existingNames: List<String>,
    originalName: String?,
): PaymentEntryValidationError? {
    val trimmedName = name.trim()
    return when {
        trimmedName.isEmpty() -> PaymentEntryValidationError.NAME_REQUIRED
        trimmedName.length > PAYMENT_NAME_MAX_LENGTH -> PaymentEntryValidationError.NAME_TOO_LONG
        // A case-insensitive match is a duplicate unless it also matches originalName, so an
        // edited entry may keep or recase its own name. With a null originalName every match
        // counts, since the trimmed name is non-empty at this point.
        existingNames.any {
            it.equals(trimmedName, ignoreCase = true) &&
                !it.equals(originalName.orEmpty(), ignoreCase = true)
        } -> PaymentEntryValidationError.NAME_DUPLICATE

        else -> null
    }
}
