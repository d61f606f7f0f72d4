/*
 * Decodes response text as a mutation-response envelope and discards the result, so text that
 * fails to parse makes invoke throw.
 */
package com.zendalia.deviceinfo.data.network

internal class StorePendingCollectionDepositTextHandler(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(text: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StorePendingCollectionMutationResponse.serializer()),
            text
        ).data
    }
}
