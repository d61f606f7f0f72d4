/*
 * Pairs each agreement type with its raw JSON content, title string and link string resources; the
 * loader reads contentRes and the reader view shows titleRes.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

internal enum class AuthAgreementKind(
    val contentRes: Int,
    val titleRes: Int,
    val linkRes: Int
) {
    SERVICE(
        R.raw.auth_service_agreement,
        R.string.auth_agreement_service_title,
        R.string.auth_agreement_service_link
    ),
    PRIVACY(
        R.raw.auth_privacy_policy,
        R.string.auth_agreement_privacy_title,
        R.string.auth_agreement_privacy_link
    )
}
