/*
 * Used as a (String) -> Unit body check: it returns nothing, and any decoding exception from the
 * JSON decoder propagates to the caller.
 */
package com.zendalia.deviceinfo.data.network

/** 校验客户交付任务的响应体能否解析为 [CustomerDeliveryTaskPayload]，解析结果不使用。 */
internal class CustomerDeliveryTaskBodyParser(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(bodyText: String) {
        transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryTaskPayload>>(bodyText).data
    }
}
