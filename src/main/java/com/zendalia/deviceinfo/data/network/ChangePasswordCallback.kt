/*
 * Checks a password-change response body by decoding its PasswordChanged envelope and discarding
 * the result; a malformed body throws.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

private class ChangePasswordCallback(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<PasswordChanged>>(body).data
    }
}
