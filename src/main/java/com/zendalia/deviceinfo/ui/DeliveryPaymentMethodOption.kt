/*
 * One payment method offered in a payment method choice: its configuration key, shown name and
 * type (CASH, TEXT or a QR type). The preparation coordinator fills in whether the method can be
 * used now, why not, the configuration version and QR identity it was read from, and whether its
 * QR image can still be prepared; options built elsewhere keep the defaults.
 */
package com.zendalia.deviceinfo.ui

data class DeliveryPaymentMethodOption(
    val key: String,
    val name: String,
    val type: String,
    val available: Boolean = true,
    val reason: String = "",
    val configurationVersion: Long? = null,
    val qrIdentity: String = "",
    val canPrepare: Boolean = false,
)
