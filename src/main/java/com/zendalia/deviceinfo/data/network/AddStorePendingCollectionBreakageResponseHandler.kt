/*
 * Checks a breakage response body by decoding it as the mutation envelope, and returns nothing
 * when it parses.
 */
package com.zendalia.deviceinfo.data.network

internal class AddStorePendingCollectionBreakageResponseHandler(
    private val transport: EggApiTransport,
) : (String) -> Unit {

    // Decodes the envelope only to validate the body; the payload is discarded.
    override fun invoke(body: String) {
        // A body that does not match the envelope makes decoding throw, which passes the failure
        // to the caller.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StorePendingCollectionMutationResponse.serializer()),
            body,
        ).data
    }
}
