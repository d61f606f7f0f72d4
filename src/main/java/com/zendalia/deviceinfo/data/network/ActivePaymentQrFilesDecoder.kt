/*
 * Acts as a body check, parsing a string as an envelope around a store file list.
 */
package com.zendalia.deviceinfo.data.network

internal class ActivePaymentQrFilesDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the envelope only to check the body; the payload itself is discarded.
    override fun invoke(body: String) {
        // Mismatched JSON makes decodeFromString throw to the caller.
        transport.json.decodeFromString(ApiEnvelope.serializer(StoreFileListPayload.serializer()), body).data
    }
}
