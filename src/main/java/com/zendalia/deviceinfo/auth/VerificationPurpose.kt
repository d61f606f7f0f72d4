/*
 * Flows that request verification codes, passed with each request and check.
 */
package com.zendalia.deviceinfo.auth

enum class VerificationPurpose {
    REGISTER,
    LOGIN,
    EMPLOYEE,
    PASSWORD_RESET,
    SUPPORT
}
