/*
 * Checks a business-statistics response body by decoding it with the transport's shared Json
 * settings; it can be passed anywhere a function from String to Unit is expected.
 */
package com.zendalia.deviceinfo.data.network

private class BusinessStatisticsResponseDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Parses the envelope so malformed responses fail; the payload itself is not kept.
    override fun invoke(responseText: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(BusinessStatisticsPayload.serializer()),
            responseText,
        ).data
    }
}
