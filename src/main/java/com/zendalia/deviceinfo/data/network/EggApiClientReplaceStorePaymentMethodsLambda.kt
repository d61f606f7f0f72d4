/*
 * Wraps the transport's JSON decoder as a function object; invoke discards the decoded data, so
 * its only effect is throwing on a mismatched body.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

// Checks that a response body decodes as a store payment configuration envelope.
class EggApiClientReplaceStorePaymentMethodsLambda(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<StorePaymentConfigurationPayload>>(body).data
    }
}
