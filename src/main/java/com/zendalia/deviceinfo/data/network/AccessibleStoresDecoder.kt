/*
 * Works as a function on a raw response body, parsing it as an envelope around a store access list
 * with the transport's shared Json settings.
 */
package com.zendalia.deviceinfo.data.network

internal class AccessibleStoresDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the body to validate it; the decoded payload is not returned.
    override fun invoke(responseBody: String) {
        // A body that doesn't fit the envelope or payload shape makes decodeFromString throw, so
        // the caller sees the failure.
        transport.json
            .decodeFromString(
                ApiEnvelope.serializer(StoreAccessListPayload.serializer()),
                responseBody,
            )
            .data
    }
}
