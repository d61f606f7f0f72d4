/*
 * Suspending extension that fetches a customer's detail from the page's repository, keyed by
 * customerId.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreCustomerDetail

internal suspend fun CustomerPageView.loadCustomerDetail(customer: CustomerSummary): StoreCustomerDetail =
    customerRepository.customer(customer.customerId)
