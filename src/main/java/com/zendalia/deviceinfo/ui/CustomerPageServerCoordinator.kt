/*
 * Maps a store page into a snapshot, letting later pages reuse the first page's summary and match
 * count.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreCustomerPage
import com.zendalia.deviceinfo.data.StoreCustomerSummary

internal fun StoreCustomerPage.toPageSnapshot(
    first: CustomerPageSnapshot? = null
): CustomerPageSnapshot {
    val pageSummary = summary ?: first?.summary
    // Throws IllegalArgumentException when neither this page nor first has a summary.
    requireNotNull(pageSummary) { "客户首屏统计缺失" }
    return CustomerPageSnapshot(
        customers = customers.map(StoreCustomerSummary::toCustomerSummary),
        nextCursor = nextCursor,
        summary = pageSummary,
        matchedCount = matchedCount ?: first?.matchedCount
    )
}
