/*
 * Three outcome states a recovery reason can take, with no attached data.
 */
package com.zendalia.deviceinfo

enum class RecoveryReasonStatus {
    MATCHED,
    NEEDS_REVIEW,
    UNAVAILABLE,
}
