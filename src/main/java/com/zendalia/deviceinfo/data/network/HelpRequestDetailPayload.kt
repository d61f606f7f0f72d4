/*
 * Holds one help request's full detail as decoded by kotlinx.serialization, including its message
 * thread and an optional recharge appeal.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only the nullable fields that default to null may be missing from the input; decoding fails if
 * any other field is absent, and all timestamps are kept as unparsed strings.
 */
@Serializable
data class HelpRequestDetailPayload(
    val requestKey: String,
    val storeId: Long,
    val storeName: String,
    val userName: String,
    val userPhone: String,
    val requestType: String,
    val title: String,
    val contactName: String? = null,
    val contactPhone: String? = null,
    val preferredContactAt: String? = null,
    val status: String,
    val version: Long,
    val lastMessage: String,
    val lastAuthorType: String,
    val lastMessageAt: String,
    val createdAt: String,
    val updatedAt: String,
    val closedAt: String? = null,
    val messages: List<HelpRequestMessagePayload>,
    val rechargeAppeal: RechargeAppealDetailPayload? = null,
)
