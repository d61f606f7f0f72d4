/*
 * Serves as a (String) -> Unit check on store payment information response bodies, using the
 * transport's shared Json.
 */
package com.zendalia.deviceinfo.data.network

class StorePaymentInformationDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the response only to check that it parses; the payload is discarded.
    override fun invoke(responseBody: String) {
        // Malformed bodies make decodeFromString throw, which is the only failure signal since
        // nothing is returned.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StorePaymentInformationPayload.serializer()),
            responseBody,
        ).data
    }
}
