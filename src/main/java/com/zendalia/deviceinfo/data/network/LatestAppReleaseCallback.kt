/*
 * Decodes a body as an app-release envelope and discards the data, so only a parse failure has any
 * effect.
 */
package com.zendalia.deviceinfo.data.network

internal class LatestAppReleaseCallback(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(AppReleaseCheckPayload.serializer()),
            body,
        ).data
    }
}
