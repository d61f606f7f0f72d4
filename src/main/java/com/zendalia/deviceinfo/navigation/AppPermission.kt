/*
 * Names five permission kinds as enum constants, ordered DELIVERY through ADMIN.
 */
package com.zendalia.deviceinfo.navigation

enum class AppPermission {
    DELIVERY,
    PURCHASE,
    STORE,
    CUSTOMER,
    ADMIN,
}
