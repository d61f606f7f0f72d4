/*
 * Applies the app's navigation bar style to every activity through application-wide lifecycle
 * callbacks, once install has been called. The style is reapplied on start and resume. A
 * window-focus listener is attached once per decor view and kept in a view tag, so repeated starts
 * add no duplicates. On destroy that listener is detached and the tag cleared.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.ViewTreeObserver

import com.zendalia.deviceinfo.R

object SystemNavigationBarStyle : Application.ActivityLifecycleCallbacks {
    fun install(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) {
        activity.window.applySystemNavigationBarStyle()
        activity.installNavigationFocusRestoration()
    }

    override fun onActivityResumed(activity: Activity) {
        activity.window.applySystemNavigationBarStyle()
    }

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        // If the decor view was never created, no listener can have been attached, so there is
        // nothing to remove.
        val decorView = activity.window.peekDecorView() ?: return
        val listener = decorView.getTag(R.id.system_navigation_focus_restorer)
            as? ViewTreeObserver.OnWindowFocusChangeListener
        if (listener != null) {
            val observer = decorView.viewTreeObserver
            // Removing from a dead observer throws IllegalStateException, so removal is skipped in
            // that case, but the tag is cleared either way.
            if (observer.isAlive) {
                observer.removeOnWindowFocusChangeListener(listener)
            }
            decorView.setTag(R.id.system_navigation_focus_restorer, null)
        }
    }

    // Reapplies the navigation bar style whenever the activity window regains focus.
    private fun Activity.installNavigationFocusRestoration() {
        val decorView = window.decorView
        // The tag also marks installation, so a second start of the same activity adds no second
        // listener.
        if (decorView.getTag(R.id.system_navigation_focus_restorer) != null) return
        val restorer = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            if (hasFocus && !isFinishing && !isDestroyed) {
                window.applySystemNavigationBarStyle()
            }
        }
        decorView.setTag(R.id.system_navigation_focus_restorer, restorer)
        decorView.viewTreeObserver.addOnWindowFocusChangeListener(restorer)
    }
}
