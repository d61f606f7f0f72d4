/*
 * Callback that runs clearSelection on the page given when it was built.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewClearSelection(private val receiver: CustomerPageView) : () -> Unit by receiver::clearSelection
