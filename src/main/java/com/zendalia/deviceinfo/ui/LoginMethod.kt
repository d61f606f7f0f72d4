/*
 * Lists the two supported ways to log in: by password or by verification code.
 */
package com.zendalia.deviceinfo.ui

enum class LoginMethod {
    PASSWORD,
    VERIFICATION_CODE
}
