/*
 * Serializable enum of four task assignment authorities, including NONE.
 */
package com.zendalia.deviceinfo.ui

import kotlinx.serialization.Serializable

@Serializable
enum class TaskAssignmentAuthority { OWNER, STORE_MANAGEMENT, SELF, NONE }
