/*
 * Holds nullable delivery task totals: carried boxes, change amount, completed tasks.
 */
package com.zendalia.deviceinfo.ui

internal data class DeliveryTaskStatistics(
    val carriedGoodsBoxes: Long?,
    val carriedEmptyBoxes: Long?,
    val carriedChangeAmount: String?,
    val completedTaskCount: Long?,
)
