/*
 * Holds weak references to image views, so collected views drop out. On clear it cancels their
 * loading jobs, resets their loaded-uri tags and blanks them.
 */
package com.zendalia.deviceinfo.ui

import android.widget.ImageView
import com.zendalia.deviceinfo.R
import java.util.WeakHashMap
import kotlinx.coroutines.Job

internal object ViewedImageMemory {
    private val views = WeakHashMap<ImageView, Unit>()
    /**
     * Increases by one on every clear, so a value captured before a clear no longer matches
     * afterward.
     */
    var generation: Long = 0L
        private set

    fun register(view: ImageView) {
        views[view] = Unit
    }

    fun clear() {
        generation += 1
        // Snapshotting the keys keeps the loop independent of entries the weak map drops
        // meanwhile.
        for (view in views.keys.toList()) {
            val job = view.getTag(R.id.viewed_image_loading_job) as? Job
            job?.cancel()
            view.setTag(R.id.viewed_image_loaded_uri, null)
            view.setImageDrawable(null)
        }
        views.clear()
    }
}
