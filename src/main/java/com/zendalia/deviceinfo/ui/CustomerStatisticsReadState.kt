/*
 * Load states for a statistics section; only READY carries summary data.
 */
package com.zendalia.deviceinfo.ui

enum class CustomerStatisticsReadState {
    READY,
    LOADING,
    FAILED,
    PENDING,
}
