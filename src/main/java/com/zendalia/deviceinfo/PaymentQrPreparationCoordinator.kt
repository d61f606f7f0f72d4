/*
 * Copies the five QR fields of a store payment method, by position, into a PaymentQrImage, so
 * their argument order must match the constructor.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.PaymentQrImage
import com.zendalia.deviceinfo.data.StorePaymentMethodData

fun StorePaymentMethodData.qrImage(): PaymentQrImage = PaymentQrImage(
    qrFileKey,
    qrObjectHash,
    qrFileSize,
    qrMimeType,
    qrPublicUrl,
)
