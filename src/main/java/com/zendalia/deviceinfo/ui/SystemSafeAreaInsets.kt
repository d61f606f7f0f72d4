/*
 * Turns WindowInsets into margins, paddings and heights so that views stay clear of system bars,
 * display cutouts and the soft keyboard. For the main screen, applySystemSafeAreaInsets installs a
 * root insets listener. On each dispatch, that listener builds a SystemSafeArea through
 * resolveSystemSafeArea and pushes it into five views, skipping any update whose value already
 * matches. For bottom sheets, applyBottomSheetNavigationInsets makes the window edge-to-edge and
 * pads the sheet by the navigation or keyboard inset. API 30 and later read typed insets; older
 * releases use system-window and stable insets, plus a global-layout listener that measures
 * keyboard overlap.
 */
package com.zendalia.deviceinfo.ui

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import androidx.annotation.RequiresApi

/**
 * Minimum overlay height that setBottomSafeAreaOverlayVisible enforces, through context.dp, when
 * the overlay is shown.
 */
private const val MINIMUM_BOTTOM_SAFE_AREA_DP = 48

/**
 * Height of the strip behind the bottom system area: the larger of the navigation bar inset and
 * the mandatory gesture inset, never negative. Example: navigation 0 and gesture 48 give 48, so
 * gesture-only devices still get a background.
 */
internal fun resolveBottomSafeAreaBackgroundHeight(
    navigationBarInset: Int,
    mandatoryGestureInset: Int
): Int = maxOf(navigationBarInset, mandatoryGestureInset, 0)

/**
 * The keyboard height replaces the navigation inset when it is larger; the two are never added
 * together. Example: navigation 63 with keyboard 800 gives 800; with the keyboard hidden (0) the
 * result is 63.
 */
internal fun resolveDetailPageBottomInset(
    navigationButtonInset: Int,
    inputMethodInset: Int
): Int = maxOf(navigationButtonInset, inputMethodInset, 0)

/**
 * Gives the same bottom value that updateDetailPageMargins derives from a SystemSafeArea, computed
 * directly from a single WindowInsets instance.
 */
internal fun resolveDetailPageSafeBottom(windowInsets: WindowInsets): Int = resolveDetailPageBottomInset(
    navigationButtonInset = resolveNavigationBottom(windowInsets),
    inputMethodInset = resolveDetailInputMethodBottom(windowInsets)
)

/**
 * On API 30 and later, this uses the bottom of the navigation bars combined with tappable
 * elements. Earlier releases use the smaller of the system-window and stable bottom insets,
 * clamped at 0. Because the stable inset ignores the keyboard, taking the minimum keeps a
 * keyboard-raised system-window inset from being counted as navigation.
 */
internal fun resolveNavigationBottom(windowInsets: WindowInsets): Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return windowInsets.getInsets(
            WindowInsets.Type.navigationBars() or
                WindowInsets.Type.tappableElement()
        ).bottom
    }

    return minOf(windowInsets.systemWindowInsetBottom, windowInsets.stableInsetBottom).coerceAtLeast(0)
}

/**
 * Reports the keyboard height only on VANILLA_ICE_CREAM (API 35) and later, and only while the IME
 * is visible; on any other release this returns 0.
 */
private fun resolveDetailInputMethodBottom(windowInsets: WindowInsets): Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
        windowInsets.isVisible(WindowInsets.Type.ime())
    ) {
        return windowInsets.getInsets(WindowInsets.Type.ime()).bottom
    }
    return 0
}

/**
 * While the keyboard is up, the navigation padding drops to 0 because the keyboard occupies the
 * bottom edge instead; otherwise the result is the navigation inset clamped at 0. Example: (48, 0)
 * gives 48 and (48, 700) gives 0.
 */
internal fun resolveBottomSheetContentBottomInset(
    navigationInset: Int,
    inputMethodInset: Int
): Int = if (inputMethodInset > 0) 0 else navigationInset.coerceAtLeast(0)

/**
 * Showing the overlay raises its height to the minimum but never shrinks a taller one. Hiding it
 * uses GONE, so the overlay takes no layout space.
 */
internal fun View.setBottomSafeAreaOverlayVisible(visible: Boolean) {
    if (visible && layoutParams.height < context.dp(MINIMUM_BOTTOM_SAFE_AREA_DP)) {
        layoutParams = layoutParams.apply {
            height = context.dp(MINIMUM_BOTTOM_SAFE_AREA_DP)
        }
    }
    this.visibility = if (visible) View.VISIBLE else View.GONE
}

internal fun Window.configureBottomSheetSafeArea(
    rootView: View,
    sheetView: View,
    baseBottomPadding: Int,
    onInputMethodBottomInsetChanged: ((Int) -> Unit)? = null
) {
    // applyBottomSheetNavigationInsets is the step that installs the listener and requests the
    // first dispatch. Passing onInputMethodBottomInsetChanged opts in to keyboard tracking;
    // without it, the keyboard height is always treated as 0.
    applySystemNavigationBarStyle(this)
    applyBottomSheetNavigationInsets(
        window = this,
        rootView = rootView,
        sheetView = sheetView,
        baseBottomPadding = baseBottomPadding,
        onInputMethodBottomInsetChanged = onInputMethodBottomInsetChanged
    )
}

/** The same set-up for callers that pass the window instead of using it as receiver. */
@JvmName("configureBottomSheetSafeAreaOf")
internal fun configureBottomSheetSafeArea(
    window: Window,
    rootView: View,
    sheetView: View,
    baseBottomPadding: Int,
    onInputMethodBottomInsetChanged: ((Int) -> Unit)? = null
) = window.configureBottomSheetSafeArea(rootView, sheetView, baseBottomPadding, onInputMethodBottomInsetChanged)

/**
 * On every insets dispatch, sets the sheet's bottom padding to baseBottomPadding plus the resolved
 * inset. The current padding is overwritten rather than added to, so baseBottomPadding must be the
 * sheet's padding without insets; this is also what keeps repeated dispatches from stacking.
 */
internal fun applyBottomSheetNavigationInsets(
    window: Window,
    rootView: View,
    sheetView: View,
    baseBottomPadding: Int,
    onInputMethodBottomInsetChanged: ((Int) -> Unit)? = null
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Edge-to-edge mode, so the listener below receives the full bar insets and applies them
        // itself.
        window.setDecorFitsSystemWindows(false)
        window.applyBottomSheetStatusBarStyle()
    } else {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        // Clears the light-status-bar flag, matching what applyBottomSheetStatusBarStyle does on
        // newer releases.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
    rootView.setOnApplyWindowInsetsListener { _, windowInsets ->
        val systemBarsBottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Using the larger of the navigation and mandatory gesture insets keeps space reserved
            // under gesture navigation. Before API 30, the stable inset is used because it
            // excludes the keyboard.
            maxOf(
                windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom,
                windowInsets.getInsets(WindowInsets.Type.mandatorySystemGestures()).bottom
            )
        } else {
            windowInsets.stableInsetBottom.coerceAtLeast(0)
        }
        // The keyboard is measured only when a callback exists. Before API 30 there is no IME
        // inset type, so the root's on-screen overlap is measured instead.
        val imeBottom = when {
            onInputMethodBottomInsetChanged == null -> 0
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                windowInsets.isVisible(WindowInsets.Type.ime()) -> {
                windowInsets.getInsets(WindowInsets.Type.ime()).bottom.coerceAtLeast(0)
            }
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> legacyBottomSheetImeOverlap(rootView)
            else -> 0
        }
        val bottomInset = resolveBottomSheetContentBottomInset(systemBarsBottom, imeBottom)
        sheetView.setPadding(
            sheetView.paddingLeft,
            sheetView.paddingTop,
            sheetView.paddingRight,
            baseBottomPadding + bottomInset
        )
        // Reports the keyboard height after the padding is set; the value is 0 when tracking is
        // off or no keyboard is detected.
        onInputMethodBottomInsetChanged?.invoke(imeBottom)
        // The insets are returned unchanged rather than consumed.
        windowInsets
    }
    // On older releases the keyboard is also tracked through global layout changes, which fire as
    // the visible frame shrinks or grows.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && onInputMethodBottomInsetChanged != null) {
        observeLegacyBottomSheetIme(
            root = rootView,
            sheet = sheetView,
            padding = baseBottomPadding,
            onChanged = onInputMethodBottomInsetChanged
        )
    }
    // Requests an immediate dispatch so the padding is correct before any inset change happens.
    rootView.requestApplyInsets()
}

/**
 * Re-pads the sheet and reports the overlap whenever a global layout changes it. lastOverlap
 * starts at -1, which no clamped overlap can equal, so the first layout always applies. The
 * listener follows the root's attachment: it is added on attach and removed on detach.
 */
private fun observeLegacyBottomSheetIme(
    root: View,
    sheet: View,
    padding: Int,
    onChanged: (Int) -> Unit
) {
    var lastOverlap = -1
    val listener = ViewTreeObserver.OnGlobalLayoutListener {
        val overlap = legacyBottomSheetImeOverlap(root)
        // When a layout leaves the overlap unchanged, the padding write and the callback are both
        // skipped, so onChanged fires only on real changes.
        if (overlap == lastOverlap) return@OnGlobalLayoutListener

        lastOverlap = overlap
        // Uses the stable bottom inset, or 0 when the root has no root window insets.
        val systemBarsBottom = root.rootWindowInsets?.stableInsetBottom ?: 0
        sheet.setPadding(
            sheet.paddingLeft,
            sheet.paddingTop,
            sheet.paddingRight,
            padding + resolveBottomSheetContentBottomInset(systemBarsBottom, overlap)
        )
        onChanged(overlap)
    }

    root.addOnAttachStateChangeListener(
        object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                view.viewTreeObserver.addOnGlobalLayoutListener(listener)
            }

            override fun onViewDetachedFromWindow(view: View) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
    )
    // An attach callback does not fire for an attachment that has already happened, so a root that
    // is already attached gets the listener now.
    if (root.isAttachedToWindow) {
        root.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }
}

/**
 * Measures keyboard overlap from geometry: how far the root's on-screen bottom extends below the
 * window's visible frame. Example: root top 0 and height 2000 against a frame bottom of 1200 gives
 * 800; a frame bottom below the root clamps to 0.
 */
private fun legacyBottomSheetImeOverlap(root: View): Int {
    val visibleFrame = Rect()
    val rootLocation = IntArray(2)
    root.getWindowVisibleDisplayFrame(visibleFrame)
    root.getLocationOnScreen(rootLocation)
    val rootBottom = rootLocation[1] + root.height
    val overlap = (rootBottom - visibleFrame.bottom).coerceAtLeast(0)
    // Only overlaps taller than 100dp are taken as a soft keyboard.
    return if (overlap > root.context.dp(100)) overlap else 0
}

/**
 * Clears the light status bar appearance on both API paths so the status icons draw light.
 * installOutsideInputKeyboardDismissal runs first in either case.
 */
internal fun Window.applyBottomSheetStatusBarStyle() {
    installOutsideInputKeyboardDismissal()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        insetsController?.setSystemBarsAppearance(
            0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )
    } else {
        @Suppress("DEPRECATION")
        decorView.systemUiVisibility = decorView.systemUiVisibility and
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}

/** The same style for callers that pass the window instead of using it as receiver. */
@JvmName("applyBottomSheetStatusBarStyleTo")
internal fun applyBottomSheetStatusBarStyle(window: Window) = window.applyBottomSheetStatusBarStyle()

internal fun applySystemSafeAreaInsets(
    rootView: View,
    topSafeArea: View,
    appContent: View,
    bottomNavigation: View,
    detailPage: View,
    bottomSafeAreaBackground: View
) {
    // Snapshot of the bottom navigation's original margins, taken once before any inset is
    // applied. Every dispatch adds the insets to this copy, so the margins never grow from pass to
    // pass.
    val bottomNavigationMargins = bottomNavigation.requireFrameMargins()

    rootView.setOnApplyWindowInsetsListener { _, windowInsets ->
        val safeArea = resolveSystemSafeArea(windowInsets)

        updateTopSafeAreaHeight(topSafeArea, safeArea.top)
        updateAppContentMargins(appContent, safeArea)
        updateBottomNavigationMargins(bottomNavigation, bottomNavigationMargins, safeArea)
        updateDetailPageMargins(detailPage, safeArea)
        updateBottomSafeAreaBackgroundHeight(bottomSafeAreaBackground, safeArea)
        windowInsets
    }
    rootView.requestApplyInsets()
}

/**
 * On API 30 and later, each side takes the largest of the relevant typed insets so it clears bars,
 * gestures and cutouts together. Example: left navigation 0, gesture 30 and cutout 80 give a left
 * of 80.
 */
private fun resolveSystemSafeArea(windowInsets: WindowInsets): SystemSafeArea = if (
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
) {
    val statusBarsInsets = windowInsets.getInsets(WindowInsets.Type.statusBars())
    val navigationBarsInsets = windowInsets.getInsets(WindowInsets.Type.navigationBars())
    val gestureInsets = windowInsets.getInsets(WindowInsets.Type.mandatorySystemGestures())
    val displayCutoutInsets = windowInsets.getInsets(WindowInsets.Type.displayCutout())
    val inputMethodBottom = resolveDetailInputMethodBottom(windowInsets)

    SystemSafeArea(
        left = maxOf(navigationBarsInsets.left, gestureInsets.left, displayCutoutInsets.left),
        top = maxOf(statusBarsInsets.top, displayCutoutInsets.top),
        right = maxOf(navigationBarsInsets.right, gestureInsets.right, displayCutoutInsets.right),
        navigationBottom = resolveNavigationBottom(windowInsets),
        bottomBackgroundHeight = resolveBottomSafeAreaBackgroundHeight(
            navigationBarInset = navigationBarsInsets.bottom,
            mandatoryGestureInset = gestureInsets.bottom
        ),
        inputMethodBottom = inputMethodBottom
    )
} else {
    // Before API 30, the system-window insets are combined with the cutout's safe insets, which
    // exist from API 28.
    val displayCutoutSafeArea = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        resolveLegacyDisplayCutoutSafeArea(windowInsets)
    } else {
        SystemSafeArea(0, 0, 0, 0, 0, 0)
    }

    // The legacy background height is the larger of the system-window and stable bottom insets,
    // and the keyboard height is always 0 on this path.
    SystemSafeArea(
        left = maxOf(windowInsets.systemWindowInsetLeft, displayCutoutSafeArea.left),
        top = maxOf(windowInsets.systemWindowInsetTop, displayCutoutSafeArea.top),
        right = maxOf(windowInsets.systemWindowInsetRight, displayCutoutSafeArea.right),
        navigationBottom = resolveNavigationBottom(windowInsets),
        bottomBackgroundHeight = resolveBottomSafeAreaBackgroundHeight(
            navigationBarInset = windowInsets.systemWindowInsetBottom,
            mandatoryGestureInset = windowInsets.stableInsetBottom
        ),
        inputMethodBottom = 0
    )
}

@RequiresApi(Build.VERSION_CODES.P)
private fun resolveLegacyDisplayCutoutSafeArea(windowInsets: WindowInsets): SystemSafeArea {
    // With no cutout, every side is 0; only left, top and right are read from this result.
    val displayCutout = windowInsets.displayCutout ?: return SystemSafeArea(0, 0, 0, 0, 0, 0)

    return SystemSafeArea(
        left = displayCutout.safeInsetLeft,
        top = displayCutout.safeInsetTop,
        right = displayCutout.safeInsetRight,
        navigationBottom = 0,
        bottomBackgroundHeight = 0,
        inputMethodBottom = 0
    )
}

private fun updateBottomSafeAreaBackgroundHeight(
    bottomSafeAreaBackground: View,
    safeArea: SystemSafeArea
) {
    // Equal heights return early, so an unchanged inset never reassigns the params or triggers a
    // layout.
    if (bottomSafeAreaBackground.layoutParams.height == safeArea.bottomBackgroundHeight) {
        return
    }

    bottomSafeAreaBackground.layoutParams = bottomSafeAreaBackground.layoutParams.apply {
        height = safeArea.bottomBackgroundHeight
    }
}

/**
 * Throws IllegalStateException when the view's params are not FrameLayout.LayoutParams.
 */
private fun View.requireFrameMargins(): FrameLayout.LayoutParams = checkNotNull(
    layoutParams as? FrameLayout.LayoutParams
) {
    "Bottom navigation must use FrameLayout.LayoutParams"
}.copyFrameMargins()

/**
 * Copies size, gravity and the four margins into new params, so later edits to the live params
 * leave the snapshot untouched. No other fields are copied.
 */
private fun FrameLayout.LayoutParams.copyFrameMargins(): FrameLayout.LayoutParams =
    FrameLayout.LayoutParams(width, height, gravity).apply {
        marginStart = this@copyFrameMargins.marginStart
        topMargin = this@copyFrameMargins.topMargin
        marginEnd = this@copyFrameMargins.marginEnd
        bottomMargin = this@copyFrameMargins.bottomMargin
    }

private fun updateTopSafeAreaHeight(topSafeArea: View, height: Int) {
    if (topSafeArea.layoutParams.height == height) return

    topSafeArea.layoutParams = topSafeArea.layoutParams.apply { this.height = height }
}

/**
 * The content gets side and bottom margins but its top margin is never touched. The bottom margin
 * follows navigation only and ignores the keyboard.
 */
private fun updateAppContentMargins(appContent: View, safeArea: SystemSafeArea) {
    val params = appContent.layoutParams as? FrameLayout.LayoutParams ?: return
    if (
        params.matchesSafeMargins(
            appContent,
            safeArea,
            includeTop = false,
            expectedBottom = safeArea.navigationBottom
        )
    ) {
        return
    }

    params.applySafeMargins(
        appContent,
        safeArea,
        includeTop = false,
        expectedBottom = safeArea.navigationBottom
    )
    // Reassigning the edited params object makes the view lay out with the new margins.
    appContent.layoutParams = params
}

private fun updateBottomNavigationMargins(
    bottomNavigation: View,
    baseMargins: FrameLayout.LayoutParams,
    safeArea: SystemSafeArea
) {
    val params = bottomNavigation.layoutParams as? FrameLayout.LayoutParams ?: return
    // Insets are added to the snapshot margins rather than replacing them. Example: a base bottom
    // of 16 with navigation 63 gives 79 on every dispatch.
    val start = baseMargins.marginStart + safeArea.startFor(bottomNavigation)
    val end = baseMargins.marginEnd + safeArea.endFor(bottomNavigation)
    val bottom = baseMargins.bottomMargin + safeArea.navigationBottom
    if (params.marginStart == start && params.marginEnd == end && params.bottomMargin == bottom) return

    params.marginStart = start
    params.marginEnd = end
    params.bottomMargin = bottom
    bottomNavigation.layoutParams = params
}

/**
 * The detail page takes all four edges, and its bottom lifts for a visible keyboard where
 * resolveDetailInputMethodBottom reports one.
 */
private fun updateDetailPageMargins(detailPage: View, safeArea: SystemSafeArea) {
    val params = detailPage.layoutParams as? FrameLayout.LayoutParams ?: return
    val bottomInset = resolveDetailPageBottomInset(
        navigationButtonInset = safeArea.navigationBottom,
        inputMethodInset = safeArea.inputMethodBottom
    )
    if (
        params.matchesSafeMargins(
            detailPage,
            safeArea,
            includeTop = true,
            expectedBottom = bottomInset
        )
    ) {
        return
    }

    params.applySafeMargins(
        detailPage,
        safeArea,
        includeTop = true,
        expectedBottom = bottomInset
    )
    detailPage.layoutParams = params
}

/**
 * Returns true when the margins already equal what applySafeMargins would write, which lets
 * callers skip a layout. topMargin is compared only when includeTop is set.
 */
private fun FrameLayout.LayoutParams.matchesSafeMargins(
    view: View,
    safeArea: SystemSafeArea,
    includeTop: Boolean,
    expectedBottom: Int
): Boolean = (
    marginStart == safeArea.startFor(view) &&
        marginEnd == safeArea.endFor(view) &&
        (!includeTop || topMargin == safeArea.top) &&
        bottomMargin == expectedBottom
    )

private fun FrameLayout.LayoutParams.applySafeMargins(
    view: View,
    safeArea: SystemSafeArea,
    includeTop: Boolean,
    expectedBottom: Int
) {
    marginStart = safeArea.startFor(view)
    marginEnd = safeArea.endFor(view)
    if (includeTop) topMargin = safeArea.top
    bottomMargin = expectedBottom
}

/**
 * Maps the physical left and right insets to the view's start edge: right in RTL, left otherwise.
 * Example: a left cutout of 80 in an RTL view becomes the end inset.
 */
private fun SystemSafeArea.startFor(view: View): Int = if (
    view.layoutDirection == View.LAYOUT_DIRECTION_RTL
) {
        right
    } else {
        left
    }

/**
 * Mirrors startFor for the end edge.
 */
private fun SystemSafeArea.endFor(view: View): Int = if (
    view.layoutDirection == View.LAYOUT_DIRECTION_RTL
) {
        left
    } else {
        right
    }
