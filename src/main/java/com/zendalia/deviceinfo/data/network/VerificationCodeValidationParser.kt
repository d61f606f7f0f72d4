/*
 * Decodes a body as a validation envelope and discards the data, so malformed bodies surface as
 * exceptions.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

internal class VerificationCodeValidationParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<VerificationCodeValidationPayload>>(body).data
    }
}
