/*
 * Forwards each error message string to the payment sheet's showError method.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.ServicePointPaymentSheet

class ChooseShowError(private val sheet: ServicePointPaymentSheet) : (String) -> Unit {
    override fun invoke(message: String) {
        sheet.showError(message)
    }
}
