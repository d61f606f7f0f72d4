/*
 * One delivery entry: time, box and empty counts, amount with its label, status, remark.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class DeliveryRepeatRecord(
    val time: String,
    val boxes: Int,
    val empties: Int,
    val amount: BigDecimal,
    val amountLabel: String,
    val status: CompletedCollectionStatus,
    val remark: String,
)
