/*
 * Serializable rule entry that pairs a kind, and an optional value, with a selected flag.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PendingSelectionRulePayload(
    val kind: String,
    val value: String = "",
    val selected: Boolean,
)
