/*
 * Decodes a fund-transfer record envelope from a JSON body and discards the result, so only decode
 * failures surface.
 */
package com.zendalia.deviceinfo.data.network

private class CreateFundTransferResponseParser(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(FundTransferRecordPayload.serializer()),
            body
        ).data
    }
}
