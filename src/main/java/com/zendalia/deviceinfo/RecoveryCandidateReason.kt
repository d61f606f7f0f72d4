/*
 * One reason behind a recovery candidate's match: a short title, the explanation shown under it,
 * and whether the evidence matched, needs review or was unavailable.
 */
package com.zendalia.deviceinfo

data class RecoveryCandidateReason(
    val title: String,
    val explanation: String,
    val status: RecoveryReasonStatus,
)
