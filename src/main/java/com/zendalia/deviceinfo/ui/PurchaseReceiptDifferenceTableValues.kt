/*
 * Holds the goods-box and amount rows shown in the difference table.
 */
package com.zendalia.deviceinfo.ui

internal data class PurchaseReceiptDifferenceTableValues(
    val goods: PurchaseReceiptDifferenceRowValues,
    val amount: PurchaseReceiptDifferenceRowValues
)
