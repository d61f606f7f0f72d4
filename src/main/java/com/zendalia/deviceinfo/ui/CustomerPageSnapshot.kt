/*
 * Value holder for one page of customer summaries plus its statistics and paging cursor.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreCustomerPageSummary

internal data class CustomerPageSnapshot(
    val customers: List<CustomerSummary>,
    val nextCursor: String?,
    val summary: StoreCustomerPageSummary,
    val matchedCount: Long? = null
)
