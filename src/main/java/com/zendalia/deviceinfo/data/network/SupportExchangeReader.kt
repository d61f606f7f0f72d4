/*
 * Returns a lambda that decodes a body as an ApiEnvelope of T and discards the data, so only
 * decoding failures surface.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.serializer

inline fun <reified T> supportExchangeReader(
    transport: EggApiTransport
): (String) -> Unit = { body ->
    transport.json.decodeFromString(
        ApiEnvelope.serializer(transport.json.serializersModule.serializer<T>()),
        body
    ).data
}
