/*
 * Decodes a worklist body into its envelope and discards the result, so the call only throws when
 * the body does not match.
 */
package com.zendalia.deviceinfo.data.network

internal class CustomerDeliveryWorklistParser(private val transport: EggApiTransport) :
    (String) -> Unit {
    override fun invoke(body: String) {
        transport.json
            .decodeFromString(
                ApiEnvelope.serializer(CustomerDeliveryWorklistPayload.serializer()),
                body
            )
            .data
    }
}
