/*
 * Signals an unusable payment QR; it is unchecked, as an IllegalStateException subclass.
 */
package com.zendalia.deviceinfo.data.network

internal class PaymentQrUnavailableException(message: String) : IllegalStateException(message)
