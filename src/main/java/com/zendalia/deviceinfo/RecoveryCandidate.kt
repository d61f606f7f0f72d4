/*
 * Wraps one recovery candidate's raw fields and derives display values, falling back to a dash or
 * UNKNOWN when data is missing or out of range.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.RecoveryCandidatePayload

data class RecoveryCandidate(
    val name: String,
    val evidence: String,
    val reasons: List<RecoveryCandidateReason> = emptyList(),
    val matchPercent: Int? = null,
    val lastDeliveryTime: String? = null,
    val lastDeliveryBoxes: Int? = null,
    val source: RecoveryCandidatePayload? = null
) {
    /**
     * Out-of-range values such as 120 become null instead of being clamped.
     */
    val displayedMatchPercent: Int?
        get() = matchPercent?.takeIf { it in 0..100 }

    val matchLevel: RecoveryMatchLevel
        get() {
            val percent = displayedMatchPercent ?: return RecoveryMatchLevel.UNKNOWN
            // Since displayedMatchPercent is already within 0..100, else covers 80..100; for
            // example, 79 is MEDIUM and 80 is HIGH.
            return when {
                percent in 0..49 -> RecoveryMatchLevel.LOW
                percent in 50..79 -> RecoveryMatchLevel.MEDIUM
                else -> RecoveryMatchLevel.HIGH
            }
        }

    /**
     * Whitespace-only times also show the dash.
     */
    val displayedDeliveryTime: String
        get() = lastDeliveryTime
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "—"

    /**
     * Zero boxes shows "0 箱"; negative counts show the dash.
     */
    val displayedDeliveryBoxes: String
        get() = lastDeliveryBoxes
            ?.takeIf { it >= 0 }
            ?.let { "${it} 箱" }
            ?: "—"
}
