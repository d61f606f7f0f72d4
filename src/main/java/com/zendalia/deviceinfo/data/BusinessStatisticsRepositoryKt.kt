/*
 * Checks a statistics payload for internal consistency and throws IllegalArgumentException at the
 * first broken rule. Malformed numeric strings also throw, because NumberFormatException is a
 * subclass.
 */
@file:JvmName("BusinessStatisticsRepositoryKt")

package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.BusinessStatisticsPayload

import java.math.BigDecimal

fun validateBusinessStatistics(value: BusinessStatisticsPayload) {
    val summary = value.summary
    listOf(
        summary.income,
        summary.expense,
        summary.pendingReceivable,
        summary.pendingPayable,
        summary.currentPendingReceivable,
        summary.currentPendingPayable,
        summary.ledgerReceivable,
        summary.ledgerPayable,
    ).forEach { require(BigDecimal(it).signum() >= 0) }
    // compareTo ignores scale, so income 10.50 minus expense 3 matches net 7.5. equals would
    // reject that.
    require(BigDecimal(summary.income).subtract(BigDecimal(summary.expense)).compareTo(BigDecimal(summary.net)) == 0)
    require(summary.processCount == value.processes.size)
    require(summary.outboundBoxes >= 0L && summary.inboundBoxes >= 0L && summary.returnedEmptyBoxes >= 0L)
    // With 5 returned empty boxes, a net value from 0 to 5 passes and 6 throws.
    require(summary.netReturnedEmptyBoxes in 0L..summary.returnedEmptyBoxes)
    value.categories.forEach { category ->
        require(category.boxes >= 0L && category.emptyBoxes >= 0L)
        listOf(category.kilograms, category.income, category.expense).forEach {
            require(BigDecimal(it).signum() >= 0)
        }
    }
}
