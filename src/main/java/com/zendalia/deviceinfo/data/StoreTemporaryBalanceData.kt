/*
 * Turns a server store temporary balance payload into a StoreTemporaryBalanceRecordData, throwing
 * ApiResponseException on any inconsistency. It parses IDs, timestamp, type and decimals first. It
 * then checks the arithmetic linking amount, fund balances, cash balances and versions. Finally,
 * the converted inventory snapshot must agree with the resulting balances.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.StoreTemporaryBalancePayload
import java.math.BigDecimal

internal fun StoreTemporaryBalancePayload.toStoreTemporaryBalanceRecordData(): StoreTemporaryBalanceRecordData {
    val balanceId = id.toLongOrNull()?.takeIf { it > 0L }
        ?: throw ApiResponseException(IllegalArgumentException("invalid store balance id"))
    // Business, user and createdAt are parsed only to validate them; their values are not kept in
    // the result.
    businessProcessId.toLongOrNull()?.takeIf { it > 0L }
        ?: throw ApiResponseException(IllegalArgumentException("invalid store balance business"))
    createdByUserId.toLongOrNull()?.takeIf { it > 0L }
        ?: throw ApiResponseException(IllegalArgumentException("invalid store balance user"))
    parseEpochMillis(createdAt, "store temporary balance createdAt")
    // The type decides whether amount is added to or subtracted from the fund balance.
    if (type != "INCOME" && type != "EXPENSE") {
        throw ApiResponseException(IllegalArgumentException("invalid store balance type"))
    }
    val trimmedPurpose = purpose.trim()
    val trimmedRemark = remark.trim()
    val amountValue = BigDecimal(normalizeServerDecimal(amount, allowZero = false))
    val beforeValue = BigDecimal(normalizeServerDecimal(cashBalanceBefore, allowZero = true))
    val afterValue = BigDecimal(normalizeServerDecimal(cashBalanceAfter, allowZero = true))
    val paymentMethodLabels = mapOf("CASH" to "现金", "WECHAT" to "微信", "ALIPAY" to "支付宝", "OTHER" to "其他")
    // Empty fund fields fall back to the cash balances, but non-cash methods with empty fund
    // fields are rejected below, so the fallback only takes effect for CASH.
    val fundBeforeValue = BigDecimal(normalizeServerDecimal(fundBalanceBefore.ifEmpty { cashBalanceBefore }, allowZero = true))
    val fundAfterValue = BigDecimal(normalizeServerDecimal(fundBalanceAfter.ifEmpty { cashBalanceAfter }, allowZero = true))
    val expectedAfter =
        if (type == "INCOME") fundBeforeValue.add(amountValue) else fundBeforeValue.subtract(amountValue)
    // Example: INCOME of 50 with fund before 200 expects fund after 250; via CASH the cash after
    // must also be 250, otherwise it must equal cash before.
    val expectedCashAfter = if (paymentMethodType == "CASH") expectedAfter else beforeValue
    // Purpose must be nonblank with at most 100 code points and remark at most 300, the name must
    // match the type's label, balances must be nonnegative, and versions must step by exactly one,
    // e.g. 3 to 4.
    if (trimmedPurpose.isEmpty() ||
        trimmedPurpose.codePointCount(0, trimmedPurpose.length) > 100 ||
        trimmedRemark.codePointCount(0, trimmedRemark.length) > 300 ||
        paymentMethodName != paymentMethodLabels[paymentMethodType] ||
        (paymentMethodType != "CASH" && (fundBalanceBefore.isEmpty() || fundBalanceAfter.isEmpty())) ||
        (paymentMethodType == "CASH" && fundBeforeValue.compareTo(beforeValue) != 0) ||
        fundAfterValue.compareTo(expectedAfter) != 0 || fundAfterValue.signum() < 0 ||
        fundVersionBefore < 1L || fundVersionAfter != fundVersionBefore + 1L ||
        afterValue.compareTo(expectedCashAfter) != 0 || afterValue.signum() < 0 ||
        inventory.storeId != storeId || inventory.clientRequestId != clientRequestId
    ) {
        throw ApiResponseException(IllegalArgumentException("invalid store balance snapshot"))
    }
    val inventoryData = inventory.toInventoryRecordData()
    val paymentMethodBalance = when (paymentMethodType) {
        "WECHAT" -> inventoryData.values.wechatBalance
        "ALIPAY" -> inventoryData.values.alipayBalance
        "CASH" -> inventoryData.values.cashBalance
        else -> inventoryData.values.otherBalance
    }
    // Inventory must show the same cash balance and the same balance for the method; unknown types
    // use otherBalance.
    if (BigDecimal(inventoryData.values.cashBalance).compareTo(afterValue) != 0 ||
        BigDecimal(paymentMethodBalance).compareTo(fundAfterValue) != 0
    ) {
        throw ApiResponseException(IllegalArgumentException("store balance inventory mismatch"))
    }
    return StoreTemporaryBalanceRecordData(
        id = balanceId,
        type = type,
        purpose = trimmedPurpose,
        amount = amountValue,
        remark = trimmedRemark,
        cashBalanceBefore = beforeValue,
        cashBalanceAfter = afterValue,
        fundVersionBefore = fundVersionBefore,
        fundVersionAfter = fundVersionAfter,
        inventory = inventoryData,
        paymentMethodType = paymentMethodType
    )
}
