/*
 * Contract for sending and checking verification codes for a phone and purpose. Each outcome
 * arrives through an AuthUiResult callback, and implementations may also expose challenge
 * settings, which default to none.
 */
package com.zendalia.deviceinfo.auth

import com.zendalia.deviceinfo.data.network.VerificationChallenges

interface VerificationActionHandler {
    /**
     * 发送验证码到用户手机
     */
    fun requestVerificationCode(
        phone: String,
        purpose: VerificationPurpose,
        onResult: (AuthUiResult<String>) -> Unit
    )

    /**
     * 校验验证码是否正确
     */
    fun validateVerificationCode(
        phone: String,
        code: String,
        purpose: VerificationPurpose,
        onResult: (AuthUiResult<Unit>) -> Unit
    )

    /**
     * 验证挑战配置（可选实现，默认无）
     */
    fun verificationChallenges(): VerificationChallenges? = null
}
