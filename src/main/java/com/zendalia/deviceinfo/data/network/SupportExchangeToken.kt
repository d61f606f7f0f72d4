/*
 * Loads the saved session token from the client's token store anew on every invocation, with no
 * caching here.
 */
package com.zendalia.deviceinfo.data.network

/**
 * SupportExchangeToken.kt — 读取已保存的会话 token
 */
internal class SupportExchangeToken(
    private val client: EggApiCoreClient,
) {
    suspend operator fun invoke(): String {
        return client.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
    }
}
