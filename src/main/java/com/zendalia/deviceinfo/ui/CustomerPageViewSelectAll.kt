/*
 * Callback that runs selectAll on the page given when it was built.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewSelectAll(private val receiver: CustomerPageView) : () -> Unit by receiver::selectAll
