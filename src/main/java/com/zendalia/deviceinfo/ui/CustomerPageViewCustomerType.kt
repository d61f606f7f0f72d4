/*
 * Maps a customer summary to its business type through the page's customerType.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewCustomerType(private val receiver: CustomerPageView) : (CustomerSummary) -> CustomerBusinessType by receiver::customerType
