/*
 * Decodes a work-month envelope from the body text and discards the result, so the handler only
 * has an effect when serialization throws.
 */
package com.zendalia.deviceinfo.data.network

internal class WorkMonthTextHandler(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
                ApiEnvelope.serializer(EmployeeWorkMonth.serializer()),
                body,
            )
            .data
    }
}
