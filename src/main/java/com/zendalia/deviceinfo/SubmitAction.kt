/*
 * Wraps the recharge appeal activity's submit call as a no-argument callback.
 */
package com.zendalia.deviceinfo

private class SubmitAction(private val activity: RechargeAppealActivity) : () -> Unit {
    override fun invoke() = activity.submit()
}
