/*
 * The named sizes of aligned statistic rows. CUSTOMER_SUMMARY is the payment, amount and box row of
 * a pending-payment customer card.
 */
package com.zendalia.deviceinfo.ui

object AlignedStatisticRowStyles {
    val CUSTOMER_SUMMARY = AlignedStatisticRowStyle(
        rowHeightDp = 52,
        labelTextSizeSp = 12f,
        valueTextSizeSp = 16f,
        valueTopMarginDp = 4,
        dividerHeightDp = 30,
    )
}
