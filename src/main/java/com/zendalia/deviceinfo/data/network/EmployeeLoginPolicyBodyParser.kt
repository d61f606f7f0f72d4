/*
 * Checks that a body string decodes as an enveloped employee login policy payload; the decoded
 * value is discarded.
 */
package com.zendalia.deviceinfo.data.network

internal class EmployeeLoginPolicyBodyParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(input: String) {
        // Malformed input makes this decode throw, so failure surfaces only as an exception.
        transport.json.decodeFromString(ApiEnvelope.serializer(EmployeeLoginPolicyPayload.serializer()), input).data
    }
}
