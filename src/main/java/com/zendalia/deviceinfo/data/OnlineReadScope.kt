/*
 * Read scopes that a realtime event can affect; ALL stands for every scope.
 */
package com.zendalia.deviceinfo.data

enum class OnlineReadScope {
    ALL,
    STORE,
    DELIVERY,
    PURCHASE,
    CUSTOMER,
    MANAGEMENT,
    DETAIL,
}
