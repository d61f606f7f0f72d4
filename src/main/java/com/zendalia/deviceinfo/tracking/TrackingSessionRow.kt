/*
 * Immutable row linking a scope, identity, task and device with a state and active flag.
 */
package com.zendalia.deviceinfo.tracking

data class TrackingSessionRow(
    val scope: String,
    val identity: String,
    val task: String,
    val device: String,
    val state: String,
    val active: Boolean,
)
