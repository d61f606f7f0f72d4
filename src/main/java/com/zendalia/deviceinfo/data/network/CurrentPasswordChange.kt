/*
 * Request body for a password change, where oldPassword and verificationToken default to empty
 * strings when not supplied.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CurrentPasswordChange(
    val mode: String,
    val password: String,
    val confirmation: String,
    val clientRequestId: String,
    val oldPassword: String = "",
    val verificationToken: String = "",
)
