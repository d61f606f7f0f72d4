/*
 * Clears the payment QR preparation held by the app container.
 */
package com.zendalia.deviceinfo

internal class PaymentQrClearer(
    private val container: AppContainer
) {
    operator fun invoke() {
        container.paymentQrPreparation.clear()
    }
}
