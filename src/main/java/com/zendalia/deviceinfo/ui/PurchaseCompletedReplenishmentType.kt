/*
 * Lists the two adjustment types, each with the string resource the card uses as its label.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

enum class PurchaseCompletedReplenishmentType(
    @param:StringRes val labelRes: Int
) {
    INCREASE(R.string.completed_replenishment_increase),
    DECREASE(R.string.completed_replenishment_decrease)
}
