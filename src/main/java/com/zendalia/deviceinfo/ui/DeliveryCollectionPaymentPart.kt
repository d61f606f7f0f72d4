/*
 * One part of a combined payment.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class DeliveryCollectionPaymentPart(
    val method: DeliveryCollectionMethod,
    val amount: BigDecimal,
    val paymentMethodName: String = "",
) {
    /**
     * A blank payment method name falls back to the method's label.
     */
    val label: String get() =
        paymentMethodName.ifBlank { method.label }
}
