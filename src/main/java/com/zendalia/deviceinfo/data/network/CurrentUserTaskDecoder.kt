/*
 * Wraps the transport's shared json instance as a (String) -> Unit check, so it fits any callback
 * that takes a response body.
 */
package com.zendalia.deviceinfo.data.network

// Decodes the body as a current-user-task envelope and discards the result, so a malformed body throws.
internal class CurrentUserTaskDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(CurrentUserTaskPayload.serializer()), body).data
    }
}
