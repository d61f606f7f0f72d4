/*
 * Serves as a body callback that parses the response as an enveloped risk-warning payload, so a
 * mismatched body throws and nothing is returned.
 */
package com.zendalia.deviceinfo.data.network

internal class CustomerRiskWarningDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        // Decoded only to check the response body; the payload itself is not used.
        val payload = transport.json.decodeFromString(
            ApiEnvelope.serializer(CustomerRiskWarningPayload.serializer()),
            body,
        )
        // The data is read and then dropped.
        payload.data
    }
}
