/*
 * Passes two snapshots, in the order given, to the page's applySnapshot through a bound reference.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewApplySnapshot(private val receiver: CustomerPageView) : (CustomerPageSnapshot, CustomerPageSnapshot) -> Unit by receiver::applySnapshot
