/*
 * Names who pays the prepayment, carrier or store, with display labels.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

enum class PurchasePrepaymentPayer(val labelRes: Int) {
    CARRIER(R.string.purchase_prepayment_payer_carrier),
    STORE(R.string.purchase_prepayment_payer_store)
}
