/*
 * Callback that calls scrollToTop on the page it was built with.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewScrollToTop(private val receiver: CustomerPageView) : () -> Unit by receiver::scrollToTop
