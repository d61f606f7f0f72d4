/*
 * Wraps the activity's confirm call as a no-argument function value.
 */
package com.zendalia.deviceinfo

private class ConfirmReference(
    private val activity: StoreOperatingLossActivity
) : () -> Unit {
    override fun invoke() {
        activity.confirm()
    }
}
