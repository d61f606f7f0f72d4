/*
 * Holds a method name and enabled flag with a key test; with method "card" disabled, key "card"
 * fails and "cash" passes.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreCustomerPaymentDefaultChange(
    val method: String,
    val enabled: Boolean,
) {
    // True when whether the key names this method agrees with the enabled flag.
    internal fun matches(key: String): Boolean = (key == method) == enabled
}
