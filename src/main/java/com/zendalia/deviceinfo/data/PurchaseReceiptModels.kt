/*
 * Turns a filled-in receipt form into the network request, and turns network receipt payloads into
 * validated store receipts. Work-item payloads resolve their prepayment and payment details first,
 * then hand them to the record conversion. Each nested detail is cross-checked against the
 * amounts, method and status of its parent record. When a detail is absent, it is rebuilt from the
 * record's own fields. Every check uses require, so a payload that breaks a rule throws
 * IllegalArgumentException rather than yielding a partial receipt.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryCompletionLocation
import com.zendalia.deviceinfo.data.network.PurchaseReceiptPayload
import com.zendalia.deviceinfo.data.network.PurchaseReceiptPaymentDetailPayload
import com.zendalia.deviceinfo.data.network.PurchaseReceiptPrepaymentDetailPayload
import com.zendalia.deviceinfo.data.network.PurchaseReceiptRequest
import com.zendalia.deviceinfo.data.network.PurchaseReceiptWorkItemPayload
import java.math.BigDecimal
import java.time.Instant

/**
 * Amounts are sent as plain decimal strings with no trailing zeros, so 12.50 becomes "12.5" and
 * 100 stays "100" rather than "1E+2". Remarks are sent trimmed.
 */
fun PurchaseReceiptInput.toRequest(): PurchaseReceiptRequest = PurchaseReceiptRequest(
    clientRequestId = clientRequestId,
    expectedVersion = expectedVersion,
    emptyBoxReleaseId = emptyBoxReleaseId,
    receivedBoxes = receivedBoxes,
    returnedEmptyBoxes = returnedEmptyBoxes,
    paymentAmount = paymentAmount.stripTrailingZeros().toPlainString(),
    paymentMethod = paymentMethod,
    expectedUnitPrice = expectedUnitPrice.stripTrailingZeros().toPlainString(),
    emptyBoxHandling = emptyBoxHandling,
    emptyBoxRemark = emptyBoxRemark.trim(),
    amountHandling = amountHandling,
    amountRemark = amountRemark.trim(),
    paymentPayer = paymentPayer,
    paymentOptionId = paymentOptionId,
    expectedPaymentProfileVersion = expectedPaymentProfileVersion,
    storeTransfer = storeTransfer,
    storePaymentDefault = storePaymentDefault,
    receiptLocation = receiptLocation
)

fun PurchaseReceiptWorkItemPayload.toStorePurchaseReceipt(): StorePurchaseReceipt {
    // The customer name must be non-blank and already trimmed, so " Li" is rejected rather than
    // silently corrected.
    require(customerName.isNotBlank() && customerName == customerName.trim())
    // A detail sent by the server is validated against the record, and only a missing one falls
    // back to values derived from the record.
    val resolvedPrepayment = prepaymentDetail?.toStoreDetail(record)
        ?: record.legacyPrepaymentDetail()
    val resolvedPayment = paymentDetail?.toStoreDetail(record)
        ?: record.legacyPaymentDetail()
    // The record conversion has no customerHasLocation parameter, so the flag is applied
    // afterwards with copy.
    return record.toStorePurchaseReceipt(
        customerName, applicantName, remark, resolvedPrepayment, resolvedPayment
    ).copy(customerHasLocation = customerHasLocation)
}

fun PurchaseReceiptPayload.toStorePurchaseReceipt(
    customerName: String,
    applicantName: String = "",
    customerRemark: String = "",
    prepaymentDetail: StorePurchaseReceiptPrepaymentDetail = legacyPrepaymentDetail(),
    paymentDetail: StorePurchaseReceiptPaymentDetail = legacyPaymentDetail()
): StorePurchaseReceipt {
    // Both ids must parse as a positive Long, so "0", "-3" and "abc" all fail.
    require(id.toLongOrNull()?.let { it > 0 } == true)
    require(emptyBoxReleaseId.toLongOrNull()?.let { it > 0 } == true)
    // Box counts must fall in 0 to 9,999,999 inclusive.
    require(receivedBoxes in 0..9_999_999 && returnedEmptyBoxes in 0..9_999_999)
    require(paymentMethod in PAYMENT_METHODS && paymentStatus in PAYMENT_STATUSES)
    require(taskVersion > 0)
    // Amount strings and createdAt are parsed here, so a malformed decimal throws
    // NumberFormatException and a bad timestamp throws DateTimeParseException.
    return StorePurchaseReceipt(
        id = id, receiptKey = receiptKey, emptyBoxReleaseId = emptyBoxReleaseId,
        taskKey = taskKey, customerId = customerId, customerName = customerName,
        releasedEmptyBoxes = releasedEmptyBoxes, receivedBoxes = receivedBoxes,
        returnedEmptyBoxes = returnedEmptyBoxes, unitPrice = BigDecimal(unitPrice),
        goodsAmount = BigDecimal(goodsAmount), prepaymentAmount = BigDecimal(prepaymentAmount),
        paymentAmount = BigDecimal(paymentAmount), paymentMethod = paymentMethod,
        paymentStatus = paymentStatus, emptyBoxDifference = emptyBoxDifference,
        amountDifference = BigDecimal(amountDifference), emptyBoxHandling = emptyBoxHandling,
        amountHandling = amountHandling, emptyBoxRemark = emptyBoxRemark, amountRemark = amountRemark,
        applicantName = applicantName.trim(), customerRemark = customerRemark.trim(),
        prepaymentDetail = prepaymentDetail, paymentDetail = paymentDetail,
        taskVersion = taskVersion, createdAt = Instant.parse(createdAt),
        netDepositAmount = BigDecimal(netDepositAmount)
    )
}

private fun PurchaseReceiptPrepaymentDetailPayload.toStoreDetail(
    record: PurchaseReceiptPayload
): StorePurchaseReceiptPrepaymentDetail {
    val requested = BigDecimal(requestedAmount)
    val applied = BigDecimal(appliedAmount)
    require(requested >= BigDecimal.ZERO && applied >= BigDecimal.ZERO)
    // compareTo ignores scale, so an applied "10.0" matches a record "10", whereas equals would
    // reject it.
    require(applied.compareTo(BigDecimal(record.prepaymentAmount)) == 0)
    require(status in PREPAYMENT_STATUSES)
    // NONE means nothing was requested, which needs a zero amount and no method; any other status
    // needs a positive amount and a known method.
    if (status == "NONE") {
        require(requested.compareTo(BigDecimal.ZERO) == 0 && method == null)
    } else {
        require(requested > BigDecimal.ZERO && method in PAYMENT_METHODS)
    }
    return StorePurchaseReceiptPrepaymentDetail(
        requestedAmount = requested, appliedAmount = applied, method = method,
        status = status, requestedByName = requestedByName.trim().takeIf(String::isNotEmpty),
        requestedAt = Instant.parse(requestedAt),
        handledByName = handledByName?.trim()?.takeIf(String::isNotEmpty),
        handledAt = handledAt?.let(Instant::parse)
    )
}

private fun PurchaseReceiptPaymentDetailPayload.toStoreDetail(
    record: PurchaseReceiptPayload
): StorePurchaseReceiptPaymentDetail {
    val paid = BigDecimal(amount)
    // A payment detail must agree with the record on amount, method and status, or the whole
    // conversion fails.
    require(paid.compareTo(BigDecimal(record.paymentAmount)) == 0)
    require(method == record.paymentMethod && method in PAYMENT_METHODS)
    require(status == record.paymentStatus && status in PAYMENT_STATUSES)
    return StorePurchaseReceiptPaymentDetail(
        amount = paid, method = method, status = status,
        operatorName = operatorName?.trim()?.takeIf(String::isNotEmpty),
        operatedAt = operatedAt?.let(Instant::parse)
    )
}

// Derives prepayment details from the receipt's own amounts when the payload carries none.
private fun PurchaseReceiptPayload.legacyPrepaymentDetail() = StorePurchaseReceiptPrepaymentDetail(
    requestedAmount = BigDecimal(prepaymentAmount), appliedAmount = BigDecimal(prepaymentAmount),
    method = null,
    status = if (BigDecimal(prepaymentAmount) > BigDecimal.ZERO) "SUCCEEDED" else "NONE",
    requestedByName = null, requestedAt = null, handledByName = null, handledAt = null
)

// Derives payment details from the receipt's own fields when the payload carries none.
private fun PurchaseReceiptPayload.legacyPaymentDetail() = StorePurchaseReceiptPaymentDetail(
    amount = BigDecimal(paymentAmount), method = paymentMethod, status = paymentStatus,
    operatorName = null, operatedAt = null
)

/**
 * These are the only codes the require checks accept.
 */
private val PAYMENT_METHODS = setOf("CASH", "WECHAT", "ALIPAY", "OTHER")
private val PAYMENT_STATUSES = setOf("NONE", "SETTLED", "PENDING", "LEDGER")
private val PREPAYMENT_STATUSES = setOf("NONE", "PROCESSING", "SUCCEEDED", "FAILED")
