/*
 * Immutable value for one help request, pairing its contact details with its latest message;
 * data-class equality compares every field.
 */
package com.zendalia.deviceinfo.data

data class HelpRequestSummary(
    val requestKey: String,
    val storeName: String,
    val requestType: String,
    val title: String,
    val contactName: String?,
    val contactPhone: String?,
    val preferredContactAt: String?,
    val status: String,
    val version: Long,
    val lastMessage: String,
    val lastAuthorType: String,
    val lastMessageAt: String,
    val createdAt: String
)
