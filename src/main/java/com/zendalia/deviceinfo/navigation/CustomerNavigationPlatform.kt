/*
 * Lets callers list installed map apps, fall back to webApp, and launch either one.
 */
package com.zendalia.deviceinfo.navigation

interface CustomerNavigationPlatform {
    fun installedApps(target: CustomerNavigationTarget): List<CustomerNavigationApp>
    fun launch(app: CustomerNavigationApp): Boolean
    fun webApp(target: CustomerNavigationTarget): CustomerNavigationApp
}
