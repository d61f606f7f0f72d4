/*
 * Holds a store's inventory counts and payment balances as confirmed by the server, checked on
 * construction: any invalid field makes init throw IllegalArgumentException, so only a synced
 * record with a server id and timestamp can exist.
 */
package com.zendalia.deviceinfo.data.local

import java.util.UUID

data class StoreInventorySaveEntity(
    val storeId: String,
    val clientRequestId: String,
    val currentBoxes: Long,
    val currentLooseHundredthKg: Long,
    val currentEmptyBoxes: Long,
    val cashBalanceMinor: Long,
    val wechatBalanceMinor: Long,
    val alipayBalanceMinor: Long,
    val otherBalanceMinor: Long,
    val remark: String,
    val serverRecordId: String?,
    val serverRecordedAt: Long?,
    val localUpdatedAt: Long,
    val syncStatus: String,
) {
    init {
        require(storeId.isNotBlank())
        // runCatching turns a malformed UUID into a failed require instead of a parse exception.
        require(runCatching { UUID.fromString(clientRequestId) }.isSuccess)
        require(
            currentBoxes >= 0 &&
                currentLooseHundredthKg >= 0 &&
                currentEmptyBoxes >= 0 &&
                cashBalanceMinor >= 0 &&
                wechatBalanceMinor >= 0 &&
                alipayBalanceMinor >= 0 &&
                otherBalanceMinor >= 0,
        )
        // Counts code points, so a character outside the BMP counts once toward the 200 limit.
        require(
            remark.codePointCount(0, remark.length) <= 200 &&
                localUpdatedAt > 0,
        )
        require(syncStatus == "SYNCED")
        require(!serverRecordId.isNullOrBlank())
        require(serverRecordedAt != null && serverRecordedAt > 0)
    }
}
