package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * 客户送货结果上传/拉取正文。
 */
@Serializable
data class CustomerDeliveryResultPayload(
    val resultKey: String,
    val deliveryProcessKey: String,
    val deliveredBoxes: Int,
    val returnedEmptyBoxes: Int,
    val paymentMethodKey: String = "",
    val paymentMethodType: String,
    val paymentMethodName: String,
    val paymentInformation: String = "",
    val paymentQrFileKey: String = "",
    val paymentQrPublicUrl: String = "",
    val paymentAmount: String,
    val depositAmount: String = "",
    val paymentStatus: String,
    val settlementOperatorName: String = "",
    val emptyBoxDifference: Long = 0L,
    val amountDifference: String = "0.00",
    val emptyBoxHandling: String? = null,
    val emptyBoxRemark: String = "",
    val amountHandling: String? = null,
    val amountRemark: String = "",
    val version: Long,
    val deliveredAt: String,
    val settledAt: String? = null,
    val returnRefund: CustomerDeliveryAdjustmentPayload? = null,
    val breakage: CustomerDeliveryAdjustmentPayload? = null,
    val collections: List<DeliveryCollectionPayload> = emptyList(),
    val completionRemark: String = ""
)
