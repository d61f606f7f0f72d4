/*
 * Pairs a channel type and key to identify one payment QR upload.
 */
package com.zendalia.deviceinfo.ui

data class PaymentQRUploadTarget(val channelType: String, val channelKey: String)
