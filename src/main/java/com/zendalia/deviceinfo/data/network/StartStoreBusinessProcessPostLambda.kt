/*
 * Decodes a body as a StoreBusinessProcessPayload envelope and discards the data, so its only
 * effect is throwing on parse failure.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.Unit

private class StartStoreBusinessProcessPostLambda(
    private val transport: EggApiTransport
) : Function1<String, Unit> {
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(StoreBusinessProcessPayload.serializer()), body).data
    }
}
