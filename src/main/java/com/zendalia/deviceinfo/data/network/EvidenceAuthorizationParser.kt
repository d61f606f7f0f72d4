/*
 * Decodes an upload-authorization envelope and discards its data, so a malformed body throws.
 */
package com.zendalia.deviceinfo.data.network

class EvidenceAuthorizationParser(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(FileUploadAuthorizationPayload.serializer()), body).data
    }
}
