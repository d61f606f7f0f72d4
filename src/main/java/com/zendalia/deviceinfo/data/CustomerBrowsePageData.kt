/*
 * Holds one customer browse result: optional group directory plus per-type summaries, match counts
 * and pages.
 */
package com.zendalia.deviceinfo.data

data class CustomerBrowsePageData(
    val directory: StoreCustomerGroupDirectoryData?,
    val summaries: Map<String, StoreCustomerPageSummary>,
    val matchedCounts: Map<String, Long>,
    val pages: Map<String, StoreCustomerPage>,
)
