/*
 * An immutable snapshot of the account, store, version and payment methods, whose default is a
 * single CASH method.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.DeliveryPaymentMethodOption

data class PaymentPreparationState(
    val accountId: String = "",
    val storeId: String = "",
    val version: Long = 0,
    val methods: List<DeliveryPaymentMethodOption> = listOf(DeliveryPaymentMethodOption("CASH", "现金", "CASH")),
)
