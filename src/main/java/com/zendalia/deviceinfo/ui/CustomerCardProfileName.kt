/*
 * Makes the view open the customer profile on click, with a tag and a spoken label; it does
 * nothing when open is null.
 */
package com.zendalia.deviceinfo.ui

import android.view.View

internal fun View.bindCustomerProfileName(
    customerId: String,
    name: String,
    open: (() -> Unit)?
) {
    if (open == null) return

    tag = "customer.profile.name.$customerId"
    contentDescription = "$name 客户资料"
    isFocusable = true
    setOnClickListener { open() }
}
