/*
 * Clears the app container's payment QR preparation, exactly as the clearer does.
 */
package com.zendalia.deviceinfo

internal class PaymentQrResetter(
    private val container: AppContainer
) {
    operator fun invoke() {
        container.paymentQrPreparation.clear()
    }
}
