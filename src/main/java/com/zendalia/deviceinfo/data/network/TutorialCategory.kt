/*
 * Serializable value pairing a tutorial category's code with its name.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TutorialCategory(
    val code: String,
    val name: String
)
