/*
 * Passes each new search string straight to the page's searchChanged.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewSearchChanged(private val receiver: CustomerPageView) : (String) -> Unit by receiver::searchChanged
