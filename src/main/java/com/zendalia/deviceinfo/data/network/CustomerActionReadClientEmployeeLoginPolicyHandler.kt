/*
 * Decodes an employee login policy envelope body and discards the data, so malformed bodies
 * surface as exceptions.
 */
package com.zendalia.deviceinfo.data.network

class CustomerActionReadClientEmployeeLoginPolicyHandler(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) { transport.json.decodeFromString<ApiEnvelope<EmployeeLoginPolicyPayload>>(body).data }
}
