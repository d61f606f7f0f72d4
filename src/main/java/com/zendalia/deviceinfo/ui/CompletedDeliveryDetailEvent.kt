/*
 * One collection event for a completed delivery's detail view; operator and time default to empty.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class CompletedDeliveryDetailEvent(
    val title: String,
    val amount: BigDecimal,
    val tone: CompletedCollectionTone,
    val method: String,
    val operator: String = "",
    val time: String = ""
)
