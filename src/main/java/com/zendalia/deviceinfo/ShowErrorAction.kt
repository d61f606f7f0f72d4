/*
 * Exposes the sheet's showError as a string-taking function object through delegation.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.ServicePointPaymentSheet

private class ShowErrorAction(private val receiver: ServicePointPaymentSheet) : (String) -> Unit by receiver::showError
