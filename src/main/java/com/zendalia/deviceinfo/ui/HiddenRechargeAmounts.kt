/*
 * Reveals hidden amounts after six quick taps; each tap must come within one second of the
 * previous one.
 */
package com.zendalia.deviceinfo.ui

class HiddenRechargeAmounts {
    var visible: Boolean = false
        private set
    private var tapCount = 0
    private var lastTapAt: Long? = null

    fun tap(nowMillis: Long): Boolean {
        if (visible) return false
        val previous = lastTapAt
        // A gap of exactly 1000 ms still counts, while a longer gap or an earlier timestamp
        // restarts the count at 1. Once visible, taps are ignored until reset.
        tapCount = if (previous == null || nowMillis < previous || nowMillis - previous > 1_000L) {
            1
        } else {
            tapCount + 1
        }
        lastTapAt = nowMillis
        if (tapCount < 6) return false
        visible = true
        return true
    }

    fun reset() {
        visible = false
        tapCount = 0
        lastTapAt = null
    }
}
