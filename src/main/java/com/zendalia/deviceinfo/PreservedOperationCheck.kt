/*
 * Answers whether the password-change recovery store preserves the given operation by asking the
 * store directly.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.security.PasswordChangeRecoveryStore

internal class PreservedOperationCheck(
    private val store: PasswordChangeRecoveryStore
) {
    operator fun invoke(operation: String): Boolean = store.preserves(operation)
}
