/*
 * Wraps a generic icon-choice bottom sheet so a navigation app can be picked for a customer. Apps
 * are mapped to icon items on the way in, and the chosen item is matched back to its app by id on
 * the way out.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.navigation.CustomerNavigationApp

internal class CustomerNavigationSheet(
    context: Context,
    onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit
) {
    private val sheet = IconChoiceBottomSheet(
        context = context,
        titleRes = R.string.customer_navigation_title,
        tagPrefix = "customer-navigation",
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged
    )

    fun isShowing(): Boolean = sheet.isShowing()

    fun showOptions(
        customerName: String,
        apps: List<CustomerNavigationApp>,
        onSelect: (CustomerNavigationApp) -> Unit
    ) {
        val items = apps.map { app ->
            IconChoiceItem(
                id = app.id,
                title = app.title,
                icon = app.icon
            )
        }
        // The first app with the chosen id wins, so with duplicate ids the earlier entry is used;
        // if no id matches, onSelect is not called.
        sheet.showOptions(customerName, items) { selected ->
            apps.firstOrNull { it.id == selected.id }?.let(onSelect)
        }
    }

    fun dismiss() {
        sheet.dismiss()
    }
}
