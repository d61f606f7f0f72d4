/*
 * Adapts the activity's removePhoto to an Int callback, passing the index straight through.
 */
package com.zendalia.deviceinfo

private class RemovePhotoAction(private val activity: RechargeAppealActivity) : (Int) -> Unit {
    override fun invoke(index: Int) = activity.removePhoto(index)
}
