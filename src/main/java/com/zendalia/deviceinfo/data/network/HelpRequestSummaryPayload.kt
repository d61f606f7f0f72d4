/*
 * Carries one help request's summary as a serializable record: store and requester, request type
 * and title, optional contact details, status, version, last message and string timestamps.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When decoding, fields without defaults must be present or decoding fails; the four nullable
 * fields default to null, so they may be omitted.
 */
@Serializable
data class HelpRequestSummaryPayload(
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
)
