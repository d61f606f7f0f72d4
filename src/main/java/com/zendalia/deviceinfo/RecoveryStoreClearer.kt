/*
 * Clears the password-change recovery store, passing along the caller's reason for the clear.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.security.PasswordChangeRecoveryStore

internal class RecoveryStoreClearer(
    private val store: PasswordChangeRecoveryStore
) {
    operator fun invoke(reason: String) {
        store.clear(reason)
    }
}
