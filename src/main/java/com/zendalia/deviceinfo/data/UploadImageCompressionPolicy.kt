/*
 * Decides which upload purposes need a derived image, and its byte target.
 */
package com.zendalia.deviceinfo.data

/**
 * 5 × 1024 × 1024 = 5,242,880 bytes.
 */
const val PAYMENT_IMAGE_TARGET_BYTES = 5L * 1024L * 1024L

fun requiresDerivedUploadImage(purpose: UploadImagePurpose): Boolean =
    purpose == UploadImagePurpose.PAYMENT_QR
