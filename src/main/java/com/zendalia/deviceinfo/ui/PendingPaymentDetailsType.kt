package com.zendalia.deviceinfo.ui

/**
 * “查看”入口对应的支付详情类型：支付码或支付信息。
 */
internal enum class PendingPaymentDetailsType { PAYMENT_CODE, PAYMENT_INFORMATION }
