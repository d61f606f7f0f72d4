/*
 * Names the store-transfer method that the payment step view always treats as built-in.
 */
@file:JvmName("PurchaseStorePaymentStepViewKt")

package com.zendalia.deviceinfo.ui

internal const val STORE_TRANSFER_KEY = "STORE_TRANSFER"

internal const val STORE_TRANSFER_NAME = "店铺转账"

internal const val STORE_TRANSFER_INFORMATION = "该方式为店铺自主转账，无需配置支付方式。"
