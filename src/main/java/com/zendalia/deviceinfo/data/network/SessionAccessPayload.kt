/*
 * Carries a user's session access state for kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * liveAccessContext and continuationTask default to null when omitted from serialized input.
 */
@Serializable
data class SessionAccessPayload(
    val userId: String,
    val storeId: String?,
    val passwordSetupRequired: Boolean,
    val accessContext: EmployeeAccessPayload?,
    val liveAccessContext: EmployeeAccessPayload? = null,
    val continuationTask: EmployeeContinuationTaskPayload? = null,
)
