/*
 * Shows the progress of image transfers (ImageTransferProgress) as keyed tip messages over the
 * resumed activity. Events may come from any thread and are handled on the main thread. Each
 * transfer keeps its latest text until its end event, so a page resumed during an upload shows it
 * again; the message bar of a paused activity is released.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.zendalia.deviceinfo.data.network.ImageTransferProgress
import java.lang.ref.WeakReference

object ImageUploadNotice {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val transfers = LinkedHashMap<String, String>()
    private var current: WeakReference<Activity?> = WeakReference(null)
    private var bar: DialogFlashMessageBar? = null

    fun install(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                current = WeakReference(activity)
                // The window may not be attached yet on the first resume.
                activity.window.decorView.post {
                    if (current.get() === activity) transfers.forEach { (id, text) -> show(id, text) }
                }
            }

            override fun onActivityPaused(activity: Activity) {
                if (current.get() === activity) {
                    current = WeakReference(null)
                    bar?.release()
                    bar = null
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        ImageTransferProgress.listener = { event -> mainHandler.post { handle(event) } }
    }

    private fun handle(event: ImageTransferProgress.Event) {
        val text = event.text
        if (text == null) {
            transfers.remove(event.id)
            bar?.dismissMessage(key(event.id))
            return
        }
        transfers[event.id] = text
        show(event.id, text)
    }

    private fun show(id: String, text: String) {
        val activity = current.get() ?: return
        val messages = bar ?: DialogFlashMessageBar(activity).also { bar = it }
        messages.show(text, MessageType.TIP, key = key(id))
    }

    private fun key(id: String) = "image_upload_$id"
}
