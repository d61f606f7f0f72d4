/*
 * Holds fixed spacing, gesture and formatting constants for the customer page; the names ending in
 * DP are density-independent pixel sizes.
 */
package com.zendalia.deviceinfo.ui

internal object CustomerPageDimensions {
    const val TWO_CARD_THRESHOLD = 2
    const val CUSTOMER_CARD_GAP_DP = 10
    const val EMPTY_LIST_HEIGHT_DP = 64
    const val RETURN_BUTTON_CONTENT_GAP_DP = 16
    const val CONTENT_HORIZONTAL_MARGIN_DP = 8
    const val MAIN_MENU_OBSTRUCTION_HEIGHT_DP = 84
    const val MAIN_MENU_ACTIONS_GAP_DP = 8
    const val BOTTOM_ACTIONS_MARGIN_DP = 14
    const val LIST_SELECTION_CORNER_RADIUS_DP = 5
    const val STICKY_REGION_ELEVATION_DP = 8
    const val MINIMUM_HORIZONTAL_SWIPE_DISTANCE_DP = 56
    /**
     * Unitless ratio, unlike the dp sizes around it.
     */
    const val HORIZONTAL_DIRECTION_RATIO = 1.25f
    const val LOAD_MORE_THRESHOLD_DP = 520
    /**
     * Date-time pattern for 24-hour time with seconds, for example 14:05:09.
     */
    const val REFRESH_TIME_PATTERN = "HH:mm:ss"
}
