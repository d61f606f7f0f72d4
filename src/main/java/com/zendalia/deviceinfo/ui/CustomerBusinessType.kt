/*
 * Names the two kinds of customer business, each tied to its display label string.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes

import com.zendalia.deviceinfo.R

enum class CustomerBusinessType(@StringRes val labelRes: Int) {
    DELIVERY(R.string.customer_type_delivery),
    PURCHASE(R.string.customer_type_purchase),
}
