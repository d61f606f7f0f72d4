/*
 * Paints a plain colored strip whose height follows the window's bottom navigation-bar inset.
 * Attaching registers the view as a pre-draw listener on the decor view, and detaching removes it,
 * so onPreDraw runs before every frame. Each pass reads the root insets. While the keyboard shows,
 * the view collapses to zero height and GONE; otherwise its height comes from
 * resolveNavigationBottom.
 */
package com.zendalia.deviceinfo.ui

import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowInsets
import com.zendalia.deviceinfo.R

// 给底部导航栏单独铺底。
internal class NavigationBarBackgroundView(
    private val window: Window
) : View(window.context), ViewTreeObserver.OnPreDrawListener {

    init {
        id = R.id.system_navigation_bar_background
        setBackgroundColor(context.getColor(R.color.system_navigation_background))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        isFocusable = false
    }

    // 页面刷新时同步高度，导航栏隐藏或输入法弹出后就及时收起这块底。
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        window.decorView.viewTreeObserver.addOnPreDrawListener(this)
    }

    override fun onDetachedFromWindow() {
        window.decorView.viewTreeObserver.removeOnPreDrawListener(this)
        super.onDetachedFromWindow()
    }

    override fun onPreDraw(): Boolean {
        // Below API 30 the WindowInsets.Type calls used here do not exist, so the size is left as
        // it is.
        if (Build.VERSION.SDK_INT < 30) {
            return true
        }
        val rootInsets = window.decorView.rootWindowInsets ?: return true
        val imeVisible = rootInsets.isVisible(WindowInsets.Type.ime()) &&
            rootInsets.getInsets(WindowInsets.Type.ime()).bottom > 0
        val targetHeight = if (imeVisible) 0 else resolveNavigationBottom(rootInsets)
        // Reassigning only on change avoids asking for a new layout on every frame.
        if (layoutParams.height != targetHeight) {
            layoutParams = layoutParams.apply { height = targetHeight }
        }
        val targetVisibility = when {
            targetHeight <= 0 -> GONE
            else -> VISIBLE
        }
        if (visibility != targetVisibility) {
            visibility = targetVisibility
        }
        // Returning true lets the current frame go on drawing.
        return true
    }
}
