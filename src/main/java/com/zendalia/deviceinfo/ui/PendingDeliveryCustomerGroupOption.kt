/*
 * Immutable customer group entry with key, name and customer count.
 */
package com.zendalia.deviceinfo.ui

internal data class PendingDeliveryCustomerGroupOption(
    val key: String,
    val name: String,
    val customerCount: Int
)
