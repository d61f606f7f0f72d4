/*
 * Reply to a logout: whether the server ended the session.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LogoutPayload(
    val loggedOut: Boolean = true
)
