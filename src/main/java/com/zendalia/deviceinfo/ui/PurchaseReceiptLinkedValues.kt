/*
 * Pairs the returned empty-box count with the payment amount, both as text.
 */
package com.zendalia.deviceinfo.ui

data class PurchaseReceiptLinkedValues(val returnedEmptyBoxes:String,val paymentAmount:String)
