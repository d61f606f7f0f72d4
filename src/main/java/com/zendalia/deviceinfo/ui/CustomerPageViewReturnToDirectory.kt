/*
 * Callback that calls returnToDirectory on the page it was built with.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewReturnToDirectory(private val receiver: CustomerPageView) : () -> Unit by receiver::returnToDirectory
