/*
 * Plain store record; applicationStatus defaults to "APPROVED" and the other application fields to
 * empty or null when absent.
 */
package com.zendalia.deviceinfo.data

data class SessionStoreSnapshot(
    val id: String,
    val code: String,
    val name: String,
    val applicationStatus: String = "APPROVED",
    val applicationNote: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
    val applicationSubmittedAt: String? = null,
    val applicationReviewedAt: String? = null,
    val approvalWelcomeAcknowledged: Boolean? = null,
)
