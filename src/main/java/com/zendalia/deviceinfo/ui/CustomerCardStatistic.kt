/*
 * Holds one statistic's label and value text with color resource ids; the label color defaults to
 * secondary text.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

internal data class CustomerCardStatistic(
    val label: String,
    val value: String,
    val valueColorRes: Int,
    val labelColorRes: Int = R.color.secondary_text
)
