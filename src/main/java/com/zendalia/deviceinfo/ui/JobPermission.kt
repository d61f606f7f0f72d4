package com.zendalia.deviceinfo.ui

import kotlinx.serialization.Serializable

/**
 * Job permissions are serializable, so kotlinx.serialization writes them by enum name.
 */
@Serializable
enum class JobPermission {
    DELIVERY,
    PURCHASE,
    STORE_MANAGEMENT,
}
