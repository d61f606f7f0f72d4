/*
 * Tells a customer file reference already on the server (an http or https URL) from a local URI
 * still to be uploaded, and names the upload purpose of a payment method's QR code, e.g. WECHAT
 * gives "wechat-qr", and names the QR file key a payment method had before an edit.
 */
package com.zendalia.deviceinfo.data

import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal fun isRemoteUrl(value: String): Boolean = value.toHttpUrlOrNull() != null

@JvmName("isRemoteUrlExtension")
internal fun String.isRemoteUrl(): Boolean = isRemoteUrl(this)

internal fun paymentPurpose(method: String): String = "${method.lowercase(Locale.ROOT)}-qr"

@JvmName("paymentPurposeExtension")
internal fun String.paymentPurpose(): String = paymentPurpose(this)

// The QR file key the customer's saved payment method had before this edit, empty when none.
internal fun StoreCustomerSaveDraft.originalPaymentFileKey(method: String): String =
    originalPaymentMethods.firstOrNull { it.method == method }?.qrFileKey.orEmpty()

@JvmName("originalPaymentFileKeyOf")
internal fun originalPaymentFileKey(draft: StoreCustomerSaveDraft, method: String): String =
    draft.originalPaymentFileKey(method)
