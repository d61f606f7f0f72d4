/*
 * Appends a following page of purchase home data onto an earlier one during paged loading.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.PurchaseHomePageData

internal fun mergePurchaseHomePages(
    previous: PurchaseHomePageData,
    next: PurchaseHomePageData,
): PurchaseHomePageData {
    // Both pages must share the tab and business date, and the next page must not carry a header.
    require(
        previous.tab == next.tab &&
            previous.businessDate == next.businessDate &&
            next.header == null,
    )
    // The pages may share no key, so a merge never duplicates a record.
    require(previous.keys.toSet().intersect(next.keys.toSet()).isEmpty())
    // The header comes from previous, and new items go after old ones.
    return previous.copy(
        nextCursor = next.nextCursor,
        pending = previous.pending + next.pending,
        payments = previous.payments + next.payments,
        receipts = previous.receipts + next.receipts,
        cancellations = previous.cancellations + next.cancellations,
        balances = previous.balances + next.balances,
    )
}
