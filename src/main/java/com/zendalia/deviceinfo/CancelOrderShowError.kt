/*
 * Adapts the payment sheet's error display to a plain String callback.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.ServicePointPaymentSheet

class CancelOrderShowError(private val sheet: ServicePointPaymentSheet) : (String) -> Unit {
    override fun invoke(message: String) {
        sheet.showError(message)
    }
}
