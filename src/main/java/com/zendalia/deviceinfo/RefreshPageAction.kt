/*
 * Wraps the activity's refreshPage as a no-argument function object.
 */
package com.zendalia.deviceinfo

private class RefreshPageAction(private val activity: ServicePointActivity) : () -> Unit {
    override fun invoke() = activity.refreshPage()
}
