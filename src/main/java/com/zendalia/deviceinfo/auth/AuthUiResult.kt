/*
 * Two-case outcome for auth actions: a typed success value, or a failure message.
 */
package com.zendalia.deviceinfo.auth

sealed interface AuthUiResult<out T> {
    data class Success<T>(val value: T) : AuthUiResult<T>
    data class Failure(val message: String) : AuthUiResult<Nothing>
}
