/*
 * One message in a help request, with its creation time kept as a string.
 */
package com.zendalia.deviceinfo.data

data class HelpRequestMessage(
    val messageKey: String,
    val authorType: String,
    val authorName: String,
    val content: String,
    val createdAt: String,
)
