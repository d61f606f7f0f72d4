/*
 * Styles the main screen's top area and title bar for a selected navigation item. show builds a
 * title from the item's permission, reading the delivery or purchase running state each time it is
 * called. It then colors the safe area and status bar and passes the title, actions and style to
 * the title bar. The supplier lambdas are read only during show, so the bar reflects state as of
 * the last call. A customer group detail view replaces the page title with a detail title that has
 * a back action.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.view.View
import com.zendalia.deviceinfo.navigation.AppPermission
import com.zendalia.deviceinfo.ui.NavigationItem
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.PageTitleBar
import com.zendalia.deviceinfo.ui.PageTitleStyle
import com.zendalia.deviceinfo.ui.applyStatusBarStyle

class MainPageTitleCoordinator(
    private val activity: Activity,
    private val topSafeArea: View,
    private val pageTitleBar: PageTitleBar,
    private val isDeliveryRunning: () -> Boolean,
    private val isPurchaseRunning: () -> Boolean,
    private val deliveryActions: () -> List<PageTitleAction>,
    private val purchaseActions: () -> List<PageTitleAction>,
    private val storeActions: () -> List<PageTitleAction>,
    private val customerActions: () -> List<PageTitleAction> = { emptyList() },
    private val isCustomerGroupDetail: () -> Boolean = { false },
    private val onCustomerGroupBack: () -> Unit = {},
) {
    fun show(item: NavigationItem) {
        // The business style switches the safe area color, status bar color and title bar style
        // together.
        val useBusinessStyle = item.permission in BUSINESS_HEADER_PERMISSIONS
        // The when has no else, so each permission must map to a title string here.
        val title = when (item.permission) {
            AppPermission.DELIVERY -> activity.getString(
                if (isDeliveryRunning()) R.string.status_delivery_running else R.string.status_delivery_stopped,
            )
            AppPermission.PURCHASE -> activity.getString(
                if (isPurchaseRunning()) R.string.status_purchase_running else R.string.status_purchase_stopped,
            )
            AppPermission.STORE -> activity.getString(R.string.status_store_center)
            AppPermission.CUSTOMER -> activity.getString(R.string.status_customer_management)
            AppPermission.ADMIN -> activity.getString(R.string.status_management_center)
        }
        topSafeArea.setBackgroundColor(
            activity.getColor(
                if (useBusinessStyle) R.color.delivery_header_background else R.color.card_background,
            ),
        )
        // The status bar gets the same color as the safe area, and dark icons are set only for
        // the default card style.
        activity.applyStatusBarStyle(
            activity.getColor(
                if (useBusinessStyle) R.color.delivery_header_background else R.color.card_background,
            ),
            darkIcons = !useBusinessStyle,
        )
        // This branch returns early, so the page icon, the computed title and the title style go
        // unused. Back presses are routed to onCustomerGroupBack.
        if (item.permission == AppPermission.CUSTOMER && isCustomerGroupDetail()) {
            pageTitleBar.showDetailTitle(
                activity.getString(R.string.customer_group_detail_title),
                createActions(item.permission),
                onCustomerGroupBack,
            )
            return
        }
        pageTitleBar.showPageTitle(
            item.iconRes,
            title,
            createActions(item.permission),
            if (useBusinessStyle) PageTitleStyle.BUSINESS_GRADIENT else PageTitleStyle.DEFAULT,
        )
    }

    // ADMIN falls to the else branch and gets no title actions.
    private fun createActions(permission: AppPermission): List<PageTitleAction> = when (permission) {
        AppPermission.DELIVERY -> deliveryActions()
        AppPermission.PURCHASE -> purchaseActions()
        AppPermission.STORE -> storeActions()
        AppPermission.CUSTOMER -> customerActions()
        else -> emptyList()
    }

    private companion object {
        /**
         * These are the permissions whose pages get the delivery header background and the
         * business gradient title.
         */
        val BUSINESS_HEADER_PERMISSIONS = setOf(
            AppPermission.DELIVERY,
            AppPermission.PURCHASE,
            AppPermission.STORE,
            AppPermission.CUSTOMER,
            AppPermission.ADMIN,
        )
    }
}
