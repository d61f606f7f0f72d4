/*
 * The reasons an image is uploaded; only PAYMENT_QR needs a derived image.
 */
package com.zendalia.deviceinfo.data

enum class UploadImagePurpose {
    PAYMENT_QR,
    EMPLOYEE_IDENTITY,
}
