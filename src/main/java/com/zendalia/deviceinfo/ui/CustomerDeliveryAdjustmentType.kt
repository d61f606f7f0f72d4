/*
 * Lists the two kinds of delivery adjustment the parsers produce.
 */
package com.zendalia.deviceinfo.ui

enum class CustomerDeliveryAdjustmentType {
    RETURN_REFUND,
    BREAKAGE
}
