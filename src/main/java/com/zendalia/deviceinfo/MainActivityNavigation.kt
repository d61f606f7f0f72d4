/*
 * Routes bottom-navigation and management-menu choices on MainActivity to the matching page,
 * title, quick-action bar or activity. A navigation change goes through handleNavigationSelection.
 * It checks the permissions parsed from the launching intent, pauses online refresh, and records
 * and persists the choice. It then updates the title, the quick actions and the content, in that
 * order, before refreshing whatever is visible. The delivery home page is a standalone view
 * toggled against contentHost, and contentHost holds one of the other pages at a time. Management
 * actions pass ManagementAccessPolicy before opening a sheet, coordinator or activity, and the
 * quick-customer helpers switch tabs before locating or adding a customer.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.zendalia.deviceinfo.data.network.parseEmployeeAccess
import com.zendalia.deviceinfo.navigation.AppPermission
import com.zendalia.deviceinfo.ui.CustomerBusinessType
import com.zendalia.deviceinfo.ui.ManagementAccessPolicy
import com.zendalia.deviceinfo.ui.ManagementAction
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.NavigationItem
import com.zendalia.deviceinfo.ui.PageTitleBar
import com.zendalia.deviceinfo.ui.createDeliveryQuickActions
import com.zendalia.deviceinfo.ui.resolveDeliveryQuickActionMask

/** Creates the top title strip from typed actions and explicit page modes. */
internal fun MainActivity.createMainPageTitleCoordinator(
    topSafeArea: View,
    pageTitleBar: PageTitleBar
): MainPageTitleCoordinator {
    // Bound references such as purchasePageView::createTitleActions fix their receiver when this
    // runs. The customer lambdas look up customerPageView on every call, and the running flags are
    // read afresh each time the coordinator asks.
    return MainPageTitleCoordinator(
        activity = this,
        topSafeArea = topSafeArea,
        pageTitleBar = pageTitleBar,
        isDeliveryRunning = { isDeliveryRunning },
        isPurchaseRunning = { purchasePageView.isRunning },
        deliveryActions = deliveryActions::createTitleActions,
        purchaseActions = purchasePageView::createTitleActions,
        storeActions = storePageView::createTitleActions,
        customerActions = { customerPageView.createTitleActions() },
        isCustomerGroupDetail = { customerPageView.isGroupDetail() },
        onCustomerGroupBack = { customerPageView.handleBack() }
    )
}

/** Refreshes the title when the customer page is selected. */
internal fun MainActivity.refreshCustomerBrowseTitle() {
    // Does nothing when no item is selected or another page is showing, so it can be called after
    // any customer-page change without stealing the title.
    selectedNavigationItem
        ?.takeIf { item -> item.permission == AppPermission.CUSTOMER }
        ?.let { item -> showPageTitle(item) }
}

/** Switches the visible page when the strongly typed navigation enum changes. */
internal fun MainActivity.handleNavigationSelection(item: NavigationItem) {
    // Access is parsed from the intent extra on every selection rather than cached, so the check
    // follows the extra as it currently stands.
    val permissions = currentUserPermissions(parseEmployeeAccess(
        intent.getStringExtra("com.zendalia.deviceinfo.EMPLOYEE_ACCESS")
    ))
    // An item the user lacks permission for is ignored completely: no pause, no saved state, and
    // no title or content change.
    if (item.permission !in permissions) return
    // Refresh is paused before any page state changes. The switch ends with refreshVisible once
    // the new page is in place, and nothing is paused when no controller exists.
    onlineRefreshController?.pause()
    selectedNavigationItem = item
    // Only the permission is persisted, not the NavigationItem itself.
    mainPageRestorationPreferences.saveMainPermission(item.permission)
    showPageTitle(item)
    showPageQuickActions(item)
    showPageContent(item)
    OnlineRefreshBindings.refreshVisible()
}

/** Shows the quick actions of the selected page and masks the ones that are unavailable. */
internal fun MainActivity.showPageQuickActions(item: NavigationItem) {
    // Only the delivery page has quick actions. Every other permission passes an empty list, which
    // clears the bar.
    val actions = when (item.permission) {
        // The other-business flag prefers the delivery header's value and falls back to
        // purchasePageView.isRunning when the header is null.
        AppPermission.DELIVERY -> createDeliveryQuickActions(
            activity = this,
            businessRunning = isDeliveryRunning,
            otherBusinessRunning = deliveryHomePageView.homeHeader?.otherTaskRunning
                ?: purchasePageView.isRunning,
            protectAction = sessionAccessController::runProtectedOperation,
            onAddCustomer = deliveryActions::openAddCustomer,
            onTemporaryTransfer = deliveryActions::openTemporaryBalance,
            onReplenish = deliveryActions::openReplenishmentAdjustment,
            onStartStop = deliveryActions::toggleRunning
        )
        else -> emptyList()
    }
    pageQuickActionsBar.showActions(actions)
    // The mask is applied after showActions, so its indices refer to the list just shown.
    if (item.permission == AppPermission.DELIVERY) {
        val deliveryHeader = deliveryHomePageView.homeHeader
        // Example: with no header, isStoreBusinessRunning true, delivery stopped and purchase
        // running, resolveDeliveryQuickActionMask receives (true, false, true).
        val storeRunning = deliveryHeader?.businessRunning ?: isStoreBusinessRunning
        val deliveryRunning = isDeliveryRunning
        val otherRunning = deliveryHomePageView.homeHeader?.otherTaskRunning ?: purchasePageView.isRunning
        val mask = resolveDeliveryQuickActionMask(storeRunning, deliveryRunning, otherRunning)
        pageQuickActionsBar.setActionMask(
            coveredActionCount = mask.coveredActionCount,
            messageRes = mask.messageRes,
            firstCoveredActionIndex = mask.firstCoveredActionIndex
        )
    } else {
        // A count of zero removes any mask left over from the delivery page.
        pageQuickActionsBar.setActionMask(0)
    }
}

/** Shows the selected page's content and pauses reads of the pages that are hidden. */
internal fun MainActivity.showPageContent(item: NavigationItem) {
    val isDelivery = item.permission == AppPermission.DELIVERY
    val isPurchase = item.permission == AppPermission.PURCHASE
    val isCustomer = item.permission == AppPermission.CUSTOMER
    // Pause the reads of every page that is no longer shown.
    if (item.permission != AppPermission.STORE) storePageView.pauseHomeReads()
    // Each hidden page pauses its reads. The worklist coordinator is touched only when
    // hasCustomerDeliveryWorklistCoordinator reports that it exists.
    if (!isPurchase) purchasePageView.pauseCustomerReads()
    if (!isDelivery && hasCustomerDeliveryWorklistCoordinator()) {
        customerDeliveryWorklistCoordinator.pauseReads()
    }
    // The delivery page and contentHost are always shown exclusively of each other.
    deliveryHomePageView.isVisible = isDelivery
    contentHost.isVisible = !isDelivery
    if (isDelivery) {
        deliveryHomePageView.syncHeaderScrollState()
        // The delivery page does not live in contentHost, so the swap below is skipped.
        return
    }
    // The when covers every AppPermission, so a new permission value will not compile here until
    // it is given a page. The result is cast to ViewGroup so it can be hosted.
    val page = when (item.permission) {
        AppPermission.DELIVERY -> return
        AppPermission.PURCHASE -> purchasePageView
        AppPermission.STORE -> storePageView
        AppPermission.CUSTOMER -> customerPageView
        AppPermission.ADMIN -> managementPageView
    } as ViewGroup
    // The identity check avoids detaching and re-adding a page that is already hosted. Otherwise
    // the old page is removed so contentHost keeps exactly one child.
    if (page.parent !== contentHost) {
        contentHost.removeAllViews()
        contentHost.addView(page)
    }
    when {
        // ADMIN falls through to else, which resets the compact business header instead of syncing
        // a page header.
        isPurchase -> purchasePageView.syncHeaderScrollState()
        item.permission == AppPermission.STORE -> storePageView.syncHeaderScrollState()
        isCustomer -> customerPageView.syncHeaderScrollState()
        else -> businessHeaderCompactController.reset()
    }
}

/** Lets the business header compact controller consume the scroll offset. */
internal fun MainActivity.updateBusinessHeaderForScroll(scrollOffset: Int): Int {
    // Returns consumeScroll's result unchanged.
    return businessHeaderCompactController.consumeScroll(scrollOffset)
}

/** Shows the title of the given page. */
internal fun MainActivity.showPageTitle(item: NavigationItem) {
    pageTitleCoordinator.show(item)
}

/** Refreshes the title when the purchase page is selected. */
internal fun MainActivity.refreshPurchaseTitle() {
    selectedNavigationItem
        ?.takeIf { item -> item.permission == AppPermission.PURCHASE }
        ?.let { item -> showPageTitle(item) }
}

/**
 * Resolves the resource here, so callers pass only the id and the message type.
 */
internal fun MainActivity.showFlashMessage(
    @StringRes messageRes: Int,
    type: MessageType
) {
    flashMessageOverlay.showMessage(getString(messageRes), type)
}

/**
 * Returns true for request code 4103 whatever the result, so the caller can treat that result as
 * handled. Only RESULT_OK shows a tip.
 */
internal fun MainActivity.handleFundTransferResult(
    requestCode: Int,
    resultCode: Int
): Boolean {
    // 4103 is the request code used to open the fund transfer page.
    if (requestCode != 4103) return false
    if (resultCode == Activity.RESULT_OK) {
        // Posting defers the tip until after the current work on the UI thread. The guard skips it
        // if the activity has started finishing or was destroyed before the runnable runs.
        window.decorView.post {
            if (!isFinishing && !isDestroyed) {
                showFlashMessage(R.string.fund_transfer_success, MessageType.TIP)
            }
        }
    }
    return true
}

/** Opens only implemented management pages and reports any pending remainder. */
internal fun MainActivity.handleManagementAction(action: ManagementAction) {
    // access can be null; EMPLOYEE_ACCOUNT below then opens nothing.
    val access = parseEmployeeAccess(
        intent.getStringExtra("com.zendalia.deviceinfo.EMPLOYEE_ACCESS")
    )
    // A denied action returns before storeDetailRequiresAccess is touched, so the flag keeps its
    // previous value.
    if (!ManagementAccessPolicy(access).allows(action)) return
    // Set to true for these three actions and false for every other permitted action, before
    // dispatch.
    storeDetailRequiresAccess = action in setOf(
        ManagementAction.JOB_SETTINGS,
        ManagementAction.STORE_INVENTORY,
        ManagementAction.PAYMENT_MANAGEMENT
    )
    // Actions without a branch fall to else, which shows the pending-feature tip with the action's
    // label.
    when (action) {
        ManagementAction.TODAY_PRICE -> storeSetupSheetCoordinator.showTodayPrice()
        ManagementAction.BASIC_SETTINGS -> storeSetupSheetCoordinator.showBasicSettings()
        ManagementAction.OPERATING_LOSS -> startActivity(
            Intent(this, StoreOperatingLossActivity::class.java)
        )
        ManagementAction.STORE_INVENTORY -> storeInventoryPageCoordinator.show()
        ManagementAction.DATA_STATISTICS -> {
            sessionAccessController.runProtectedOperation { storeDataSheet.show() }
        }
        ManagementAction.BUSINESS_HISTORY -> startActivity(
            Intent(this, BusinessHistoryActivity::class.java)
        )
        ManagementAction.PAYMENT_MANAGEMENT -> paymentManagementPageCoordinator.show()
        ManagementAction.JOB_SETTINGS -> jobEmployeeManagementPageCoordinator.show()
        // The request code must match the one checked in handleFundTransferResult, or the success
        // tip never shows.
        ManagementAction.FUND_TRANSFER -> startActivityForResult(
            Intent(this, StoreFundTransferActivity::class.java),
            4103
        )
        ManagementAction.HELP_FEEDBACK -> helpFeedbackPageCoordinator.show()
        ManagementAction.INFORMATION_TEMPLATES -> startActivityForResult(
            Intent(this, InformationTemplatesActivity::class.java),
            4105
        )
        ManagementAction.SOFTWARE_VERSION -> detailPageCoordinator.showSoftwareVersion()
        ManagementAction.SHARE_INVITATION -> detailPageCoordinator.showShareInvitation()
        ManagementAction.EMPLOYEE_ACCOUNT -> access?.let {
            storeAdministratorPageCoordinator.showEmployeeAccount(it)
        }
        // Missing extras become empty strings. In contentScope, parts "ab" and "" would encode as
        // "2:ab|0:", so the length prefix lets each part be read back even if it contains "|".
        ManagementAction.TEXT_PRINT -> startActivity(
            Intent(this, PrinterActivity::class.java)
                .putExtra(
                    "printer.storeName",
                    intent.getStringExtra("com.zendalia.deviceinfo.ACTIVE_STORE_NAME").orEmpty()
                )
                .putExtra(
                    "printer.contentScope",
                    // Each part is prefixed with its length before the parts are joined.
                    listOf(
                        "https://api.example",
                        intent.getStringExtra("com.zendalia.deviceinfo.USER_ID").orEmpty(),
                        intent.getStringExtra("com.zendalia.deviceinfo.ACTIVE_STORE_ID").orEmpty()
                    ).joinToString("|") { "${it.length}:$it" }
                )
        )
        // Both actions open the same activity. The boolean extra is true only for statistics.
        ManagementAction.EMPLOYEE_TASK_RECORDS, ManagementAction.EMPLOYEE_STATISTICS ->
            startActivity(
                Intent(this, EmployeeTaskHistoryActivity::class.java)
                    .putExtra(
                        "statistics",
                        action == ManagementAction.EMPLOYEE_STATISTICS
                    )
            )
        ManagementAction.EMPLOYEE_TUTORIALS -> startActivity(
            Intent(this, TutorialsActivity::class.java)
        )
        ManagementAction.EMPLOYEE_WORK_MONTH -> startActivity(
            Intent(this, EmployeeWorkMonthActivity::class.java)
        )
        ManagementAction.SWITCH_STORE -> sessionAccessController.chooseStore()
        ManagementAction.EDIT_PROFILE -> storeAdministratorPageCoordinator.show()
        ManagementAction.PERSONAL_COMMON_SETTINGS ->
            startActivity(Intent(this, PersonalCommonSettingsActivity::class.java))
        ManagementAction.SERVICE_POINT_VIEW_RECHARGE ->
            startActivity(Intent(this, ServicePointActivity::class.java))
        else -> flashMessageOverlay.showMessage(
            getString(R.string.management_feature_pending, getString(action.labelRes)),
            MessageType.TIP
        )
    }
}

/**
 * Selects the tab first, then reveals pending tasks, then locates the customer. DELIVERY goes
 * through the worklist coordinator's reads, and every other type goes through the purchase page.
 */
internal fun MainActivity.locateQuickCustomerFromCustomerPage(
    type: CustomerBusinessType,
    id: String
) {
    if (type == CustomerBusinessType.DELIVERY) {
        bottomNavigation.select(AppPermission.DELIVERY)
        deliveryHomePageView.revealPendingTasks()
        customerDeliveryWorklistCoordinator.homeReads.locate(id)
    } else {
        bottomNavigation.select(AppPermission.PURCHASE)
        purchasePageView.purchaseListSection.revealPendingTasks()
        purchasePageView.homeReads.locate(id)
    }
}

/**
 * Both branches open the new-customer dialog with an optional mobile number and a quick task
 * created on add. They differ in where the customer is added and how the list is refreshed
 * afterwards.
 */
internal fun MainActivity.openBusinessQuickCustomer(type: CustomerBusinessType) {
    if (type == CustomerBusinessType.DELIVERY) {
        // The coordinator is captured once, so the dialog callbacks keep using this instance even
        // if the property later changes.
        val coordinator = customerDeliveryWorklistCoordinator
        customerPageView.showNewCustomerDialog(
            requestedType = type,
            contactRequired = false,
            onTaskOnlyCreated = {
                deliveryHomePageView.revealPendingTasks()
                coordinator.refresh(showProgress = false)
            },
            onTaskPromoted = coordinator.homeReads.promotion::request,
            onLocate = { customerId ->
                deliveryHomePageView.revealPendingTasks()
                coordinator.homeReads.locate(customerId)
            },
            quickEntry = true
        )
    } else {
        // Here purchasePageView.addPendingCustomer adds the customer, and onAdded reveals the
        // quick task instead of forcing a list refresh.
        customerPageView.showNewCustomerDialog(
            requestedType = type,
            onCreated = purchasePageView::addPendingCustomer,
            contactRequired = false,
            onTaskOnlyCreated = { purchasePageView.revealQuickCustomerTask() },
            onTaskPromoted = purchasePageView.homeReads.promotion::request,
            onLocate = { customerId ->
                purchasePageView.purchaseListSection.revealPendingTasks()
                purchasePageView.homeReads.locate(customerId)
            },
            quickEntry = true
        )
    }
}
