/*
 * Checks that a string decodes as a paged service-point recharge envelope, throwing if it does
 * not.
 */
package com.zendalia.deviceinfo.data.network

private class RechargesEnvelopeCheck(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(value: String) {
        with(transport.json) {
            decodeFromString<ApiEnvelope<ServicePointPage<ServicePointRechargeRecord>>>(value).data
        }
    }
}
