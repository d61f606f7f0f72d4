/*
 * Immutable snapshot of the customer bottom menu's visibility, expansion and action bar.
 */
package com.zendalia.deviceinfo.ui

import android.view.View

data class CustomerBottomMenuState(
    val actionsVisible: Boolean = false,
    val expanded: Boolean = false,
    val actionBar: View? = null,
)
