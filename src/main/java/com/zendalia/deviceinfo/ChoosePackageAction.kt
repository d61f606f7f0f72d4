/*
 * Passes each chosen package straight to the activity's choose method, as a one-argument function
 * object.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ServicePointPackage

private class ChoosePackageAction(private val activity: ServicePointActivity) : (ServicePointPackage) -> Unit {
    override fun invoke(servicePackage: ServicePointPackage) = activity.choose(servicePackage)
}
