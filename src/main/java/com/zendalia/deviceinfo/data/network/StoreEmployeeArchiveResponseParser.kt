/*
 * Acts as a body callback whose only job is to check that the archive response decodes.
 */
package com.zendalia.deviceinfo.data.network

internal class StoreEmployeeArchiveResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the response envelope; the payload itself is discarded.
    override fun invoke(body: String) {
        // A body that fails decoding throws here, and the exception reaches the caller.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreJobEmployeeStatePayload.serializer()),
            body,
        ).data
    }
}
