/*
 * Decodes a body as an envelope of RechargeEvidenceFilePayload and discards the data, so only a
 * decoding failure has any effect.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

class RecoverLossEvidenceBodyHandler(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<RechargeEvidenceFilePayload>>(body).data
    }
}
