/*
 * The three destinations that app entry can resolve to.
 */
package com.zendalia.deviceinfo.data

enum class EntryRoute {
    STORE_PROFILE_REQUIRED,
    STORE_REVIEW_REQUIRED,
    APP_HOME,
}
