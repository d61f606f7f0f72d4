/*
 * Wraps the activity's reverse call as a function value that passes the given OperatingLossRecord
 * straight through.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.OperatingLossRecord

private class ReverseReference(
    private val activity: StoreOperatingLossActivity
) : (OperatingLossRecord) -> Unit {
    override fun invoke(record: OperatingLossRecord) {
        activity.reverse(record)
    }
}
