/*
 * Holds a chosen collection method with optional combined-payment parts and a payment-method key,
 * both empty by default.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.DeliveryCombinedPayment

data class DeliveryCollectionChoice(
    val method: DeliveryCollectionMethod,
    val parts: List<DeliveryCombinedPayment> = emptyList(),
    val paymentMethodKey: String = ""
)
