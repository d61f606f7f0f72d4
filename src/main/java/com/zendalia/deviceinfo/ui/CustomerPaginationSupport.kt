/*
 * Keeps a loaded customer page and its summary in step when one customer is created, edited or
 * deleted locally, without reloading. upsert and remove decide whether the change touches the
 * summary. applyCustomerChange applies the before/after delta, and toCategoryCounts turns the
 * summary's server group keys into local category ids.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreCustomerPageSummary
import java.math.BigDecimal

fun LoadedCustomerPage.upsert(
    type: CustomerBusinessType,
    customer: CustomerSummary,
    created: Boolean,
): LoadedCustomerPage {
    val index = customers.indexOfFirst { it.customerId == customer.customerId }
    val before = customers.getOrNull(index)
    val nextSummary = if (before != null || created) {
        summary.applyCustomerChange(type, before, customer)
    } else {
        // 不在当前页且并非新建的客户不改变摘要。
        summary
    }
    return LoadedCustomerPage(customers.upsertCustomer(customer), nextSummary)
}

fun LoadedCustomerPage.remove(
    type: CustomerBusinessType,
    customerId: String,
): LoadedCustomerPage {
    val before = customers.firstOrNull { it.customerId == customerId }
    val nextSummary = if (before == null) summary else summary.applyCustomerChange(type, before, null)
    return LoadedCustomerPage(
        customers.filterNot { it.customerId == customerId },
        nextSummary,
    )
}

fun emptyCustomerPageSummary(): StoreCustomerPageSummary =
    StoreCustomerPageSummary(0, BigDecimal.ZERO, BigDecimal.ZERO, 0, emptyMap())

/** 摘要中的分组计数键为服务端数字 ID；无法识别的键计入未分组。 */
fun StoreCustomerPageSummary.toCategoryCounts(type: CustomerBusinessType): Map<String, Int> {
    val grouped = linkedMapOf<String, Long>()
    groupCounts.forEach { (serverGroupId, count) ->
        val id = serverGroupId?.toLongOrNull()?.let { managedCustomerCategoryId(type, it) } ?: "ungrouped"
        grouped[id] = (grouped[id] ?: 0L) + count
    }
    // Counts are clamped to Int.MAX_VALUE before narrowing. The "all-customers" entry is added
    // last, so it replaces any entry with the same key from the groups.
    return grouped.mapValues { (_, value) -> value.coerceAtMost(Int.MAX_VALUE.toLong()).toInt() } +
        mapOf("all-customers" to totalCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
}

/** 按单个客户的变化增量更新分页摘要中的计数、欠款与空箱余额。 */
fun StoreCustomerPageSummary.applyCustomerChange(
    type: CustomerBusinessType,
    before: CustomerSummary?,
    after: CustomerSummary?,
): StoreCustomerPageSummary {
    // Splits totalDebt by sign: 50 gives (50, 0) toward customerDebt, and -30 gives (0, 30) toward
    // storeDebt. A null customer contributes nothing.
    fun CustomerSummary?.debt(): Pair<BigDecimal, BigDecimal> = when {
        this == null -> BigDecimal.ZERO to BigDecimal.ZERO
        else -> totalDebt.max(BigDecimal.ZERO) to totalDebt.min(BigDecimal.ZERO).abs()
    }
    val beforeDebt = before.debt(); val afterDebt = after.debt()
    val counts = groupCounts.toMutableMap()
    before?.let {
        // toCategoryCounts' counterpart here is toServerGroupIdOrNull, which throws on a category
        // of another type. Ungrouped or missing categories use the null key, and the decrement
        // never drops below zero.
        val key = it.categoryId?.toServerGroupIdOrNull(type)
        counts[key] = ((counts[key] ?: 0L) - 1L).coerceAtLeast(0L)
    }
    after?.let {
        val key = it.categoryId?.toServerGroupIdOrNull(type)
        counts[key] = (counts[key] ?: 0L) + 1L
    }
    // Groups whose count reaches zero are dropped. Example: an edit that moves a customer's debt
    // from 50 to -20 lowers customerDebt by 50 and raises storeDebt by 20, while totalCount stays
    // unchanged.
    return copy(
        totalCount = (totalCount - (if (before == null) 0 else 1) + (if (after == null) 0 else 1)).coerceAtLeast(0),
        customerDebt = customerDebt - beforeDebt.first + afterDebt.first,
        storeDebt = storeDebt - beforeDebt.second + afterDebt.second,
        emptyBoxBalance = emptyBoxBalance - (before?.emptyBoxes ?: 0).toLong() + (after?.emptyBoxes ?: 0).toLong(),
        groupCounts = counts.filterValues { it > 0L },
    )
}
