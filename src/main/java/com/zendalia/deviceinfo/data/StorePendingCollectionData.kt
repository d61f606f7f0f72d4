package com.zendalia.deviceinfo.data

import java.math.BigDecimal

// 中文说明：表示待收款项目的数据记录。
data class StorePendingCollectionData(
    val sourceType: String,
    val sourceKey: String,
    val customerId: String,
    val customerName: String,
    val deliveredBoxes: Long,
    val returnedEmptyBoxes: Long,
    val paymentMethodType: String,
    val paymentMethodName: String,
    val paymentMethodKey: String,
    val paymentInformation: String,
    val paymentQrPublicUrl: String,
    val paymentAmount: BigDecimal,
    val depositAmount: BigDecimal?,
    val emptyBoxDifference: Long,
    val amountDifference: BigDecimal,
    val emptyBoxHandling: String?,
    val emptyBoxRemark: String,
    val amountHandling: String?,
    val amountRemark: String,
    val returnRefund: CustomerDeliveryAdjustmentData?,
    val breakage: CustomerDeliveryAdjustmentData?,
    val operatorName: String,
    val version: Long,
    val createdAtEpochMillis: Long,
    val deliveryTotalAmount: BigDecimal? = null,
    val automaticPaymentAmount: BigDecimal? = null,
    val completionRemark: String = "",
    val revisionSupported: Boolean = false,
    val depositDeductionAmount: BigDecimal = BigDecimal.ZERO
)
