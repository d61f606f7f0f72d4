/*
 * Wraps the activity's selectDay call as a no-argument function value.
 */
package com.zendalia.deviceinfo

private class SelectDayReference(
    private val activity: StoreOperatingLossActivity
) : () -> Unit {
    override fun invoke() {
        activity.selectDay()
    }
}
