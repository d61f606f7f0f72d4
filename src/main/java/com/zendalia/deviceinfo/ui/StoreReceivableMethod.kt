/*
 * Lists receivable payment methods, each with its display label.
 */
package com.zendalia.deviceinfo.ui

enum class StoreReceivableMethod(val label: String) {
    LEDGER("记账"),
    CASH("现金"),
    WECHAT("微信"),
    ALIPAY("支付宝"),
    OTHER("其他"),
}
