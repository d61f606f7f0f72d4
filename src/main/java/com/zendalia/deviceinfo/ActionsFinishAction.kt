/*
 * Wraps the recharge appeal activity's finish call as a no-argument callback.
 */
package com.zendalia.deviceinfo

private class ActionsFinishAction(private val activity: RechargeAppealActivity) : () -> Unit {
    override fun invoke() = activity.finish()
}
