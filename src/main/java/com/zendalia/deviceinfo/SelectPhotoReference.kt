/*
 * Wraps the activity's selectPhoto call as a no-argument function value.
 */
package com.zendalia.deviceinfo

private class SelectPhotoReference(
    private val activity: StoreOperatingLossActivity
) : () -> Unit {
    override fun invoke() {
        activity.selectPhoto()
    }
}
