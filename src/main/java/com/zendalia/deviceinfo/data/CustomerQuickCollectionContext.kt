/*
 * Bundles a customer's detail with keyboard and payment-method choices; employee and names default
 * to false and an empty map when omitted.
 */
package com.zendalia.deviceinfo.data

data class CustomerQuickCollectionContext(
    val customer: StoreCustomerDetail,
    val useBuiltInKeyboard: Boolean,
    val paymentMethods: List<String>,
    val employee: Boolean = false,
    val names: Map<String, String> = emptyMap(),
)
