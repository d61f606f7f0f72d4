/*
 * Lists the ways a payment entry's name, content or QR code can fail validation.
 */
package com.zendalia.deviceinfo.ui

internal enum class PaymentEntryValidationError {
    NAME_REQUIRED,
    NAME_TOO_LONG,
    NAME_DUPLICATE,
    CONTENT_REQUIRED,
    CONTENT_TOO_LONG,
    QR_CODE_REQUIRED,
}
