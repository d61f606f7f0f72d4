/*
 * Callback-based contract for login, registration, first-store creation and logout that extends
 * the verification actions. Each account operation reports an AuthUiResult carrying a
 * SessionSnapshot on success.
 */
package com.zendalia.deviceinfo.auth

import com.zendalia.deviceinfo.data.SessionSnapshot

interface AuthActionHandler : VerificationActionHandler {
    fun loginPassword(phone: String, password: String, onResult: (AuthUiResult<SessionSnapshot>) -> Unit)
    fun loginCode(phone: String, code: String, onResult: (AuthUiResult<SessionSnapshot>) -> Unit)
    fun register(
        phone: String,
        code: String,
        password: String,
        onResult: (AuthUiResult<SessionSnapshot>) -> Unit
    )

    fun createInitialStore(
        storeName: String,
        contactName: String,
        contactPhone: String,
        onResult: (AuthUiResult<SessionSnapshot>) -> Unit
    )

    /**
     * By default the referral code is ignored and the call falls back to plain initial store
     * creation with the same callback.
     */
    fun createInitialStoreWithReferral(
        storeName: String,
        contactName: String,
        contactPhone: String,
        referralCode: String,
        onResult: (AuthUiResult<SessionSnapshot>) -> Unit
    ) {
        createInitialStore(storeName, contactName, contactPhone, onResult)
    }

    /**
     * Logout reports only completion, with no success or failure value.
     */
    fun logout(onComplete: () -> Unit)
}
