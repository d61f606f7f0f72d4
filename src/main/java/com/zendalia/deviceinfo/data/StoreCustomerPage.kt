/*
 * One page of customer summaries; matchedCount defaults to null, and nextCursor and summary may be
 * null.
 */
package com.zendalia.deviceinfo.data

data class StoreCustomerPage(
    val matchedCount: Long? = null,
    val customers: List<StoreCustomerSummary>,
    val nextCursor: String?,
    val summary: StoreCustomerPageSummary?
)
