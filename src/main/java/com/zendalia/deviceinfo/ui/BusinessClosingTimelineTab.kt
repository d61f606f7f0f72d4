/*
 * Chooses between the STORE and EMPLOYEES timeline views.
 */
package com.zendalia.deviceinfo.ui

enum class BusinessClosingTimelineTab {
    STORE,
    EMPLOYEES,
}
