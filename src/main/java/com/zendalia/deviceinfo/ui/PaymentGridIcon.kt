/*
 * Names the four kinds of icon a payment grid item can show.
 */
package com.zendalia.deviceinfo.ui

internal enum class PaymentGridIcon {
    WECHAT,
    ALIPAY,
    QR,
    TEXT,
}
