/*
 * Parses a deduction response body as an enveloped store-pending-collection mutation result,
 * purely as a check of its shape.
 */
package com.zendalia.deviceinfo.data.network

class DeductStorePendingCollectionDepositResponseDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the response envelope; the decoded payload is not returned.
    override operator fun invoke(body: String) {
        // Malformed or mismatched JSON makes decodeFromString throw, which is the only way this
        // Unit-returning call reports failure.
        transport
            .json
            .decodeFromString(
                ApiEnvelope.serializer(StorePendingCollectionMutationResponse.serializer()),
                body,
            )
            .data
    }
}
