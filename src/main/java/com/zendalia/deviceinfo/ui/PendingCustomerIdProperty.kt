/*
 * Exposes PurchasePendingCustomer.customerId as a reflective property reference.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.internal.PropertyReference1Impl

internal object PendingCustomerIdProperty : PropertyReference1Impl(
    PurchasePendingCustomer::class.java,
    "customerId",
    "getCustomerId()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? {
        // A receiver that is not a PurchasePendingCustomer makes this cast throw
        // ClassCastException.
        return (receiver as PurchasePendingCustomer).customerId
    }
}
