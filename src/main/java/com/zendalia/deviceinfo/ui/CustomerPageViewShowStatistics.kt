/*
 * Turns the page's showStatistics into a callback that takes no arguments and is fixed to one
 * page.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewShowStatistics(private val receiver: CustomerPageView) : () -> Unit by receiver::showStatistics
