/*
 * States of business verification: in progress, succeeded, or failed.
 */
package com.zendalia.deviceinfo

internal enum class BusinessVerificationStatus {
    VERIFYING,
    VERIFIED,
    VERIFICATION_FAILED
}
