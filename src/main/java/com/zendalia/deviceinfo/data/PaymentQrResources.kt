/*
 * Declares the contract for preparing payment QR images and checking whether they are ready, per
 * account and store, plus a Long state flow for cache changes.
 */
package com.zendalia.deviceinfo.data

import kotlinx.coroutines.flow.StateFlow

interface PaymentQrResources {
    val cacheChanges: StateFlow<Long>

    suspend fun preparePaymentQr(
        accountId: String,
        storeId: String,
        image: PaymentQrImage,
    ): Boolean

    suspend fun paymentQrReady(
        accountId: String,
        storeId: String,
        image: PaymentQrImage,
    ): Boolean
}
