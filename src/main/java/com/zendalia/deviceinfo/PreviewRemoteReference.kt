/*
 * Wraps previewRemote as a function value that passes a URL string to the activity.
 */
package com.zendalia.deviceinfo

private class PreviewRemoteReference(
    private val activity: StoreOperatingLossActivity
) : (String) -> Unit {
    override fun invoke(url: String) {
        activity.previewRemote(url)
    }
}
