/*
 * Decodes a closing-preview body into its enveloped payload and discards it, so malformed JSON
 * throws here.
 */
package com.zendalia.deviceinfo.data.network

class StoreBusinessClosingPreviewExecuteCallback(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreBusinessClosingPreviewPayload.serializer()),
            body,
        ).data
    }
}
