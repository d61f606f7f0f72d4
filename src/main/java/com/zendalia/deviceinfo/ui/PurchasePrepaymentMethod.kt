/*
 * Enumerates the prepayment methods, pairing each string code, also used as a store-choice key,
 * with its label resource.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

enum class PurchasePrepaymentMethod(val value: String, val labelRes: Int) {
    CASH("CASH", R.string.purchase_prepayment_cash),
    WECHAT("WECHAT", R.string.purchase_prepayment_wechat),
    ALIPAY("ALIPAY", R.string.purchase_prepayment_alipay),
    OTHER("OTHER", R.string.purchase_prepayment_other)
}
