/*
 * Serializable password state for a user: the id, the phone and whether a password is set.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CurrentPasswordStatus(
    val userId: String,
    val phone: String,
    val hasPassword: Boolean,
)
