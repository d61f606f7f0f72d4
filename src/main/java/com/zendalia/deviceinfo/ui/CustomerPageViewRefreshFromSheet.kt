/*
 * Runs the page's refreshData, the same target as the statistics refresh wrapper.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewRefreshFromSheet(private val receiver: CustomerPageView) : () -> Unit by receiver::refreshData
