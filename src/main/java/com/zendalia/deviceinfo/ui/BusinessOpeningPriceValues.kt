package com.zendalia.deviceinfo.ui

/**
 * 中文：进货、送货和零售三类价格的取值。
 */
internal data class BusinessOpeningPriceValues(
    val purchasePrice: String,
    val deliveryPrice: String,
    val retailPrice: String
)
