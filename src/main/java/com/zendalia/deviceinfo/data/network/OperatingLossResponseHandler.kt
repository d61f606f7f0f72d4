/*
 * Decodes a response body as an operating-loss envelope and discards the record, so a malformed
 * body throws from the decoder.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

internal class OperatingLossResponseHandler(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(responseBody: String) {
        transport.json.decodeFromString<ApiEnvelope<OperatingLossRecord>>(responseBody).data
    }
}
