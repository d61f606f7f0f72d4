/*
 * Chooses the released-boxes value color: accent only when receiving goods is the primary action
 * and editing is allowed.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

internal fun resolvePurchaseReleasedBoxesValueColor(
    primaryAction : PurchaseCustomerPrimaryAction,
    editable : Boolean
) : Int {

    return if (primaryAction == PurchaseCustomerPrimaryAction.RECEIVE_GOODS && editable) {
        R.color.accent
    } else {
        R.color.purchase_non_action_statistic_value
    }
}
