/*
 * Acts as a String-to-Unit callback that checks whether a pending-collection mutation response
 * body decodes.
 */
package com.zendalia.deviceinfo.data.network

// Decodes the response body into its envelope; the decoded data is not kept.
internal class StorePendingCollectionResponseParser(
    private val transport: EggApiTransport
) : (String) -> Unit {
    /**
     * If the body doesn't fit the envelope shape, decodeFromString throws, so the failure reaches
     * the caller.
     */
    override fun invoke(it: String) { transport.json.decodeFromString(ApiEnvelope.serializer(StorePendingCollectionMutationResponse.serializer()), it).data }
}
