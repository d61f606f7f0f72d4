/*
 * Attaches a decimal number drawer as the bottom accessory for the production input. It opens the
 * drawer after the drawer root has been laid out, but only if the input is still attached.
 */
package com.zendalia.deviceinfo.ui

import android.widget.EditText

internal fun ManagedDeliveryProfilePanels.productionKeyboard(input: EditText, enabled: Boolean) {
    if (!enabled) return
    val productionTitle = "每日预计产量"
    val drawer = DeliveryNumberDrawer(
        context,
        listOf(input),
        label = { productionTitle },
        onSelection = {},
        onVisibilityChanged = this::refreshAccessory,
        integerInputs = setOf(input),
        unit = { "箱 / 天" },
    )
    drawer.setBuiltInKeyboardEnabled(true)
    bottomAccessory(drawer.root)
    drawer.root.post { if (input.isAttachedToWindow) drawer.open(input) }
}
