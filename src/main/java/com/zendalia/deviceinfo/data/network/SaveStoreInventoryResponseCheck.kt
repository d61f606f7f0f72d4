package com.zendalia.deviceinfo.data.network

// 校验盘点保存的响应体能解析为 StoreInventoryPayload 信封
internal fun EggApiTransport.saveStoreInventoryResponseCheck(): (String) -> Unit = { body ->
    json.decodeFromString(ApiEnvelope.serializer(StoreInventoryPayload.serializer()), body).data
}
