/*
 * Runs the page's selectAll, the same target as the other select-all wrapper.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewSelectAllFromBar(private val receiver: CustomerPageView) : () -> Unit by receiver::selectAll
