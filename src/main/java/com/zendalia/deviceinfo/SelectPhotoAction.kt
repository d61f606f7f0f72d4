/*
 * Wraps the activity's selectPhoto call as a no-argument callback.
 */
package com.zendalia.deviceinfo

private class SelectPhotoAction(private val activity: RechargeAppealActivity) : () -> Unit {
    override fun invoke() = activity.selectPhoto()
}
