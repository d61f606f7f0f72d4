/*
 * Builds a ServicePointOrder from a stored order row whose outcome is unknown.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.local.ServicePointOrderEntity

/**
 * The sixth and seventh arguments are blank, and state is always UNCERTAIN.
 */
fun unresolvedServicePointOrder(row: ServicePointOrderEntity): ServicePointOrder = ServicePointOrder(
    row.orderKey,
    row.storeId,
    row.accountId,
    row.requestId,
    row.packageCode,
    "",
    "",
    state = "UNCERTAIN"
)
