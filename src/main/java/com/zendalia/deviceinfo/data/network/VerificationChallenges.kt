/*
 * Keeps the latest code-send result per phone and purpose, plus a per-phone resend deadline on a
 * monotonic clock. sent writes both; current, remainingSeconds and validCode only read them.
 * Eleven-character phones gain a +86 prefix, so both forms share entries.
 */
package com.zendalia.deviceinfo.data.network

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class VerificationChallenges(
    private val nowNanos: () -> Long = System::nanoTime,
) {
    private val challenges = ConcurrentHashMap<String, VerificationCodePayload>()
    /**
     * Keyed by phone alone, so a send for any purpose delays resends for every purpose.
     */
    private val resendTimes = ConcurrentHashMap<String, Long>() // monotonic nanos

    fun current(phone: String, purpose: String): VerificationCodePayload? =
        challenges[key(phone, purpose)]

    fun sent(phone: String, purpose: String, result: VerificationCodePayload) {
        require(result.codeLength in 4..12)
        require(result.resendAfterSeconds in 0..3_600)
        // The stored copy blanks debugCode, so current never returns it.
        challenges[key(phone, purpose)] = result.copy(debugCode = "")
        resendTimes[normalize(phone)] =
            nowNanos() + TimeUnit.SECONDS.toNanos(result.resendAfterSeconds.toLong())
    }

    fun remainingSeconds(phone: String): Int {
        val remaining = (resendTimes[normalize(phone)] ?: 0L) - nowNanos()
        if (remaining <= 0L) return 0
        // Rounds up: 1.2 s remaining reports 2.
        return ((remaining + 999_999_999L) / 1_000_000_000L).toInt()
    }

    fun validCode(phone: String, purpose: String, code: String): Boolean {
        // With no stored challenge, four digits are expected.
        val expectedLength = current(phone, purpose)?.codeLength ?: 4
        return code.length == expectedLength && code.all { it in '0'..'9' }
    }

    private fun key(phone: String, purpose: String): String =
        "${normalize(phone)}|$purpose"

    private fun normalize(phone: String): String {
        val trimmed = phone.trim()
        return if (trimmed.length == 11) "+86$trimmed" else trimmed
    }
}
