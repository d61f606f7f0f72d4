/*
 * The two kinds of completed process that a store summary can describe.
 */
package com.zendalia.deviceinfo.data

enum class StoreCompletedProcessType {
    DELIVERY,
    PURCHASE,
}
