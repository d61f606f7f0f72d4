/*
 * Applies a session's employee access to the main activity, but only when that session is still
 * the current one and its access differs from the copy saved in the activity's intent. The new
 * access is written back into the intent, so a second call with the same access returns early.
 * Losing store management closes the store screens built on it. The access is then passed to the
 * management and customer pages, the delivery and purchase reminders are refreshed, and bottom
 * navigation gets the new permission set, moving the selection when the chosen permission changes.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.network.parseEmployeeAccess
import com.zendalia.deviceinfo.data.network.toAccessJson
import com.zendalia.deviceinfo.navigation.AppPermission

internal fun MainActivity.applySessionNavigation(snapshot: SessionSnapshot) {
    if (!appContainer().sessionRepository.isCurrentAccessSnapshot(snapshot)) return
    // The intent extra holds the last applied access, so comparing against it skips work when
    // nothing changed.
    val previousAccess = parseEmployeeAccess(
        intent.getStringExtra("com.zendalia.deviceinfo.EMPLOYEE_ACCESS")
    )
    val accessContext = snapshot.accessContext
    if (previousAccess == accessContext) return
    intent.putExtra(
        "com.zendalia.deviceinfo.EMPLOYEE_ACCESS",
        accessContext.toAccessJson(),
    )
    val permissions = currentUserPermissions(accessContext)
    val previousPermission = selectedNavigationItem?.permission
    // The result may keep the previous permission, pick another one or be null.
    val nextPermission = selectInitialPermission(permissions, previousPermission)
    // Store management was revoked: close the store screens that depended on it.
    if (previousAccess != null && previousAccess.has("STORE_MANAGEMENT") &&
        (accessContext == null || !accessContext.has("STORE_MANAGEMENT"))
    ) {
        storePageView.pauseHomeReads()
        storePopupMessageCoordinator.hideForAccessChange()
        storeSetupSheetCoordinator.hideForAccessChange()
        // The data sheet is created lazily, so checking first avoids building it only to dismiss
        // it.
        if (storeDataSheetDelegate.isInitialized()) {
            storeDataSheet.dismiss()
        }
        if (previousPermission == AppPermission.STORE) {
            businessOpeningCheckPageCoordinator.hideForAccessChange()
            businessClosingPageCoordinator.hideForAccessChange()
            detailPageCoordinator.dismiss()
        }
        if (previousPermission == AppPermission.ADMIN && storeDetailRequiresAccess) {
            jobEmployeeManagementPageCoordinator.hideForAccessChange()
            detailPageCoordinator.dismiss()
            storeDetailRequiresAccess = false
        }
    }
    managementPageView.applyAccess(accessContext)
    deliveryHomePageView.reminders?.refreshReminders(force = true)
    purchasePageView.reminders.refreshReminders(force = true)
    if (customerPageDelegate.isInitialized()) {
        customerPageView.applyAccess(accessContext)
    }
    // The customer page stays selected, so its title is shown again unless the detail page covers
    // it.
    if (
        previousPermission == AppPermission.CUSTOMER &&
        nextPermission == previousPermission &&
        !detailPageView.isPageVisible
    ) {
        selectedNavigationItem?.let { showPageTitle(it) }
    }
    bottomNavigation.submitPermissions(permissions, nextPermission)
    // A null next permission leaves the current selection as it is; otherwise the detail page
    // closes before navigation moves.
    if (nextPermission != null && nextPermission != previousPermission) {
        detailPageCoordinator.dismiss()
        bottomNavigation.select(nextPermission)
    }
}
