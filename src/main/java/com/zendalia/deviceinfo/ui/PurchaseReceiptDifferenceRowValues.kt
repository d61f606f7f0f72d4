/*
 * Formatted expected, current and difference texts for one table row.
 */
package com.zendalia.deviceinfo.ui

data class PurchaseReceiptDifferenceRowValues(
    val expected: String,
    val current: String,
    val difference: String,
)
