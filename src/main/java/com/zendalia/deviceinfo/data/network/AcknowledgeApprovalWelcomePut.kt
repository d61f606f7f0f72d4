/*
 * Checks an acknowledgement response by decoding it as an envelope of string-to-boolean map, then
 * discards the data.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

internal class AcknowledgeApprovalWelcomePut(
    private val transport: EggApiTransport
) : Function1<String, Unit> {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<Map<String, Boolean>>>(body).data
    }
}
