/*
 * Payment methods for delivery collection, each with a display label.
 */
package com.zendalia.deviceinfo.ui

enum class DeliveryCollectionMethod(val label: String) {
    CASH("现金"),
    LEDGER("记账"),
    WECHAT("微信"),
    ALIPAY("支付宝"),
    OTHER("其他"),
    COMBINED("组合收款"),
}
