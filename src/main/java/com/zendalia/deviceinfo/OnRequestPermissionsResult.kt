/*
 * Adapts TaskRunStartCoordinator to a function of a request code and grant results that returns
 * handlePermissionResult's Boolean unchanged.
 */
package com.zendalia.deviceinfo

internal class OnRequestPermissionsResult(
    private val receiver: TaskRunStartCoordinator,
) : Function2<Int, IntArray, Boolean> {
    override fun invoke(requestCode: Int, grantResults: IntArray): Boolean {
        return receiver.handlePermissionResult(requestCode, grantResults)
    }
}
