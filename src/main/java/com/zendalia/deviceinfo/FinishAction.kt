/*
 * Wraps finishing the activity as a no-argument function object.
 */
package com.zendalia.deviceinfo

private class FinishAction(private val activity: ServicePointActivity) : () -> Unit {
    override fun invoke() = activity.finish()
}
