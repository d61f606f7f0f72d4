/*
 * Forwards a customer summary and a card action to the page's handleAction.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewHandleAction(private val receiver: CustomerPageView) : (CustomerSummary, CustomerCardAction) -> Unit by receiver::handleAction
