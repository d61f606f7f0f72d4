package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The flash message queue: one at a time, a newcomer waits out the minimum, keys replace and dismiss. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlashMessageOverlayTest {
    @Test
    fun queuedMessagesFollowMinimumDisplayAndKeys() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val page = FrameLayout(activity)
        val overlay = FlashMessageOverlay(activity, page) { 0 }
        activity.setContentView(FrameLayout(activity).apply { addView(page); addView(overlay) })
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        fun shown(): String? = overlay.getChildAt(0).takeIf { it.visibility == View.VISIBLE }?.contentDescription?.toString()

        overlay.showMessage("first", MessageType.TIP, durationMillis = 3_000, minimumDisplayMillis = 1_000)
        overlay.showMessage("second", MessageType.WARNING, durationMillis = 2_000)
        assertEquals("first", shown())
        looper.idleFor(Duration.ofMillis(900))
        assertEquals("first", shown())
        looper.idleFor(Duration.ofMillis(200))
        assertEquals("second", shown())

        // A keyed message waits behind "second"; a newer one with the same key replaces it, and
        // dismissing the key drops it before it ever shows.
        overlay.showMessage("offline", MessageType.WARNING, key = "network")
        overlay.showMessage("still offline", MessageType.WARNING, key = "network")
        overlay.dismissMessage("network")
        looper.idleFor(Duration.ofMillis(2_100))
        assertEquals(null, shown())
    }
}
