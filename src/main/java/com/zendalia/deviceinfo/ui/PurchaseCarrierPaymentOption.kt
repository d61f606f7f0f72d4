/*
 * Lists carrier payment actions for a purchase, pairing each key string with a string resource id
 * used as its displayed title.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

internal enum class PurchaseCarrierPaymentOption(val key: String, @StringRes val title: Int) {
    CANCEL("cancel", R.string.purchase_carrier_cancel_prepayment),
    AMOUNT("amount", R.string.purchase_carrier_modify_amount),
    ADD_DEPOSIT("addDeposit", R.string.purchase_carrier_add_deposit),
    DEDUCT_DEPOSIT("deductDeposit", R.string.purchase_carrier_deduct_deposit),
}
