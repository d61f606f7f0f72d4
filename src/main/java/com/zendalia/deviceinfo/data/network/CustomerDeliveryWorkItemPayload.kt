/*
 * Bundles one delivery task with its optional result, payment QR context and customer-location
 * flag for serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only task is required, and any missing optional key decodes to null.
 */
@Serializable
data class CustomerDeliveryWorkItemPayload(
    val task: CustomerDeliveryTaskPayload,
    val result: CustomerDeliveryResultPayload? = null,
    val paymentQr: PaymentQrContext? = null,
    val customerHasLocation: Boolean? = null,
)
