/*
 * Lists the two payment channels the app has built in.
 */
package com.zendalia.deviceinfo.ui

enum class BuiltInPaymentChannel { WECHAT, ALIPAY }
