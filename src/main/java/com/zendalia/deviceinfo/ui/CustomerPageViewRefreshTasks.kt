/*
 * Turns refreshCustomerTaskSnapshots on one fixed page into a callback that takes no arguments.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewRefreshTasks(private val receiver: CustomerPageView) : () -> Unit by receiver::refreshCustomerTaskSnapshots
