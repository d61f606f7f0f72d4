/*
 * Decodes an enveloped logout response body and returns only its data payload.
 */
package com.zendalia.deviceinfo.data.network

internal fun EggApiTransport.decodeLogoutEnvelope(body: String): LogoutPayload {
    return json.decodeFromString(
        ApiEnvelope.serializer(LogoutPayload.serializer()),
        body
    ).data
}
