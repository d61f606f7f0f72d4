/*
 * Wraps the page's maximumScroll as an Int-returning function, read through its bound page on each
 * call.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewMaximumScroll(private val receiver: CustomerPageView) : () -> Int by receiver::maximumScroll
