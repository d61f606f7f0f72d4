/*
 * Maps a payment method code to the display name used by the sheet.
 */
@file:JvmName("CustomerSimplePaymentSheetKt")

package com.zendalia.deviceinfo.ui

fun simplePaymentName(method: String): String = when (method) { "WECHAT" -> "微信"; "ALIPAY" -> "支付宝"; else -> "其他" }
