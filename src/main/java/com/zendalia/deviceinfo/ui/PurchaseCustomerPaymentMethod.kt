/*
 * Lists the payment channels a customer payment can use: WeChat, Alipay or other.
 */
package com.zendalia.deviceinfo.ui

enum class PurchaseCustomerPaymentMethod {
    WECHAT,
    ALIPAY,
    OTHER
}
