/*
 * Refreshes a resend-code label once per second while the host view is attached to a window. The
 * label shows the remaining seconds for the current phone, or a default label when none remain.
 */
package com.zendalia.deviceinfo.ui

import android.view.View
import com.zendalia.deviceinfo.data.network.VerificationChallenges

internal fun bindVerificationResend(
    host: View,
    challenges: () -> VerificationChallenges?,
    phone: () -> String,
    render: (String) -> Unit
) {
    val tick = object : Runnable {
        override fun run() {
            // Returns without rescheduling when no challenges object is available, so the loop
            // stops until the next attach.
            val current = challenges() ?: return
            val seconds = current.remainingSeconds(phone())
            render(if (seconds > 0) "${seconds}秒后重试" else "获取验证码")
            if (host.isAttachedToWindow) host.postDelayed(this, 1_000L)
        }
    }
    host.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // Clearing pending ticks first keeps repeated attaches from starting a second loop.
            host.removeCallbacks(tick)
            tick.run()
        }

        override fun onViewDetachedFromWindow(v: View) {
            host.removeCallbacks(tick)
        }
    })
    if (host.isAttachedToWindow) tick.run()
}

/** The same binding for callers that use the host view as receiver. */
@JvmName("bindVerificationResendOn")
internal fun View.bindVerificationResend(
    challengeStore: () -> VerificationChallenges?,
    phoneProvider: () -> String,
    onLabelChanged: (String) -> Unit,
) = bindVerificationResend(this, challengeStore, phoneProvider, onLabelChanged)
