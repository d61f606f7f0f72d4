/*
 * Serializable body for a help-request reply: the reply content plus the expected version.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class HelpRequestReplyRequest(val content: String, val expectedVersion: Long)
