/*
 * Lists the three daily price inputs, each with label, hint and unit string resources. Declaration
 * order sets the order that resolveTodayPriceFields returns.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

enum class TodayPriceField(
    val labelRes: Int,
    val hintRes: Int,
    val unitRes: Int,
) {
    PURCHASE(R.string.today_price_purchase, R.string.today_price_purchase_hint, R.string.today_price_unit_box),
    DELIVERY(R.string.today_price_delivery, R.string.today_price_delivery_hint, R.string.today_price_unit_box),
    RETAIL(R.string.today_price_retail, R.string.today_price_retail_hint, R.string.today_price_unit_kg),
}
