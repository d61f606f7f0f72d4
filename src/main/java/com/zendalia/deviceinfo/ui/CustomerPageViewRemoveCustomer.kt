/*
 * Forwards a business type and a string to the page's removeCustomer through a bound reference.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewRemoveCustomer(private val receiver: CustomerPageView) : (CustomerBusinessType, String) -> Unit by receiver::removeCustomer
