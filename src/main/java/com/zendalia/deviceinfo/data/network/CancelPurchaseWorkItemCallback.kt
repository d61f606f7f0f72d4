/*
 * Decodes a body as a PurchaseCancellationResultPayload envelope and discards the result, so only
 * a malformed body has an effect.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

internal class CancelPurchaseWorkItemCallback(private val transport: EggApiTransport) : (String) -> Unit {
    override operator fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<PurchaseCancellationResultPayload>>(body).data
    }

}
