/*
 * Names which required payment input is missing for the chosen method.
 */
package com.zendalia.deviceinfo.ui

internal enum class PurchaseCustomerPaymentValidationError {
    WECHAT_QR_REQUIRED,
    ALIPAY_QR_REQUIRED,
    OTHER_INFORMATION_REQUIRED
}
