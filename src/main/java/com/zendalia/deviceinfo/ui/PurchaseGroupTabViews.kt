package com.zendalia.deviceinfo.ui

import android.widget.LinearLayout
import android.widget.TextView

/** 分组标签的容器视图与标签文本视图 */
internal data class PurchaseGroupTabViews(
    val containerView: LinearLayout,
    val labelView: TextView
)
