/*
 * Checks a store customer group rename reply against the envelope-wrapped payload schema, using
 * the transport's shared JSON configuration; nothing is returned to the caller.
 */
package com.zendalia.deviceinfo.data.network

class StoreCustomerGroupRenameParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(responseText: String) {
        // Decoded only so that a malformed response fails; the payload itself is not used.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreCustomerGroupPayload.serializer()),
            responseText,
        ).data
    }
}
