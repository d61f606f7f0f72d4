/*
 * Derives per-section customer counts from a page summary and sums the "all-customers" totals
 * across types for a scope, so totals of 3 and 5 give 8.
 */
@file:JvmName("CustomerDirectorySectionKt")

package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreCustomerPageSummary

// Returns null as soon as any section has no known total.
fun customerDirectoryScopeCount(
    types: List<CustomerBusinessType>,
    scope: CustomerDirectoryScope,
    counts: (CustomerDirectorySection) -> Map<String, Int>?
): Long? = types.map { type ->
    counts(CustomerDirectorySection.forType(type, scope.todayOnly))?.get("all-customers")
}.takeIf { values -> values.none { it == null } }?.sumOf { it!!.toLong() }

fun StoreCustomerPageSummary.directoryCounts(
    section: CustomerDirectorySection
): Map<String, Int>? {
    if (!section.todayOnly) return toCategoryCounts(section.type)
    // A today section needs todayTaskGroupCounts, and totalCount is replaced by their sum, so
    // groups of 2 and 3 give 5 before the category counts are built.
    val groupCounts = todayTaskGroupCounts ?: return null
    return copy(
        totalCount = groupCounts.values.sum(),
        todayTaskGroupCounts = groupCounts
    ).toCategoryCounts(section.type)
}
