/*
 * Holds one page of activity summaries plus an optional cursor to the next page.
 */
package com.zendalia.deviceinfo.data

data class StoreActivityPageData(
    val items: List<StoreActivitySummaryData>,
    val nextCursor: String?,
)
