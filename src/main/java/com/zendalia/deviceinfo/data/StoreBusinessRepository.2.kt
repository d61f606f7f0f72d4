/*
 * Validates store payloads from the server for basic settings, inventory, retail, shipment and
 * daily prices, and turns them into app data. It also converts that data to and from local cache
 * entities. Every failed check is thrown as ApiResponseException, so callers see one error type
 * for a malformed response. Decimal text is normalized by normalizeServerDecimal, stored in
 * entities as longs scaled by 100 through toHundredthKg and toMinorUnits, and turned back into
 * text by toDecimalText. Retail and shipment records each hold an inventory record whose store id
 * and client request id must equal their own.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreBasicSettingsEntity
import com.zendalia.deviceinfo.data.local.StoreInventorySaveEntity
import com.zendalia.deviceinfo.data.local.StoreTodayPriceEntity
import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.DailyPricePayload
import com.zendalia.deviceinfo.data.network.StoreBasicSettingsPayload
import com.zendalia.deviceinfo.data.network.StoreInventoryPayload
import com.zendalia.deviceinfo.data.network.StoreRetailPayload
import com.zendalia.deviceinfo.data.network.StoreShipmentPayload

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * Bounds used by toSignedServerDecimal: at most 2 fraction digits and 16 integer digits.
 */
private const val MAX_STORE_DECIMAL_SCALE = 2
private const val MAX_STORE_DECIMAL_INTEGER_DIGITS = 16
/**
 * Exclusive upper bound on box counts in retail and shipment records.
 */
private const val MAX_STORE_QUANTITY_EXCLUSIVE = 10_000_000L
/**
 * Remark limit in Unicode code points for submissions; payload remarks are checked against the
 * same literal 200.
 */
private const val MAX_STORE_REMARK_CODE_POINTS = 200
/**
 * One to four digits, optionally followed by a dot and one or two digits, so "12.5" passes while
 * ".5", "12." and "12.345" fail.
 */
private val BOX_WEIGHT_CACHE_PATTERN = Regex("^\\d{1,4}(?:\\.\\d{1,2})?$")
/**
 * Only digits, so a sign or a dot is rejected before parsing; up to 19 digits can still exceed
 * Long range and is caught later.
 */
private val INVENTORY_QUANTITY_PATTERN = Regex("^\\d{1,19}$")
private val STORE_PAYMENT_METHOD_TYPES = setOf("CASH", "WECHAT", "ALIPAY", "CUSTOM_QR", "TEXT")

/**
 * The cache row is always marked "SYNCED", and cachedAt is stored exactly as passed.
 */
fun StoreBasicSettingsPayload.toSyncedEntity(
    cachedAt: Long
): StoreBasicSettingsEntity {
    // The user id must parse as a positive long, but it is only checked and never stored.
    val userId = updatedByUserId.toLongOrNull()
    if (userId == null || userId <= 0L) {
        throw ApiResponseException(IllegalArgumentException("invalid basic settings user id"))
    }
    // For example, "2.50" normalizes to "2.5" and is then stored as 250 hundredths of a kilogram.
    val normalizedWeight = normalizeBoxWeightForCache(boxWeightKg)
    return StoreBasicSettingsEntity(
        storeId = storeId.takeIf(String::isNotBlank)
            ?: throw ApiResponseException(
                IllegalArgumentException("missing basic settings store id")
            ),
        boxWeightHundredthKg = normalizedWeight.toHundredthKg(),
        serverUpdatedAt = parseEpochMillis(updatedAt, "basic settings updatedAt"),
        cachedAtEpochMillis = cachedAt,
        syncStatus = "SYNCED"
    )
}

/**
 * Any status other than "SYNCED" fails through error(), which throws IllegalStateException rather
 * than ApiResponseException.
 */
internal fun StoreBasicSettingsEntity.toBasicSettingsData(): StoreBasicSettingsData =
    StoreBasicSettingsData(
        storeId = storeId,
        boxWeightKg = boxWeightHundredthKg.toDecimalText(),
        syncStatus = when (syncStatus) {
            "SYNCED" -> BasicSettingsSyncStatus.SYNCED
            else -> error("unknown basic settings sync status")
        },
        serverUpdatedAtEpochMillis = serverUpdatedAt
    )

/**
 * Returns the weight as plain text with trailing zeros dropped, or throws ApiResponseException.
 */
internal fun normalizeBoxWeightForCache(value: String): String {
    val normalized = value.trim()
    // The pattern runs on the trimmed text, so surrounding whitespace is allowed but exponent
    // forms such as "1E1" are not.
    if (!BOX_WEIGHT_CACHE_PATTERN.matches(normalized)) {
        throw ApiResponseException(IllegalArgumentException("invalid box weight"))
    }
    val parsed = try {
        normalized.toBigDecimal()
    } catch (exception: Throwable) {
        throw ApiResponseException(exception)
    }
    // "0" and "0.00" match the pattern, so positivity must be checked separately.
    if (parsed.signum() <= 0) {
        throw ApiResponseException(IllegalArgumentException("box weight must be positive"))
    }
    // toPlainString keeps "10" from being printed as "1E+1" after stripTrailingZeros.
    return parsed.stripTrailingZeros().toPlainString()
}

// Two-decimal kilogram text stored as a scaled long.
private fun String.toHundredthKg(): Long = try {
    // For example, "2.5" becomes 250; "2.505" leaves a fraction and longValueExact throws, and
    // that exception is wrapped.
    toBigDecimal().movePointRight(2).longValueExact()
} catch (exception: Throwable) {
    throw ApiResponseException(exception)
}

/**
 * Validates one inventory payload and keeps the parsed id, trimmed remark and normalized balances.
 */
fun StoreInventoryPayload.toInventoryRecordData(): StoreInventoryRecordData {
    val parsedId =
        id.toLongOrNull()?.takeIf { it > 0L }
            ?: throw ApiResponseException(IllegalArgumentException("invalid inventory id"))
    val normalizedRemark = remark.trim()
    // Code points are counted, so a character made of a surrogate pair counts as one.
    if (normalizedRemark.codePointCount(0, normalizedRemark.length) > 200) {
        throw ApiResponseException(IllegalArgumentException("invalid inventory remark"))
    }
    return StoreInventoryRecordData(
        id = parsedId,
        storeId = storeId.takeIf(String::isNotBlank)
            ?: throw ApiResponseException(IllegalArgumentException("missing inventory store id")),
        clientRequestId = clientRequestId.takeIf {
            // The request id is kept in its original text once UUID parsing succeeds.
            runCatching { UUID.fromString(it) }.isSuccess
        } ?: throw ApiResponseException(IllegalArgumentException("invalid inventory request id")),
        recordedAtEpochMillis = parseEpochMillis(recordedAt, "inventory recordedAt"),
        values = StoreInventoryValuesData(
            currentBoxes = currentBoxes.toString(),
            currentLooseItems = normalizeServerDecimal(
                currentLooseItems,
                allowZero = true
            ),
            currentEmptyBoxes = currentEmptyBoxes.toString(),
            cashBalance = normalizeServerDecimal(cashBalance, allowZero = true),
            wechatBalance = normalizeServerDecimal(wechatBalance, allowZero = true),
            alipayBalance = normalizeServerDecimal(alipayBalance, allowZero = true),
            otherBalance = normalizeServerDecimal(otherBalance, allowZero = true)
        ),
        remark = normalizedRemark
    )
}

/**
 * Checks a retail payload and maps it; the business id, user id and createdAt are validated but
 * not returned.
 */
internal fun StoreRetailPayload.toRetailRecordData(): StoreRetailRecordData {
    val parsedId =
        id.toLongOrNull()?.takeIf { it > 0L }
            ?: throw ApiResponseException(IllegalArgumentException("invalid retail id"))
    businessProcessId.toLongOrNull()?.takeIf { it > 0L }
        ?: throw ApiResponseException(IllegalArgumentException("invalid retail business id"))
    recordedByUserId.toLongOrNull()?.takeIf { it > 0L }
        ?: throw ApiResponseException(IllegalArgumentException("invalid retail user id"))
    parseEpochMillis(createdAt, "retail createdAt")
    // Box count and payment reference are checked, and the nested inventory must belong to the
    // same store and request, or the whole record is rejected.
    if (openedBoxes !in 0L until MAX_STORE_QUANTITY_EXCLUSIVE ||
        inventory.storeId != storeId ||
        inventory.clientRequestId != clientRequestId ||
        !isValidStorePaymentReference(paymentMethodKey, paymentMethodType) ||
        paymentMethodName.isBlank()
    ) {
        throw ApiResponseException(IllegalArgumentException("invalid retail inventory relation"))
    }
    // Quantity and unit price must be positive, while both amounts may be zero.
    return StoreRetailRecordData(
        id = parsedId,
        quantityKg = normalizeServerDecimal(quantityKg, allowZero = false),
        retailUnitPrice = normalizeServerDecimal(retailUnitPrice, allowZero = false),
        automaticReceivableAmount = normalizeServerDecimal(
            automaticReceivableAmount,
            allowZero = true
        ),
        receivableAmount = normalizeServerDecimal(receivableAmount, allowZero = true),
        paymentMethodKey = paymentMethodKey,
        paymentMethodType = paymentMethodType,
        paymentMethodName = paymentMethodName,
        openedBoxes = openedBoxes,
        boxWeightKg = normalizeBoxWeightForCache(boxWeightKg),
        inventory = inventory.toInventoryRecordData()
    )
}

// Cash uses the fixed "CASH" key; every other method is referenced by a UUID.
private fun isValidStorePaymentReference(key: String, type: String): Boolean = when (type) {
    in STORE_PAYMENT_METHOD_TYPES -> if (type == "CASH") {
        // A cash method is valid only with the literal key "CASH".
        key == "CASH"
    } else {
        // Every other listed type must have a key that parses as a UUID, and an unlisted type is
        // always invalid.
        runCatching { UUID.fromString(key) }.isSuccess
    }
    else -> false
}

/**
 * Rejects a shipment response unless its prices, amounts and balance versions agree with one
 * another, then maps it with amounts kept as BigDecimal.
 */
internal fun StoreShipmentPayload.toShipmentRecordData(): StoreShipmentRecordData {
    val parsedId = id.toLongOrNull()?.takeIf { it > 0L }
        ?: throw ApiResponseException(IllegalArgumentException("invalid shipment id"))
    businessProcessId.toLongOrNull()?.takeIf { it > 0L }
        ?: throw ApiResponseException(IllegalArgumentException("invalid shipment business id"))
    recordedByUserId.toLongOrNull()?.takeIf { it > 0L }
        ?: throw ApiResponseException(IllegalArgumentException("invalid shipment user id"))
    customerId.toLongOrNull()?.takeIf { it > 0L }
        ?: throw ApiResponseException(IllegalArgumentException("invalid shipment customer id"))
    parseEpochMillis(createdAt, "shipment createdAt")
    val basePrice = BigDecimal(normalizeServerDecimal(baseDeliveryPrice, allowZero = false))
    // The fluctuation may be negative, so it bypasses normalizeServerDecimal, which rejects
    // negatives.
    val fluctuation = customerPriceFluctuation.toSignedServerDecimal()
    val calculatedPrice = BigDecimal(normalizeServerDecimal(deliveryUnitPrice, allowZero = true))
    val calculatedReceivable =
        BigDecimal(normalizeServerDecimal(automaticReceivableAmount, allowZero = true))
    val calculatedManualOffset = BigDecimal(
        normalizeServerDecimal(receivableAmount, allowZero = true)
    )
    // compareTo ignores scale, so 9.5 equals 9.50. For example, a base of 10 and a fluctuation of
    // -0.5 require a price of 9.5, and 3 delivered boxes then require a receivable of 28.5. The
    // balance version must move up by exactly one.
    if (customerMode !in setOf("EXISTING", "NEW") ||
        deliveredBoxes !in 1L until MAX_STORE_QUANTITY_EXCLUSIVE ||
        returnedEmptyBoxes !in 0L until MAX_STORE_QUANTITY_EXCLUSIVE ||
        calculatedPrice.compareTo(basePrice.add(fluctuation)) != 0 ||
        calculatedReceivable.compareTo(
            calculatedPrice.multiply(BigDecimal.valueOf(deliveredBoxes))
        ) != 0 ||
        paymentMethodKey.isBlank() ||
        paymentMethodType !in STORE_PAYMENT_METHOD_TYPES ||
        paymentMethodName.isBlank() ||
        paymentStatus != "PENDING" ||
        version < 1L ||
        balanceVersionBefore < 0L ||
        balanceVersionAfter != balanceVersionBefore + 1L ||
        inventory.storeId != storeId ||
        inventory.clientRequestId != clientRequestId
    ) {
        throw ApiResponseException(IllegalArgumentException("invalid store shipment response"))
    }
    // Only the balance version after the shipment is kept, and the customer id stays in its
    // original text.
    return StoreShipmentRecordData(
        id = parsedId,
        customerId = customerId,
        customerMode = customerMode,
        deliveredBoxes = deliveredBoxes,
        returnedEmptyBoxes = returnedEmptyBoxes,
        deliveryUnitPrice = calculatedPrice,
        automaticReceivableAmount = calculatedReceivable,
        receivableAmount = calculatedManualOffset,
        paymentMethodKey = paymentMethodKey,
        paymentStatus = paymentStatus,
        balanceVersion = balanceVersionAfter,
        inventory = inventory.toInventoryRecordData()
    )
}

/**
 * Parses signed decimal text; precision minus scale counts integer digits, so "-123.45" has 5 - 2
 * = 3.
 */
private fun String.toSignedServerDecimal(): BigDecimal {
    val value = try {
        toBigDecimal()
    } catch (exception: Throwable) {
        throw ApiResponseException(exception)
    }
    if (value.scale() > MAX_STORE_DECIMAL_SCALE ||
        value.precision() - value.scale() > MAX_STORE_DECIMAL_INTEGER_DIGITS
    ) {
        throw ApiResponseException(IllegalArgumentException("invalid signed server decimal"))
    }
    return value.stripTrailingZeros()
}

/**
 * Normalizes a user submission with the same rules as server values, so it compares equal to
 * cached rows.
 */
internal fun StoreInventorySubmissionData.normalizeInventorySubmission():
    StoreInventorySubmissionData {
    val normalizedRemark = remark.trim()
    if (normalizedRemark.codePointCount(0, normalizedRemark.length) >
        MAX_STORE_REMARK_CODE_POINTS
    ) {
        throw ApiResponseException(IllegalArgumentException("inventory remark is too long"))
    }
    return StoreInventorySubmissionData(
        values = StoreInventoryValuesData(
            currentBoxes = normalizeInventoryQuantity(values.currentBoxes),
            currentLooseItems = normalizeServerDecimal(values.currentLooseItems, allowZero = true),
            currentEmptyBoxes = normalizeInventoryQuantity(values.currentEmptyBoxes),
            cashBalance = normalizeServerDecimal(values.cashBalance, allowZero = true),
            wechatBalance = normalizeServerDecimal(values.wechatBalance, allowZero = true),
            alipayBalance = normalizeServerDecimal(values.alipayBalance, allowZero = true),
            otherBalance = normalizeServerDecimal(values.otherBalance, allowZero = true)
        ),
        remark = normalizedRemark
    )
}

/**
 * Returns the count in canonical decimal form or throws ApiResponseException.
 */
private fun normalizeInventoryQuantity(value: String): String {
    val normalized = value.trim()
    if (!INVENTORY_QUANTITY_PATTERN.matches(normalized)) {
        throw ApiResponseException(IllegalArgumentException("invalid inventory quantity"))
    }
    return try {
        // Nineteen digits above Long.MAX_VALUE make toLong throw NumberFormatException, which is
        // wrapped.
        normalized.toLong().toString()
    } catch (exception: Throwable) {
        throw ApiResponseException(exception)
    }
}

/**
 * Counts are compared as text, so the submission must already be normalized; amounts are compared
 * after scaling to hundredths.
 */
private fun StoreInventorySaveEntity.matches(
    submission: StoreInventorySubmissionData
): Boolean = currentBoxes.toString() == submission.values.currentBoxes &&
    currentLooseHundredthKg == submission.values.currentLooseItems.toHundredthKg() &&
    currentEmptyBoxes.toString() == submission.values.currentEmptyBoxes &&
    cashBalanceMinor == submission.values.cashBalance.toMinorUnits() &&
    wechatBalanceMinor == submission.values.wechatBalance.toMinorUnits() &&
    alipayBalanceMinor == submission.values.alipayBalance.toMinorUnits() &&
    otherBalanceMinor == submission.values.otherBalance.toMinorUnits() &&
    remark == submission.remark

/**
 * Builds a cache row from a validated record, storing the server id as text and always marking the
 * row "SYNCED".
 */
internal fun StoreInventoryRecordData.toSyncedInventoryEntity(
    cachedAtEpochMillis: Long
): StoreInventorySaveEntity = StoreInventorySaveEntity(
    storeId = storeId,
    clientRequestId = clientRequestId,
    currentBoxes = values.currentBoxes.toLong(),
    currentLooseHundredthKg = values.currentLooseItems.toHundredthKg(),
    currentEmptyBoxes = values.currentEmptyBoxes.toLong(),
    cashBalanceMinor = values.cashBalance.toMinorUnits(),
    wechatBalanceMinor = values.wechatBalance.toMinorUnits(),
    alipayBalanceMinor = values.alipayBalance.toMinorUnits(),
    otherBalanceMinor = values.otherBalance.toMinorUnits(),
    remark = remark,
    serverRecordId = id.toString(),
    serverRecordedAtEpochMillis = recordedAtEpochMillis,
    cachedAtEpochMillis = cachedAtEpochMillis,
    syncStatus = "SYNCED"
)

/**
 * Rebuilds inventory values as text from the scaled longs; a status other than "SYNCED" throws
 * IllegalStateException.
 */
internal fun StoreInventorySaveEntity.toInventorySaveData():
    StoreInventorySaveData = StoreInventorySaveData(
    values = StoreInventoryValuesData(
        currentBoxes = currentBoxes.toString(),
        currentLooseItems = currentLooseHundredthKg.toDecimalText(),
        currentEmptyBoxes = currentEmptyBoxes.toString(),
        cashBalance = cashBalanceMinor.toDecimalText(),
        wechatBalance = wechatBalanceMinor.toDecimalText(),
        alipayBalance = alipayBalanceMinor.toDecimalText(),
        otherBalance = otherBalanceMinor.toDecimalText()
    ),
    remark = remark,
    syncStatus = when (syncStatus) {
        "SYNCED" -> InventorySyncStatus.SYNCED
        else -> error("unknown inventory sync status")
    }
)

/**
 * The date must be ISO local-date text and the timezone a valid zone id; both are only validated
 * and then kept as the original strings.
 */
private fun DailyPricePayload.toTodayPriceData(): TodayPriceData {
    try {
        LocalDate.parse(priceDate)
    } catch (exception: Throwable) {
        throw ApiResponseException(exception)
    }
    try {
        ZoneId.of(businessTimezone)
    } catch (exception: Throwable) {
        throw ApiResponseException(exception)
    }
    // Blank store or record ids are rejected, and all three prices must be positive.
    return TodayPriceData(
        storeId = storeId.takeIf(String::isNotBlank) ?: throw ApiResponseException(
            IllegalArgumentException("missing price store id")
        ),
        serverRecordId = id.takeIf(String::isNotBlank) ?: throw ApiResponseException(
            IllegalArgumentException("missing price record id")
        ),
        priceDate = priceDate,
        businessTimezone = businessTimezone,
        purchasePrice = normalizeServerDecimal(purchasePrice, allowZero = false),
        deliveryPrice = normalizeServerDecimal(deliveryPrice, allowZero = false),
        retailPrice = normalizeServerDecimal(retailPrice, allowZero = false),
        serverSetAtEpochMillis = parseEpochMillis(setAt, "price setAt")
    )
}

/**
 * Prices are stored in minor units, so "12.5" becomes 1250.
 */
internal fun TodayPriceData.toEntity(cachedAtEpochMillis: Long): StoreTodayPriceEntity =
    StoreTodayPriceEntity(
        storeId = storeId,
        serverRecordId = serverRecordId,
        priceDate = priceDate,
        businessTimezone = businessTimezone,
        purchasePriceMinor = purchasePrice.toMinorUnits(),
        deliveryPriceMinor = deliveryPrice.toMinorUnits(),
        retailPriceMinor = retailPrice.toMinorUnits(),
        serverSetAt = serverSetAtEpochMillis,
        cachedAtEpochMillis = cachedAtEpochMillis
    )

/**
 * Maps a cached price row back to text, so 1250 minor units reads as "12.5".
 */
private fun StoreTodayPriceEntity.toTodayPriceData(): TodayPriceData =
    TodayPriceData(
        storeId = storeId,
        serverRecordId = serverRecordId,
        priceDate = priceDate,
        businessTimezone = businessTimezone,
        purchasePrice = purchasePriceMinor.toDecimalText(),
        deliveryPrice = deliveryPriceMinor.toDecimalText(),
        retailPrice = retailPriceMinor.toDecimalText(),
        serverSetAtEpochMillis = serverSetAt
    )

/**
 * Returns plain decimal text without trailing zeros, for example "1.50" becomes "1.5" and "0.00"
 * with allowZero becomes "0".
 */
fun normalizeServerDecimal(value: String, allowZero: Boolean): String {
    val decimal = try {
        value.toBigDecimal()
    } catch (exception: Throwable) {
        throw ApiResponseException(exception)
    }
    // Scale is taken from the text as written, so "1.500" is rejected though its value fits, while
    // an exponent form such as "1E+3" has negative scale and passes as "1000".
    if (decimal.scale() > 2 || decimal.signum() < 0 || !allowZero && decimal.signum() == 0) {
        throw ApiResponseException(IllegalArgumentException("invalid server decimal"))
    }
    return decimal.stripTrailingZeros().toPlainString()
}

// Two-decimal money text stored as a scaled long.
private fun String.toMinorUnits(): Long = try {
    // For example, "12.34" becomes 1234; more than two decimals or a value beyond Long range
    // throws and is wrapped.
    toBigDecimal().movePointRight(2).longValueExact()
} catch (exception: Throwable) {
    throw ApiResponseException(exception)
}

/**
 * Treats the long as hundredths, so 1234 becomes "12.34", 1200 becomes "12" and 0 becomes "0".
 */
private fun Long.toDecimalText(): String =
    BigDecimal.valueOf(this, 2).stripTrailingZeros().toPlainString()

fun parseEpochMillis(value: String, field: String): Long = try {
    // The text must be an ISO-8601 instant strictly after the epoch; require throws for zero or
    // earlier values.
    Instant.parse(value).toEpochMilli().also { require(it > 0L) }
} catch (exception: Throwable) {
    // Parse and range failures alike are wrapped with the field name so the failing field shows in
    // the message.
    throw ApiResponseException(IllegalArgumentException("invalid $field", exception))
}
