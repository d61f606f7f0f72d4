/*
 * Decodes a string as an envelope of a ServicePointPackage list and discards the data, so a bad
 * body shows only as a thrown exception.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.builtins.ListSerializer

internal class PackageListDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(value: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(ListSerializer(ServicePointPackage.serializer())),
            value,
        ).data
    }
}
