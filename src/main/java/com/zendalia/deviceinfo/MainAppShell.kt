/*
 * Builds the main screen's view tree from views that are already set up and returns the vertical
 * page column together with the layered frame that holds it. The column stacks the top safe area,
 * a title bar of 58 dp and a body that takes the rest of the height. The frame draws the column
 * first, and then the floating bottom navigation, the full-screen detail page, the flash message
 * overlay and the bottom safe-area strip, each above the last. The system safe-area insets are set
 * up on the frame with the views they must resize.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.zendalia.deviceinfo.ui.applySystemSafeAreaInsets
import com.zendalia.deviceinfo.ui.dp

/** Builds the main Activity hierarchy from already configured views. */
internal fun createMainAppShell(
    context: Context,
    topSafeArea: View,
    pageTitleBar: View,
    pageBody: View,
    bottomNavigation: View,
    detailPageView: View,
    flashMessageOverlay: View,
    bottomSafeAreaBackground: View,
): Pair<LinearLayout, FrameLayout> {
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // The safe area starts at zero height; it is one of the views passed to
        // applySystemSafeAreaInsets below.
        addView(topSafeArea, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
        ))
        addView(pageTitleBar, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(58),
        ))
        // A height of 0 with weight 1 gives the body all the height the title bar and safe area
        // leave.
        addView(pageBody, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
    }
    val layeredContent = FrameLayout(context).apply {
        setBackgroundColor(context.getColor(R.color.screen_background))
        addView(root, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        // The navigation floats 14 dp from the sides and bottom, over the page body.
        addView(bottomNavigation, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
        ).apply {
            marginStart = dp(14)
            marginEnd = dp(14)
            bottomMargin = dp(14)
        })
        addView(detailPageView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        addView(flashMessageOverlay, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ).apply {
            marginStart = dp(16)
            marginEnd = dp(16)
        })
        // This strip also starts at zero height; it is passed to applySystemSafeAreaInsets below.
        addView(bottomSafeAreaBackground, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            Gravity.BOTTOM,
        ))
    }
    applySystemSafeAreaInsets(
        rootView = layeredContent,
        topSafeArea = topSafeArea,
        appContent = root,
        bottomNavigation = bottomNavigation,
        detailPage = detailPageView,
        bottomSafeAreaBackground = bottomSafeAreaBackground,
    )
    return root to layeredContent
}
