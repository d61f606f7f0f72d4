/*
 * Wraps the activity's cancelOrder as a no-argument function object.
 */
package com.zendalia.deviceinfo

private class CancelOrderAction(private val activity: ServicePointActivity) : () -> Unit {
    override fun invoke() = activity.cancelOrder()
}
