/*
 * Holds the four numbers behind the purchase statistic tiles: the goods boxes, empty boxes and
 * cash carried on the current purchase run (null when no run is active or the value is unknown),
 * and how many purchase runs are finished.
 */
package com.zendalia.deviceinfo.ui

internal data class PurchaseTaskStatistics(
    val carriedGoodsBoxes: Long?,
    val carriedEmptyBoxes: Long?,
    val carriedCashAmount: String?,
    val completedTaskCount: Long,
)
