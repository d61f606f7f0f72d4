package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

/**
 * 描述横向统计行中的一个标题-数值字段。
 */
data class AlignedStatisticField(
    val labelRes: Int,
    val value: String,
    val valueColorRes: Int,
    val clickContentDescription: String? = null,
    val onClick: (() -> Unit)? = null,
    val labelColorRes: Int = R.color.secondary_text,
    val minimumLabelSizeSp: Int? = null
)
