/*
 * Defines the string codes for how a delivery amount is handled, plus a check that is true only
 * for BREAKAGE, RETURN_REFUND and OTHER.
 */
package com.zendalia.deviceinfo.ui

internal const val CUSTOMER_DELIVERY_HANDLING_LEDGER = "LEDGER"
internal const val CUSTOMER_DELIVERY_HANDLING_BREAKAGE = "BREAKAGE"
internal const val CUSTOMER_DELIVERY_HANDLING_RETURN_REFUND = "RETURN_REFUND"
internal const val CUSTOMER_DELIVERY_HANDLING_OTHER = "OTHER"
internal const val CUSTOMER_DELIVERY_HANDLING_OTHER_GOODS = "OTHER_GOODS"
internal const val CUSTOMER_DELIVERY_HANDLING_IGNORE = "IGNORE"

/**
 * The comparison is exact, so null, LEDGER, OTHER_GOODS, IGNORE and any other string return false.
 */
internal fun customerDeliveryAmountHandlingUsesRemark(handling: String?): Boolean =
    handling == CUSTOMER_DELIVERY_HANDLING_BREAKAGE
            || handling == CUSTOMER_DELIVERY_HANDLING_RETURN_REFUND
            || handling == CUSTOMER_DELIVERY_HANDLING_OTHER
