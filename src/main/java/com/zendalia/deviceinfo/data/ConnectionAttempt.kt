/*
 * Holds the network epoch, response revision and start time of one connection attempt.
 */
package com.zendalia.deviceinfo.data

data class ConnectionAttempt(
    val networkEpoch: Long,
    val responseRevision: Long,
    val startedAt: Long,
)
