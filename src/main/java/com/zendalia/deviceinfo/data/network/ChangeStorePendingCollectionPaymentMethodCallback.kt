/*
 * Parses a body as a pending-collection mutation envelope and discards the result, so invoking it
 * only validates the body or throws.
 */
package com.zendalia.deviceinfo.data.network

class ChangeStorePendingCollectionPaymentMethodCallback(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StorePendingCollectionMutationResponse.serializer()),
            body,
        ).data
    }
}
