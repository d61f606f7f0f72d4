/*
 * Gathers what a completed delivery's detail view shows: customer, amount, box counts, facts,
 * collection events and audit string pairs, with review revision off by default.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class CompletedDeliveryDetailModel(
    val customer: String,
    val recipient: String,
    val amountLabel: String,
    val amount: BigDecimal,
    val boxes: Int,
    val emptyBoxes: Int,
    val facts: CompletedDeliveryDetailFacts,
    val events: List<CompletedDeliveryDetailEvent>,
    val audit: List<Pair<String, String>>,
    val hasDifferences: Boolean,
    val canReviewRevise: Boolean = false
)
