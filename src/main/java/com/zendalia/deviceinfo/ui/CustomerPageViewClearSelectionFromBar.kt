/*
 * Runs the page's clearSelection, the same target as the other clear-selection wrapper.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewClearSelectionFromBar(private val receiver: CustomerPageView) : () -> Unit by receiver::clearSelection
