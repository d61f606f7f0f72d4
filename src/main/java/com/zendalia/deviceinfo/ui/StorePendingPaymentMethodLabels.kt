/*
 * Looks up the inventory balance string matching a payment method value and parses it as a
 * decimal.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreInventoryValuesData
import java.math.BigDecimal

fun resolveStorePendingPaymentAvailableBalance(inventory: StoreInventoryValuesData?, method: String): BigDecimal? {
    val rawValue =
        when (method) {
            PurchasePrepaymentMethod.CASH.value -> inventory?.cashBalance
            PurchasePrepaymentMethod.WECHAT.value -> inventory?.wechatBalance
            PurchasePrepaymentMethod.ALIPAY.value -> inventory?.alipayBalance
            PurchasePrepaymentMethod.OTHER.value -> inventory?.otherBalance
            else -> null
        }
    // Null comes from an unknown method, missing inventory, a null balance or unparseable text,
    // since toBigDecimalOrNull returns null instead of throwing.
    return rawValue?.toBigDecimalOrNull()
}
