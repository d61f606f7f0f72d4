/*
 * A (String) -> Unit body check that uses the transport's shared Json configuration.
 */
package com.zendalia.deviceinfo.data.network

class ConfirmEvidenceResponseParser(
    private val transport: EggApiTransport
) : (String) -> Unit {
    // Decodes the envelope to validate the body; the payload itself is not returned.
    override fun invoke(bodyText: String) {
        // A body that fails to decode throws here, which fails the call.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(RechargeEvidenceFilePayload.serializer()),
            bodyText
        ).data
    }
}
