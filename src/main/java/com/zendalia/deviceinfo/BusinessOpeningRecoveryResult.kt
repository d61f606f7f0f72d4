/*
 * Outcome of recovery: nothing saved, still running, or closed.
 */
package com.zendalia.deviceinfo

internal enum class BusinessOpeningRecoveryResult {
    NONE,
    RUNNING,
    CLOSED
}
