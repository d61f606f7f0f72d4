/*
 * Records when the last touch event happened and whether a gesture is still in progress; idle
 * needs no finger down and at least 1,200 ms since that event.
 */
package com.zendalia.deviceinfo.nearby

import android.os.SystemClock
import android.view.MotionEvent

object NearbyInteraction {
    var lastTouch = 0L
    var touching = false

    fun observe(event: MotionEvent) {
        lastTouch = SystemClock.elapsedRealtime()
        touching = event.actionMasked != MotionEvent.ACTION_UP &&
            event.actionMasked != MotionEvent.ACTION_CANCEL
    }

    fun idle(): Boolean = !touching && SystemClock.elapsedRealtime() - lastTouch >= 1_200
}
