/*
 * Holds one customer's delivery-closing record as a serializable value for network transfer,
 * including box counts, payment details, box and amount differences with their handling and
 * remarks, and per-method collection entries.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When decoding, every field without a default must be present, while fields that have a default
 * may be left out of the input.
 */
@Serializable
data class DeliveryClosingCustomerPayload(
    val taskKey: String,
    val customerName: String,
    val deliveredBoxes: Long,
    val returnedEmptyBoxes: Long,
    val paymentMethodType: String,
    val paymentMethodName: String,
    val paymentAmount: String,
    val paymentStatus: String,
    val collectorName: String = "",
    val emptyBoxDifference: Long = 0,
    val amountDifference: String = "0.00",
    val emptyBoxHandling: String? = null,
    val emptyBoxRemark: String = "",
    val amountHandling: String? = null,
    val amountRemark: String = "",
    val deliveredAt: String,
    val unitPrice: String? = null,        // 单价
    val receivableAmount: String? = null,  // 应收总额
    val completionRemark: String = "",      // 完成备注
    val collections: List<DeliveryCollectionPayload> = emptyList(), // 多种回款明细
)
