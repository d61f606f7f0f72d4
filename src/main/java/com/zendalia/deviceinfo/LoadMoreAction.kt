/*
 * Wraps the activity's loadMore as a no-argument function object.
 */
package com.zendalia.deviceinfo

private class LoadMoreAction(private val activity: ServicePointActivity) : () -> Unit {
    override fun invoke() = activity.loadMore()
}
