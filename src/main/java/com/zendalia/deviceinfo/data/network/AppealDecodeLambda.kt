/*
 * Checks that a response body decodes as an ApiEnvelope of HelpRequestDetailPayload and discards
 * the data, so a body that does not decode throws.
 */
package com.zendalia.deviceinfo.data.network

class AppealDecodeLambda(
    /** 所属的 API 传输层；用于读取 json。 */
    private val transport: EggApiTransport
) : (String) -> Unit {
    /** 只检查响应体能否按求助详情解析，解析结果不返回。 */
    override fun invoke(it: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(HelpRequestDetailPayload.serializer()),
            it
        ).data
    }
}
