/*
 * Decodes a JSON auth envelope and discards the result, so only malformed text has an effect, by
 * throwing.
 */
package com.zendalia.deviceinfo.data.network

internal class SkipEmployeePasswordPostInvoker(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(it: String) {
        transport.json.decodeFromString<ApiEnvelope<AuthPayload>>(it).data
    }
}
