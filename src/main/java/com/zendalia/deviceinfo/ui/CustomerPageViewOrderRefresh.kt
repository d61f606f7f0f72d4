/*
 * Calls refreshCustomerTaskSnapshots on the page, the same target as the task refresh wrapper.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewOrderRefresh(private val receiver: CustomerPageView) : () -> Unit by receiver::refreshCustomerTaskSnapshots
