/*
 * Holds one grid action: a label resource, a color resource that defaults to accent, and a click
 * handler that receives the clicked view.
 */
package com.zendalia.deviceinfo.ui

import android.view.View

import com.zendalia.deviceinfo.R

internal data class PaymentGridAction(
    val label: Int,
    val color: Int = R.color.accent,
    val onClick: (View) -> Unit,
)
