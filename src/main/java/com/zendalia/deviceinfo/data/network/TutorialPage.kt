/*
 * Serializable tutorial page for one user and store; checked validates it against the caller
 * before use.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TutorialPage(
    val userId: String,
    val storeId: String,
    val categories: List<TutorialCategory>,
    val items: List<TutorialItem>,
    val nextCursor: String = ""
) {
    fun checked(account: String, store: String): TutorialPage {
        require(userId == account && storeId == store) { "账号或店铺已变化，请重新进入使用教程" }
        // Codes must be unique and from the four fixed values, and each item must be published
        // with non-empty audiences drawn only from these codes, or require throws
        // IllegalArgumentException.
        val codes = categories.map { it.code }
        require(codes.distinct().size == codes.size && codes.all { it in setOf("DELIVERY", "PURCHASE", "STORE_MANAGEMENT", "OWNER") })
        require(items.all { it.status == "PUBLISHED" && it.audiences.isNotEmpty() && it.audiences.all(codes::contains) })
        return this
    }
}
