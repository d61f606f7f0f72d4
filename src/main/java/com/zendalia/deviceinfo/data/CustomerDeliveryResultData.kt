/*
 * Holds one customer delivery outcome as an immutable value: box counts, payment details,
 * settlement differences with handling notes, timestamps, optional return-refund and breakage
 * adjustments, and collection payloads.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryCollectionPayload
import java.math.BigDecimal
import java.time.Instant

/**
 * As a data class it gets value equality and copy(), so updates are made by copying. Defaulted
 * fields may be omitted, which leaves differences at zero, remarks blank, collections empty and
 * adjustments null. settledAt has no default, so it must always be passed, even when it is null.
 */
data class CustomerDeliveryResultData(
    val resultKey: String,
    val deliveryProcessKey: String,
    val deliveredBoxes: Int,
    val returnedEmptyBoxes: Int,
    val paymentMethodKey: String,
    val paymentMethodType: String,
    val paymentMethodName: String,
    val paymentInformation: String,
    val paymentQrPublicUrl: String,
    val paymentAmount: BigDecimal,
    val depositAmount: BigDecimal? = null,
    val paymentStatus: String,
    val settlementOperatorName: String = "",
    val emptyBoxDifference: Long = 0,
    val amountDifference: BigDecimal = BigDecimal.ZERO,
    val emptyBoxHandling: String? = null,
    val emptyBoxRemark: String = "",
    val amountHandling: String? = null,
    val amountRemark: String = "",
    val version: Long,
    val deliveredAt: Instant,
    val settledAt: Instant?,
    val returnRefund: CustomerDeliveryAdjustmentData? = null,
    val breakage: CustomerDeliveryAdjustmentData? = null,
    val collections: List<DeliveryCollectionPayload> = emptyList(),
    val completionRemark: String = ""
)
