/*
 * Wraps the activity's close call as a no-argument function value.
 */
package com.zendalia.deviceinfo

private class CloseReference(
    private val activity: StoreOperatingLossActivity
) : () -> Unit {
    override fun invoke() {
        activity.close()
    }
}
