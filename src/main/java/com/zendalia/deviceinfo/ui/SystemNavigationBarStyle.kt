/*
 * Applies the app's navigation bar style to every activity through application-wide lifecycle
 * callbacks, once install has been called. The style is reapplied on start and resume. A
 * window-focus listener is attached once per decor view and kept in a view tag, so repeated starts
 * add no duplicates. On destroy that listener is detached and the tag cleared.
 */
@file:JvmName("SystemNavigationBarStyleKt")

package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.app.Application
import android.content.ContextWrapper
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout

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

/*
 * Extension functions that give the navigation bar a fixed colour and light navigation buttons,
 * and on API 35 and later also paint it through a view added at the bottom of the decor.
 * applySystemNavigationBarStyle only re-sets flags and colours, and it adds the background view
 * only when no view with its id exists. It can therefore run on every start, resume and focus
 * gain. restoreHostNavigationBarStyle walks a view's context chain up to its activity and
 * reapplies the style only when that window has focus.
 */
@Suppress("DEPRECATION")
fun Window.applySystemNavigationBarStyle() {
    installOutsideInputKeyboardDismissal()
    val content = decorView
    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    navigationBarColor = context.getColor(R.color.system_navigation_background)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        navigationBarDividerColor = context.getColor(R.color.system_navigation_background)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Turns off the system-enforced contrast scrim so the configured colour is shown
        // unaltered.
        isNavigationBarContrastEnforced = false
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // An appearance of 0 under the light-navigation-bar mask clears that bit, so the
        // navigation buttons are drawn light.
        insetsController?.setSystemBarsAppearance(
            0,
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
        )
    } else {
        // Before API 30 the same bit is cleared through the deprecated systemUiVisibility flags,
        // leaving all other flags unchanged.
        content.systemUiVisibility = content.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
    }

    // The id lookup stops repeated calls from stacking a new background view each time.
    if (Build.VERSION.SDK_INT >= 35 && content is FrameLayout &&
        content.findViewById<View>(R.id.system_navigation_bar_background) == null
    ) {
        val background = NavigationBarBackgroundView(this)
        content.addView(
            background,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0)
                .apply { gravity = android.view.Gravity.BOTTOM },
        )
    }
    // Recolours whatever view carries this id, so the background view follows the current colour
    // resource on every call.
    content.findViewById<View>(R.id.system_navigation_bar_background)
        ?.setBackgroundColor(context.getColor(R.color.system_navigation_background))
}

/** The same style for callers that pass the window instead of using it as receiver. */
@JvmName("applySystemNavigationBarStyleTo")
fun applySystemNavigationBarStyle(window: Window) = window.applySystemNavigationBarStyle()

fun View.restoreHostNavigationBarStyle() {
    // Hidden views and views in unfocused windows never trigger a restyle.
    if (!isShown || !hasWindowFocus()) return
    // Unwrap context wrappers until the hosting activity is found.
    val activity = generateSequence(context) { context ->
        (context as? ContextWrapper)?.baseContext
    }.filterIsInstance<Activity>().firstOrNull() ?: return
    // The activity's own decor view must also hold focus, so a separately focused window hosting
    // this view does not restyle the activity.
    if (!activity.isFinishing && !activity.isDestroyed &&
        activity.window.decorView.hasWindowFocus()
    ) {
        activity.window.applySystemNavigationBarStyle()
    }
}
