/*
 * Lists the kinds of completed replenishment adjustment, each carrying the string resource shown
 * as its label.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

internal enum class CompletedReplenishmentType(
    val labelRes: Int
) {
    INCREASE(R.string.completed_replenishment_increase),
    DECREASE(R.string.completed_replenishment_decrease),
    ADJUST(R.string.completed_replenishment_adjust)
}
