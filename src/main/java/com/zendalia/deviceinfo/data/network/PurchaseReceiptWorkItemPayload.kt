/*
 * Serializable payload pairing a purchase receipt record with a customer name, plus optional
 * remark, applicant, prepayment, payment and location details.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing from decoded input, and with default kotlinx settings they are
 * left out when encoding if unchanged.
 */
@Serializable
data class PurchaseReceiptWorkItemPayload(
    val record: PurchaseReceiptPayload,
    val customerName: String,
    val remark: String = "",
    val applicantName: String = "",
    val prepaymentDetail: PurchaseReceiptPrepaymentDetailPayload? = null,
    val paymentDetail: PurchaseReceiptPaymentDetailPayload? = null,
    val customerHasLocation: Boolean? = null,
)
