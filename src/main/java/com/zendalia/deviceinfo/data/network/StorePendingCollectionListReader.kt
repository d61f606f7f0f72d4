/*
 * Decodes a pending collection list envelope from a response body, discarding the decoded data.
 */
package com.zendalia.deviceinfo.data.network

class StorePendingCollectionListReader(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        with(transport) {
            json.decodeFromString<ApiEnvelope<StorePendingCollectionListPayload>>(body).data
        }
    }
}
