/*
 * Each call to this function object runs the held activity's load method once more.
 */
package com.zendalia.deviceinfo

private class OwnerAccountEditLoadInnerReload(
    private val receiver: OwnerAccountEditActivity,
) : () -> Unit {
    override fun invoke() = receiver.load()
}
