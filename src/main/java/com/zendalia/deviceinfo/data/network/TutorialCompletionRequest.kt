/*
 * Serializable payload carrying a video version and an expected account ID.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TutorialCompletionRequest(
    val videoVersion: Long,
    val expectedAccountId: String
)
