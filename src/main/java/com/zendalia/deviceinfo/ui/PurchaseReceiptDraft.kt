/*
 * Wraps a single purchase receipt input in a data class value.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.PurchaseReceiptInput

data class PurchaseReceiptDraft(
    val input: PurchaseReceiptInput
)
