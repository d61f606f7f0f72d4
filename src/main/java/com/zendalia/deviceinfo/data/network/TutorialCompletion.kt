/*
 * Serializable record of one user's completion state for a tutorial's video version.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TutorialCompletion(
    val userId: String,
    val tutorialKey: String,
    val videoVersion: Long,
    val completed: Boolean
)
