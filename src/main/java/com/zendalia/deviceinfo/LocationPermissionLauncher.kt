/*
 * Callback that forwards each invocation to the coordinator's location permission request.
 */
package com.zendalia.deviceinfo

internal class LocationPermissionLauncher(private val coordinator: TaskRunStartCoordinator) : () -> Unit {
    override fun invoke() = coordinator.launchLocationPermissionRequest()
}
