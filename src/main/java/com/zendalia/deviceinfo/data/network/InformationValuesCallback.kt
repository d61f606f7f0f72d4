/*
 * Decodes a body as an InformationValuesResponse envelope and discards it, so only a thrown parse
 * failure has any effect.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.InformationValuesResponse

internal class InformationValuesCallback(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(responseBody: String) {
        transport.json.decodeFromString<ApiEnvelope<InformationValuesResponse>>(responseBody).data
    }
}
