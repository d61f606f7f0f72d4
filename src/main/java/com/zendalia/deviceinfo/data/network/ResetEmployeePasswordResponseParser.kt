/*
 * Validates a password-reset response body by decoding it and discarding the result.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

internal class ResetEmployeePasswordResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(rawBody: String) {
        // Only a decoding exception reaches the caller.
        transport.json.decodeFromString<ApiEnvelope<EmployeePasswordResetPayload>>(rawBody).data
    }
}
