/*
 * Decodes a StoreFilePayload envelope and discards its data, so it only checks that the input
 * parses and throws on failure.
 */
package com.zendalia.deviceinfo.data.network

internal class InspectCustomerPreuploadDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(input: String) {
        @Suppress("UNUSED_EXPRESSION")
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreFilePayload.serializer()),
            input
        ).data
    }
}
