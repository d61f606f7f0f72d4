/*
 * Checks an acceptance response body against the handover-result envelope, using the transport's
 * JSON settings.
 */
package com.zendalia.deviceinfo.data.network

internal class AcceptStaffReceiptsDecoder(
    private val transport: EggApiTransport,
) {
    // Decodes the envelope and reads its data; the result itself is not passed on.
    operator fun invoke(body: String) {
        // A body that does not match makes decoding throw to the caller.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StaffHandoverResult.serializer()),
            body,
        ).data
    }
}
