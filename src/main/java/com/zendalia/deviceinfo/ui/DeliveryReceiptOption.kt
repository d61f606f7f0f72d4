/*
 * One selectable collection option; paymentMethodKey stays empty unless the option comes from a
 * configured custom method.
 */
package com.zendalia.deviceinfo.ui

data class DeliveryReceiptOption(
    val key: String,
    val label: String,
    val method: DeliveryCollectionMethod,
    val paymentMethodKey: String = "",
)
