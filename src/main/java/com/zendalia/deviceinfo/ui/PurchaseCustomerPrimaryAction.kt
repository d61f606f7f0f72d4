/*
 * Maps each primary action one-to-one, by the same name, to the pending customer action it
 * triggers.
 */
package com.zendalia.deviceinfo.ui

internal enum class PurchaseCustomerPrimaryAction(
    val customerAction: PurchasePendingCustomerAction
) {
    RELEASE_EMPTY_BOXES(PurchasePendingCustomerAction.RELEASE_EMPTY_BOXES),
    RECEIVE_GOODS(PurchasePendingCustomerAction.RECEIVE_GOODS)
}
