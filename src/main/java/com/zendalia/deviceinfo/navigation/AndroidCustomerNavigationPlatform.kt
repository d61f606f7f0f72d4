/*
 * Finds installed activities that can open a navigation URI for a target, and builds and starts
 * the intent for a chosen one. installedApps asks the package manager once for each URI candidate
 * of every non-WEB provider. It wraps each acceptable activity as a CustomerNavigationApp and
 * hands the list to sortCustomerNavigationApps, which removes duplicates and orders it. webApp
 * makes the browser fallback, and launch turns any of these entries back into an ACTION_VIEW
 * intent.
 */
package com.zendalia.deviceinfo.navigation

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import com.zendalia.deviceinfo.R

class AndroidCustomerNavigationPlatform(
    private val context: Context,
) : CustomerNavigationPlatform {
    private val manager = context.packageManager
    /**
     * App label, read once at construction and passed into every generated URI as the source name.
     */
    private val sourceName = context.getString(R.string.app_name)

    override fun installedApps(target: CustomerNavigationTarget): List<CustomerNavigationApp> {
        val apps = buildList {
            CustomerMapProvider.entries
                .filter { it != CustomerMapProvider.WEB }
                .forEach { provider ->
                    val baseUri = customerNavigationUri(provider, target, sourceName)
                    // AMAP is also queried through its androidamap: scheme
                    val candidates = if (provider == CustomerMapProvider.AMAP) {
                        // Both candidates are queried, with the amapuri: one first, so its
                        // activity survives de-duplication by package when both resolve.
                        listOf(baseUri, baseUri.replaceFirst("amapuri:", "androidamap:"))
                    } else listOf(baseUri)
                    candidates.forEach { uri ->
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                        // A null package (GENERIC) leaves the intent implicit, so every handler
                        // matches, including map apps already found under their own provider. The
                        // later sort by provider ordinal drops those repeats.
                        provider.packageName?.let(intent::setPackage)
                        // Sorting by class name makes the pick among several activities of one
                        // package stable, because only the first entry per package survives.
                        manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                            .sortedBy { it.activityInfo.name }
                            .forEach { resolved ->
                                val activity = resolved.activityInfo
                                // Non-exported activities cannot be started from another app, so
                                // they are left out, along with disabled apps and this app's own
                                // activities.
                                if (activity.exported && activity.applicationInfo.enabled &&
                                    activity.packageName != context.packageName
                                ) {
                                    add(
                                        CustomerNavigationApp(
                                            id = activity.packageName,
                                            title = activity.applicationInfo.loadLabel(manager).toString(),
                                            icon = runCatching { activity.applicationInfo.loadIcon(manager) }
                                                .getOrElse {
                                                    // A failing icon load is logged and replaced by the
                                                    // location drawable, so the entry is kept.
                                                    Log.w("CustomerNavigation", "Map icon unavailable for ${activity.packageName}", it)
                                                    context.getDrawable(R.drawable.ic_customer_location)
                                                },
                                            uri = uri,
                                            provider = provider,
                                            component = ComponentName(activity.packageName, activity.name),
                                        ),
                                    )
                                }
                            }
                    }
                }
        }
        return sortCustomerNavigationApps(apps)
    }

    /**
     * Browser fallback with no component, so launch leaves resolving its URI to the system.
     */
    override fun webApp(target: CustomerNavigationTarget): CustomerNavigationApp = CustomerNavigationApp(
        id = "amap-web",
        title = context.getString(R.string.customer_navigation_web),
        icon = context.getDrawable(R.drawable.ic_customer_location),
        uri = customerNavigationUri(CustomerMapProvider.WEB, target, sourceName),
        provider = CustomerMapProvider.WEB,
    )

    override fun launch(app: CustomerNavigationApp): Boolean = try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(app.uri)).apply {
            // Pins the activity found during the query; when it is null, the system picks a
            // handler.
            component = app.component
            if (app.provider == CustomerMapProvider.WEB) addCategory(Intent.CATEGORY_BROWSABLE)
            // Starting an activity from a non-Activity context requires a new task, otherwise
            // startActivity throws.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        true
    } catch (error: Exception) {
        Log.w("CustomerNavigation", "Unable to launch map ${app.id}", error)
        false
    }
}
