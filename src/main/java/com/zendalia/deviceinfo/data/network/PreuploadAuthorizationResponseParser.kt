/*
 * Checks a preupload authorization response body by decoding it with the transport's JSON
 * settings; a decode that succeeds counts as acceptance.
 */
package com.zendalia.deviceinfo.data.network

internal class PreuploadAuthorizationResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the envelope to validate the body; the payload itself is not returned.
    override fun invoke(bodyText: String) {
        // A body that fails to decode throws here, so callers get an exception rather than a
        // return value.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(FileUploadAuthorizationPayload.serializer()),
            bodyText,
        ).data
    }
}
