/*
 * Callback that calls addCustomer on the page it was built with.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewAddCustomer(private val receiver: CustomerPageView) : () -> Unit by receiver::addCustomer
