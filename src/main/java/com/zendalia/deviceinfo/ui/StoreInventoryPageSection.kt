/*
 * The two page sections, current entry and history, each carry a string resource used for the
 * label.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

internal enum class StoreInventoryPageSection(@StringRes val labelRes: Int) {
    CURRENT(R.string.store_inventory_section_current),
    HISTORY(R.string.store_inventory_section_history)
}
