/*
 * Selects the header bar's background, text colours and action-button shape.
 */
package com.zendalia.deviceinfo.ui

enum class PageTitleStyle {
    DEFAULT,
    BUSINESS_GRADIENT,
    DETAIL
}
