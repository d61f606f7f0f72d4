/*
 * Decides whether a popup opens below or above its anchor from the space left under the anchor. It
 * also returns the vertical offset for that side.
 */
package com.zendalia.deviceinfo.ui

/** 弹窗相对入口的展开方向与纵向偏移。 */
internal data class PendingPaymentPopupPlacement(
    val showAbove: Boolean,
    val verticalOffset: Int,
)

/**
 * 入口下方空间不足时向上展开，否则保持在入口下方；向上时偏移按入口高度、弹窗高度与间距换算。
 */
internal fun resolvePendingPaymentPopupPlacement(
    anchorBottom: Int,
    anchorHeight: Int,
    visibleBottom: Int,
    popupHeight: Int,
    gap: Int,
): PendingPaymentPopupPlacement {
    require(anchorHeight >= 0) { "入口高度不能小于0" }
    require(popupHeight >= 0) { "弹窗高度不能小于0" }
    require(gap >= 0) { "弹窗间距不能小于0" }
    /**
     * If visibleBottom is 1000, anchorBottom is 900 and gap is 8, then 92 is available.
     */
    val availableBelow = (visibleBottom - anchorBottom - gap).coerceAtLeast(0)
    val showAbove = availableBelow < popupHeight
    return PendingPaymentPopupPlacement(
        showAbove = showAbove,
        verticalOffset = if (showAbove) -(anchorHeight + popupHeight + gap) else gap,
    )
}
