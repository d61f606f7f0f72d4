/*
 * Decides when to show an offline notice: an outage is announced only after it has lasted the
 * confirmation delay, only while in the foreground, at most once per outage episode, and no sooner
 * than the cooldown after the last notice. connectionChanged, resume and pause update state and
 * call schedule, which keeps at most one pending job that retries show every 250 ms until it
 * returns true. A recovery job clears the episode flag once the connection has stayed up.
 */
package com.zendalia.deviceinfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OfflineNoticeController(
    private val scope: CoroutineScope,
    private val now: () -> Long,
    private val isAvailable: () -> Boolean,
    private val show: () -> Boolean,
    private val dismiss: () -> Unit,
    private val log: (String) -> Unit = {},
) {
    private var foreground = false
    private var online = true
    private var pending: Job? = null
    private var recovery: Job? = null
    private var episodeNotified = false
    private var lastShownAt: Long? = null

    fun connectionChanged(available: Boolean) {
        // Repeated reports of the same state return early, so duplicate callbacks never restart
        // timers.
        if (online == available) return
        online = available
        recovery?.cancel()
        if (available) {
            pending?.cancel(); pending = null; dismiss(); log("recovered_cancel_notice")
            // A later outage can notify again only after 5 s of stable connectivity; a quick flap
            // keeps the episode marked as notified.
            recovery = scope.launch { delay(RECOVERY_STABLE_MS); if (isAvailable()) episodeNotified = false }
        } else schedule()
    }

    fun resume() { foreground = true; if (!isAvailable()) schedule() }
    fun pause() { foreground = false; pending?.cancel(); pending = null; dismiss() }

    /** Hides the offline notice while operation feedback is shown; an ongoing outage counts as already notified. */
    fun operationFeedbackShown() {
        if (pending?.cancel() != null) pending = null
        episodeNotified = !isAvailable()
        lastShownAt = now(); dismiss(); log("suppressed_by_operation_feedback")
    }

    private fun schedule() {
        if (!foreground || episodeNotified || pending?.isActive == true) return
        pending = scope.launch {
            delay(CONFIRMATION_MS)
            // For example, a notice shown at 10 000 with now at 22 000 waits 30 000 − 12 000 = 18
            // 000 ms more; a negative result means no wait.
            val cooldown = lastShownAt?.let { COOLDOWN_MS - (now() - it) } ?: 0L
            if (cooldown > 0L) delay(cooldown)
            while (foreground && !isAvailable() && !episodeNotified) {
                if (show()) { episodeNotified = true; lastShownAt = now(); log("shown_after_confirmation"); break }
                delay(250)
            }
            pending = null
        }
    }
    companion object { const val CONFIRMATION_MS = 2_000L; const val RECOVERY_STABLE_MS = 5_000L; const val COOLDOWN_MS = 30_000L }
}
