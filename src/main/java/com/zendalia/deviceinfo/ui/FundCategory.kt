/*
 * The four store fund buckets a transfer moves money between, in the order the form lists them.
 * The names are the channel values the transfer request and records carry.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.FundTransferContextPayload
import java.math.BigDecimal

enum class FundCategory(@param:StringRes val labelRes: Int) {
    CASH(R.string.store_inventory_cash_balance),
    WECHAT(R.string.store_inventory_wechat_balance),
    ALIPAY(R.string.store_inventory_alipay_balance),
    OTHER(R.string.store_inventory_other_balance);

    // The context carries each balance as decimal text.
    fun balance(snapshot: FundTransferContextPayload): BigDecimal = BigDecimal(
        when (this) {
            CASH -> snapshot.cashBalance
            WECHAT -> snapshot.wechatBalance
            ALIPAY -> snapshot.alipayBalance
            OTHER -> snapshot.otherBalance
        }
    )
}
