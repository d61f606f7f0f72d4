/*
 * Holds the views of one customer list section so they can be passed around together.
 */
package com.zendalia.deviceinfo.ui

import android.widget.LinearLayout
import android.widget.TextView

data class CustomerListSectionLayout(
    val root: LinearLayout,
    val listHost: LinearLayout,
    val selectedCountView: TextView,
    val loadingMoreView: LinearLayout,
    val titleView: TextView
)
