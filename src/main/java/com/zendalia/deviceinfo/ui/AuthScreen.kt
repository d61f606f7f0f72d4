/*
 * Names the three auth pages: login, registration and store setup.
 */
package com.zendalia.deviceinfo.ui

internal enum class AuthScreen {
    LOGIN,
    REGISTER,
    STORE_SETUP
}
