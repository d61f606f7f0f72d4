/*
 * Decodes raw text as a QuickCreateReceipt envelope, so malformed bodies throw; the data is
 * discarded.
 */
package com.zendalia.deviceinfo.data.network

internal class CreateQuickExecuteCallback(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(raw: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(QuickCreateReceipt.serializer()), raw).data
    }
}
