/*
 * Holds one loaded page of CustomerSummary items together with its StoreCustomerPageSummary as a
 * single value.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreCustomerPageSummary

data class LoadedCustomerPage(
    val customers: List<CustomerSummary>,
    val summary: StoreCustomerPageSummary
)
