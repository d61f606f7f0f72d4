/*
 * Sizes an input bottom sheet inside a root view and pins it to the bottom, with a bottom margin
 * equal to the keyboard inset. Both entry points first clamp that inset to the root height. They
 * then get the usable height from resolveInputBottomSheetAvailableHeight and apply FrameLayout
 * params. Last, they ask the form scroll view to keep the focused input in view, and they return
 * the height they applied. The adaptive path measures the content once and makes only the form
 * area scroll when the content overflows. The fixed path just clamps a preferred height.
 */
package com.zendalia.deviceinfo.ui

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * 先按内容测量输入底部抽屉高度，超过可用高度时改为表单区域内部滚动，返回抽屉实际高度。
 */
fun applyAdaptiveInputBottomSheetLayout(
    rootView: View,
    sheetView: LinearLayout,
    formScrollView: FocusedInputAwareScrollView,
    topClearance: Int,
    inputMethodBottomInset: Int
): Int {
    // Keeps the bottom margin within 0..root height; for example, an inset of 900 on an 800px root
    // becomes 800.
    val normalizedInputMethodBottomInset = inputMethodBottomInset.coerceIn(0, rootView.height.coerceAtLeast(0))
    val availableHeightPx = resolveInputBottomSheetAvailableHeight(
        rootHeight = rootView.height,
        topClearance = topClearance,
        inputMethodBottomInset = normalizedInputMethodBottomInset
    )
    // Both views go back to wrap-content before measuring, so the measured height reflects the
    // full content and not the layout left by an earlier call.
    formScrollView.layoutParams = wrapContentFormParams()
    sheetView.layoutParams = bottomSheetParams(
        heightPx = LinearLayout.LayoutParams.WRAP_CONTENT,
        inputMethodBottomInset = normalizedInputMethodBottomInset
    )
    // The width is exact so text wraps at the real width, and the height is unspecified so
    // measuredHeight is the full natural content height.
    sheetView.measure(
        View.MeasureSpec.makeMeasureSpec(rootView.width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    val measuredHeightPx = sheetView.measuredHeight
    val sheetHeightPx = measuredHeightPx.coerceAtMost(availableHeightPx)
    // On overflow the form gets height 0 and weight 1, so it takes only the space left by the
    // sheet's other children and scrolls inside; for example, measured 1200 against 900 available
    // gives a 900px sheet.
    formScrollView.layoutParams = if (measuredHeightPx > availableHeightPx) {
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
    } else {
        wrapContentFormParams()
    }
    sheetView.layoutParams = bottomSheetParams(
        heightPx = sheetHeightPx,
        inputMethodBottomInset = normalizedInputMethodBottomInset
    )
    formScrollView.ensureFocusedInputVisible()
    return sheetHeightPx
}

/** The same layout for callers that use the root view as receiver. */
@JvmName("applyAdaptiveInputBottomSheetLayoutIn")
fun View.applyAdaptiveInputBottomSheetLayout(
    sheetView: LinearLayout,
    formScrollView: FocusedInputAwareScrollView,
    topClearance: Int,
    inputMethodBottomInset: Int
): Int = applyAdaptiveInputBottomSheetLayout(this, sheetView, formScrollView, topClearance, inputMethodBottomInset)

/**
 * 按首选高度设置输入底部抽屉，实际高度被夹在当前可用高度内。
 */
fun applyFixedHeightInputBottomSheetLayout(
    rootView: View,
    sheetView: LinearLayout,
    formScrollView: FocusedInputAwareScrollView,
    preferredHeight: Int,
    topClearance: Int,
    inputMethodBottomInset: Int
): Int {
    val normalizedInputMethodBottomInset = inputMethodBottomInset.coerceIn(0, rootView.height.coerceAtLeast(0))
    val availableHeightPx = resolveInputBottomSheetAvailableHeight(
        rootHeight = rootView.height,
        topClearance = topClearance,
        inputMethodBottomInset = normalizedInputMethodBottomInset
    )
    // The lower bound 1 matches the minimum that resolve returns, so the range is never empty; a
    // preferred 0 becomes 1.
    val cappedHeightPx = preferredHeight.coerceIn(1, availableHeightPx)
    sheetView.layoutParams = bottomSheetParams(
        heightPx = cappedHeightPx,
        inputMethodBottomInset = normalizedInputMethodBottomInset
    )
    formScrollView.ensureFocusedInputVisible()
    return cappedHeightPx
}

/**
 * 输入底部抽屉可用高度需扣除顶部留白和软键盘占底量，至少为 1。
 */
fun resolveInputBottomSheetAvailableHeight(
    rootHeight: Int,
    topClearance: Int,
    inputMethodBottomInset: Int
): Int {
    // Each term is floored at 0 so negative inputs can't enlarge the result; for example,
    // 2000−100−800 gives 1100, while 500−300−400 is raised to 1.
    return (rootHeight.coerceAtLeast(0) - topClearance.coerceAtLeast(0) - inputMethodBottomInset.coerceAtLeast(0))
        .coerceAtLeast(1)
}

/**
 * 创建包裹内容高度的表单滚动区参数。
 */
private fun wrapContentFormParams(): LinearLayout.LayoutParams {
    return LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )
}

/**
 * 创建贴底并让出软键盘占底量的抽屉布局参数。
 */
private fun bottomSheetParams(
    heightPx: Int,
    inputMethodBottomInset: Int
): FrameLayout.LayoutParams {
    return FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        heightPx,
        Gravity.BOTTOM
    ).apply {
        bottomMargin = inputMethodBottomInset
    }
}
