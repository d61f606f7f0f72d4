/*
 * Used as a (String) -> Unit check: a body that is not a quick collection envelope fails inside
 * decodeFromString, and otherwise nothing is returned.
 */
package com.zendalia.deviceinfo.data.network

/**
 * Decodes a quick collection response body and discards the payload.
 */
internal class CreateCustomerQuickCollectionDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        val envelope = transport.json.decodeFromString(
            ApiEnvelope.serializer(CustomerQuickCollectionPayload.serializer()),
            body,
        )
        envelope.data
    }
}
