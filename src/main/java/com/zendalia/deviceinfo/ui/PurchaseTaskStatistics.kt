/*
 * The four purchase figures of the purchase page and of a purchase task's detail: the goods boxes,
 * empty boxes and cash the running task carries (null without a running task), and the number of
 * completed purchase tasks.
 */
package com.zendalia.deviceinfo.ui

internal data class PurchaseTaskStatistics(
    val carriedGoodsBoxes: Long?,
    val carriedEmptyBoxes: Long?,
    val carriedCashAmount: String?,
    val completedTaskCount: Long,
)
