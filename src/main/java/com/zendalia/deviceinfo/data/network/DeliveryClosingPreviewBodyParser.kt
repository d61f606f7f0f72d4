/*
 * Acts as a (String) -> Unit validator: decoding with the transport's Json throws if the body is
 * not a preview envelope.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class DeliveryClosingPreviewBodyParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Only checks that the body decodes; the payload itself is discarded.
    override fun invoke(body: String) {
        val json: Json = transport.json
        json.decodeFromString<ApiEnvelope<DeliveryClosingPreviewPayload>>(body).data
    }
}
