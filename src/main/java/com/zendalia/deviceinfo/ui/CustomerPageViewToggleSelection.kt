/*
 * Passes one customer summary to the page's toggleSelection each time it is invoked.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewToggleSelection(private val receiver: CustomerPageView) : (CustomerSummary) -> Unit by receiver::toggleSelection
