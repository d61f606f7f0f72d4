/*
 * Converts server payloads for a store's pending collections into app data, and throws
 * ApiResponseException wrapping an IllegalArgumentException for any payload that breaks its rules.
 * The summary and list conversions first check that the payload belongs to the active store and
 * that its counts agree. Each list item is then validated field by field, its difference decisions
 * are cross-checked, and its decimals, adjustments and timestamp are parsed. Conversion is
 * all-or-nothing, so one bad item fails the whole list.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.CustomerDeliveryAdjustmentPayload
import com.zendalia.deviceinfo.data.network.StorePendingCollectionListPayload
import com.zendalia.deviceinfo.data.network.StorePendingCollectionPayload
import com.zendalia.deviceinfo.data.network.StorePendingCollectionSummaryPayload
import java.math.BigDecimal
import java.util.UUID

/**
 * The only sourceType values an item may carry; any other value fails the item check.
 */
private val PENDING_COLLECTION_SOURCES = setOf(
    "CUSTOMER_DELIVERY",
    "STORE_SHIPMENT",
    "DELIVERY_COLLECTION"
)

/**
 * The accepted paymentMethodType values; "UNSELECTED" and "CASH" also get their own key rules in
 * isValidPendingCollectionPaymentReference.
 */
private val PENDING_COLLECTION_PAYMENT_METHODS = setOf(
    "CASH",
    "WECHAT",
    "ALIPAY",
    "CUSTOM_QR",
    "TEXT",
    "UNSELECTED"
)

internal fun StorePendingCollectionSummaryPayload.toPendingCollectionSummaryData(
    activeStoreId: String
): StorePendingCollectionSummaryData {
    // The counts are summed as Long so the range test below sees real totals: 2_000_000_000 +
    // 500_000_000 = 2_500_000_000 is over Int.MAX_VALUE and is rejected rather than wrapping
    // negative.
    val total = deliveryCount.toLong() + shipmentCount.toLong()
    if (
        storeId != activeStoreId ||
        deliveryCount < 0 ||
        shipmentCount < 0 ||
        total > Int.MAX_VALUE.toLong() ||
        totalCount.toLong() != total
    ) {
        throw ApiResponseException(
            IllegalArgumentException("invalid pending collection summary")
        )
    }
    // The server's totalCount is not kept, because StorePendingCollectionSummaryData recomputes it
    // from the two counts, which the checks above keep within Int.
    return StorePendingCollectionSummaryData(
        deliveryCount = deliveryCount,
        shipmentCount = shipmentCount
    )
}

internal fun StorePendingCollectionListPayload.toPendingCollectionData(
    activeStoreId: String
): List<StorePendingCollectionData> {
    // totalCount must equal the number of items actually sent, so three items with totalCount 4
    // are rejected before any item is converted.
    if (
        storeId != activeStoreId ||
        totalCount < 0 ||
        totalCount != collections.size
    ) {
        throw ApiResponseException(
            IllegalArgumentException("invalid pending collection list")
        )
    }
    // Any item that fails its own checks throws here, so a partial list is never returned.
    return collections.map { item -> item.toPendingCollectionData() }
}

private fun StorePendingCollectionPayload.toPendingCollectionData(): StorePendingCollectionData {
    val parsedPaymentAmount = parsePendingCollectionDecimal(
        value = paymentAmount,
        allowNegative = false
    )
    val parsedAmountDifference = parsePendingCollectionDecimal(
        value = amountDifference,
        allowNegative = true
    )
    // A handling must be present exactly when its difference is nonzero: an emptyBoxDifference of
    // 2 needs an emptyBoxHandling, and an amountDifference of 0.00 must have no amountHandling.
    // compareTo treats 0 and 0.00 as equal. Remarks are allowed only with IGNORE or a non-LEDGER
    // amount handling, must already be trimmed, and are capped at 300 chars. A STORE_SHIPMENT may
    // carry differences only when its method is UNSELECTED and it has an automatic amount;
    // otherwise every difference field must be empty.
    val validHandling = (emptyBoxHandling == null || emptyBoxHandling in setOf("LEDGER", "IGNORE")) &&
        (amountHandling == null || amountHandling in setOf("LEDGER", "BREAKAGE", "RETURN_REFUND", "OTHER")) &&
        (emptyBoxDifference != 0L) == (emptyBoxHandling != null) &&
        (parsedAmountDifference.compareTo(BigDecimal.ZERO) != 0) == (amountHandling != null) &&
        (emptyBoxHandling == "IGNORE" || emptyBoxRemark.isEmpty()) &&
        (amountHandling in setOf("BREAKAGE", "RETURN_REFUND", "OTHER") || amountRemark.isEmpty()) &&
        emptyBoxRemark == emptyBoxRemark.trim() &&
        emptyBoxRemark.length <= 300 &&
        amountRemark == amountRemark.trim() &&
        amountRemark.length <= 300 &&
        (sourceType in setOf("CUSTOMER_DELIVERY", "DELIVERY_COLLECTION") ||
            (sourceType == "STORE_SHIPMENT" &&
                paymentMethodType == "UNSELECTED" &&
                automaticPaymentAmount.isNotBlank()) ||
            (
                emptyBoxDifference == 0L &&
                    parsedAmountDifference.compareTo(BigDecimal.ZERO) == 0 &&
                    emptyBoxHandling == null &&
                    emptyBoxRemark.isEmpty() &&
                    amountHandling == null &&
                    amountRemark.isEmpty()
                ))
    // customerId must parse as a Long of at least 1, so "0", "-5" and "abc" all fail.
    if (
        sourceType !in PENDING_COLLECTION_SOURCES ||
        sourceKey.isBlank() ||
        customerId.toLongOrNull()?.let { it >= 1L } != true ||
        customerName.isBlank() ||
        deliveredBoxes < 0 ||
        returnedEmptyBoxes < 0 ||
        paymentMethodType !in PENDING_COLLECTION_PAYMENT_METHODS ||
        paymentMethodName.isBlank() ||
        !isValidPendingCollectionPaymentReference(
            paymentMethodKey = paymentMethodKey,
            paymentMethodType = paymentMethodType
        ) ||
        operatorName.isBlank() ||
        version < 1L
    ) {
        throw ApiResponseException(
            IllegalArgumentException("invalid pending collection item")
        )
    }
    // This runs after the field checks, so an item with an unknown sourceType reports the item
    // error, not the decision error.
    if (!validHandling) {
        throw ApiResponseException(
            IllegalArgumentException("invalid pending collection difference decision")
        )
    }
    // Pairs the revision flag with the optional automatic amount; a blank amount becomes null
    // instead of failing to parse.
    val revisionDetails = revisionSupported to automaticPaymentAmount.takeIf { it.isNotBlank() }?.let {
        parsePendingCollectionDecimal(it, allowNegative = false)
    }
    return StorePendingCollectionData(
        sourceType = sourceType,
        sourceKey = sourceKey,
        customerId = customerId,
        customerName = customerName.trim(),
        deliveredBoxes = deliveredBoxes,
        returnedEmptyBoxes = returnedEmptyBoxes,
        paymentMethodType = paymentMethodType,
        paymentMethodName = paymentMethodName.trim(),
        paymentMethodKey = paymentMethodKey,
        paymentInformation = paymentInformation,
        paymentQrPublicUrl = paymentQrPublicUrl,
        paymentAmount = parsedPaymentAmount,
        deliveryTotalAmount = deliveryTotalAmount.takeIf { it.isNotBlank() }?.let {
            parsePendingCollectionDecimal(
                value = it,
                allowNegative = false
            )
        },
        depositAmount = depositAmount.takeIf { it.isNotBlank() }?.let {
            // The deposit goes through normalizeServerDecimal with allowZero false instead of the
            // local parser, so its text rules come from that function.
            BigDecimal(normalizeServerDecimal(value = it, allowZero = false))
        },
        emptyBoxDifference = emptyBoxDifference,
        amountDifference = parsedAmountDifference,
        emptyBoxHandling = emptyBoxHandling,
        emptyBoxRemark = emptyBoxRemark,
        amountHandling = amountHandling,
        amountRemark = amountRemark,
        automaticPaymentAmount = revisionDetails.second,
        revisionSupported = revisionDetails.first,
        returnRefund = returnRefund?.requireAdjustmentType("RETURN_REFUND")?.toAdjustmentData(),
        breakage = breakage?.requireAdjustmentType("BREAKAGE")?.toAdjustmentData(),
        depositDeductionAmount = parsePendingCollectionDecimal(
            value = depositDeductionAmount,
            allowNegative = false
        ),
        completionRemark = completionRemark,
        operatorName = operatorName.trim(),
        version = version,
        createdAtEpochMillis = parseEpochMillis(
            value = createdAt,
            field = "pending collection createdAt"
        )
    )
}

/**
 * Malformed text is rethrown as ApiResponseException. Values may have at most 2 decimals and 16
 * integer digits: "12.345" fails on scale, and "12.50" passes and comes back as 12.5. Trailing
 * zeros are stripped only after the checks, so "1.500" fails even though it equals 1.5.
 */
private fun parsePendingCollectionDecimal(
    value: String,
    allowNegative: Boolean
): BigDecimal {
    val decimal = runCatching { BigDecimal(value) }.getOrElse {
        throw ApiResponseException(it)
    }
    if (
        (!allowNegative && decimal.signum() < 0) ||
        decimal.scale() > 2 ||
        decimal.precision() - decimal.scale() > 16
    ) {
        throw ApiResponseException(
            IllegalArgumentException("invalid pending collection decimal")
        )
    }
    return decimal.stripTrailingZeros()
}

/**
 * Returns the same payload so the call can chain straight into toAdjustmentData.
 */
private fun CustomerDeliveryAdjustmentPayload.requireAdjustmentType(
    expected: String
): CustomerDeliveryAdjustmentPayload {
    if (adjustmentType != expected) {
        throw ApiResponseException(
            IllegalArgumentException(
                "invalid pending collection adjustment type"
            )
        )
    }
    return this
}

private fun CustomerDeliveryAdjustmentPayload.toAdjustmentData(): CustomerDeliveryAdjustmentData {
    // A blank weight means none was given, so it becomes null rather than a parse error.
    val parsedReturnWeight = returnWeightKg.takeIf { it.isNotBlank() }?.let {
        parsePendingCollectionReturnWeight(it)
    }
    // Return refunds need a weight and no reason; breakage takes neither weight nor empty boxes.
    if (
        returnedEmptyBoxes < 0 ||
        returnedEmptyBoxes >= 10_000_000 ||
        (adjustmentType == "RETURN_REFUND" &&
            (parsedReturnWeight == null || reason.isNotEmpty())) ||
        (adjustmentType == "BREAKAGE" &&
            (parsedReturnWeight != null ||
                returnedEmptyBoxes != 0 ||
                reason.codePointCount(0, reason.length) > 300))
    ) {
        throw ApiResponseException(
            IllegalArgumentException("invalid pending collection adjustment")
        )
    }
    return CustomerDeliveryAdjustmentData(
        type = adjustmentType,
        returnWeightKg = parsedReturnWeight,
        returnedEmptyBoxes = returnedEmptyBoxes,
        deductionAmount = BigDecimal(
            normalizeServerDecimal(value = deductionAmount, allowZero = adjustmentType == "BREAKAGE")
        ),
        reason = reason
    )
}

/**
 * The weight must be positive, with at most 2 decimals and 7 integer digits. Trailing zeros are
 * stripped before checking, so unlike amounts "1.500" passes as 1.5.
 */
private fun parsePendingCollectionReturnWeight(
    value: String
): BigDecimal {
    val parsedValue = runCatching {
        BigDecimal(value).stripTrailingZeros()
    }.getOrElse { throw ApiResponseException(it) }
    if (
        parsedValue.signum() <= 0 ||
        parsedValue.scale() > 2 ||
        parsedValue.precision() - parsedValue.scale() > 7
    ) {
        throw ApiResponseException(
            IllegalArgumentException(
                "invalid pending collection return weight"
            )
        )
    }
    return parsedValue
}

/**
 * UNSELECTED requires a blank key, CASH requires the literal key "CASH", and every other type
 * needs a key that parses as a UUID.
 */
private fun isValidPendingCollectionPaymentReference(
    paymentMethodKey: String,
    paymentMethodType: String
): Boolean = when (paymentMethodType) {
    "UNSELECTED" -> paymentMethodKey.isBlank()
    "CASH" -> paymentMethodKey == "CASH"
    else -> runCatching { UUID.fromString(paymentMethodKey) }.isSuccess
}
