/*
 * Wraps the activity's recordPaymentLaunch as a no-argument function object.
 */
package com.zendalia.deviceinfo

private class RecordPaymentLaunchAction(private val activity: ServicePointActivity) : () -> Unit {
    override fun invoke() = activity.recordPaymentLaunch()
}
