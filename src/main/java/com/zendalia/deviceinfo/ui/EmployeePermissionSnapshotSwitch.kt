/*
 * Shows a permission switch whose checked state stays at its construction value, while user taps
 * only report the requested new value through the callback.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.widget.Switch

internal class EmployeePermissionSnapshotSwitch(
    context: Context,
    checked: Boolean,
    private val onRequestedChange: (Boolean) -> Unit
) : Switch(context) {
    private var initialized = false

    init {
        @Suppress("LeakingThis")
        super.setChecked(checked)
        initialized = true
    }

    override fun setChecked(checked: Boolean) {
        if (!initialized) {
            super.setChecked(checked)
            return
        }
        // Disabled switches and same-value calls report nothing, and the old state is restored
        // either way.
        if (isEnabled && checked != isChecked) onRequestedChange(checked)
        super.setChecked(isChecked)
    }

    override fun toggle() {
        if (isEnabled) onRequestedChange(!isChecked)
    }
}
