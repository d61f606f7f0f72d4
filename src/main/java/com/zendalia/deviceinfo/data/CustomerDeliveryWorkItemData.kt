/*
 * Bundles one delivery task with its optional result, payment QR context and customer-location
 * flag; the last two default to null.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.PaymentQrContext

data class CustomerDeliveryWorkItemData(
    val task: CustomerDeliveryTaskData,
    val result: CustomerDeliveryResultData?,
    val paymentQr: PaymentQrContext? = null,
    val customerHasLocation: Boolean? = null
)
