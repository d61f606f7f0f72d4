/*
 * Callback that calls refreshData on the page given when it was built.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewRefreshFromStatistics(private val receiver: CustomerPageView) : () -> Unit by receiver::refreshData
