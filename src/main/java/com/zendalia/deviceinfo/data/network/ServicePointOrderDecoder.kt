/*
 * Parses a body as an enveloped ServicePointOrder and throws if it fails to decode; it returns
 * nothing.
 */
package com.zendalia.deviceinfo.data.network

class ServicePointOrderDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<ServicePointOrder>>(body).data
    }
}
