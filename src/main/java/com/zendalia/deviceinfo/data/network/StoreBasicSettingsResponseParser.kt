/*
 * Decodes the response envelope and settings payload purely as a check; the value is dropped, so
 * callers only see decoding failures.
 */
package com.zendalia.deviceinfo.data.network

internal class StoreBasicSettingsResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(responseBody: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreBasicSettingsPayload.serializer()),
            responseBody,
        ).data
    }
}
