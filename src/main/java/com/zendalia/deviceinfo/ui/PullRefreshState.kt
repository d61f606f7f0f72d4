/*
 * Names the four stages a pull-to-refresh interaction can be in.
 */
package com.zendalia.deviceinfo.ui

enum class PullRefreshState {
    IDLE,
    PULLING,
    READY,
    REFRESHING
}
