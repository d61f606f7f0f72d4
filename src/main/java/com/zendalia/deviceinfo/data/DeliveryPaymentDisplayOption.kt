/*
 * Carries a store payment method with the identity and name it is shown under.
 */
package com.zendalia.deviceinfo.data

data class DeliveryPaymentDisplayOption(
    val identity: String,
    val name: String,
    val method: StorePaymentMethodData,
) {
    val isText: Boolean
        get() = method.type == "TEXT"

    /**
     * WECHAT and ALIPAY options share their type as key, so each collapses to one entry.
     */
    val optionKey: String
        get() = if (method.type in setOf("WECHAT", "ALIPAY")) method.type else identity
}
