/*
 * Carries one network assistance request and picks a banner message from its status and session
 * count.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * expiresAt alone may be missing from the JSON and then becomes null.
 */
@Serializable
data class PublicAssistancePayload(
    val requestId: String,
    val storeId: String,
    val accountUserId: String,
    val targetKind: String,
    val targetName: String,
    val targetPhone: String,
    val status: String,
    val version: Long,
    val createdAt: String,
    val requestExpiresAt: String,
    val expiresAt: String? = null,
    val activeSessions: Long,
    val remainingSeconds: Long,
) {
    /**
     * PENDING wins over any session count; otherwise a count above zero picks the logged-in text,
     * and zero or less the awaiting-login one.
     */
    fun bannerText(): String =
        if (status == "PENDING") {
            "账号协助申请"
        } else if (activeSessions > 0) {
            "店铺协助账号登录中"
        } else {
            "账号协助已授权，等待登录"
        }
}
