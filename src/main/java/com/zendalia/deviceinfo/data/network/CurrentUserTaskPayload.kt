/*
 * Pairs an optional task with optional store access; each defaults to null when absent from input.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CurrentUserTaskPayload(
    val task: StoreTaskPayload? = null,
    val store: StoreAccessPayload? = null,
)
