/*
 * Shows a store account page inside the shared detail page and turns its account actions into
 * activity launches or a logout confirmation dialog. The page is built either for the owner
 * through show, where the application sheet can be opened, or for a non-owner employee through
 * showEmployeeAccount, where it cannot. The coordinator owns one application sheet for its whole
 * life. The sheet's bottom safe-area changes first obscure the detail page's bottom actions and
 * are then passed on to the caller. Hosts call release to dismiss that sheet. The top-level helper
 * builds the starting page state from intent extras.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.content.Intent

import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.StoreAccountAction
import com.zendalia.deviceinfo.ui.StoreAdministratorPageView
import com.zendalia.deviceinfo.ui.StoreAdministratorState
import com.zendalia.deviceinfo.ui.StoreApplicationSheet
import com.zendalia.deviceinfo.ui.createStoreAdministratorState

/**
 * The logout callback takes a function, and the confirmation dialog passes openLogin to it. The
 * page open and close hooks run around every page this coordinator shows.
 */
class StoreAdministratorPageCoordinator(
    private val context: Context,
    private val detailPageView: DetailPageView,
    private val state: StoreAdministratorState,
    onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val actionMessageDialog: ActionMessageDialog,
    private val logout: ((() -> Unit) -> Unit),
    private val openLogin: () -> Unit,
    private val onPageOpened: () -> Unit,
    private val onPageClosed: () -> Unit,
    private val showMessage: (String, MessageType) -> Unit
) {
    /**
     * The sheet is created once with the coordinator. Its visibility lambda updates the detail
     * page before forwarding, so both always receive the same flag.
     */
    private val applicationSheet = StoreApplicationSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = {
            detailPageView.setBottomActionsObscured(it)
            onBottomSafeAreaVisibilityChanged(it)
        }
    )

    fun show() {
        // The owner view wires the application button to the sheet.
        val view = StoreAdministratorPageView(
            context = context,
            state = state,
            onShowApplication = ::showApplicationSheet,
            onAccountAction = ::handleAccountAction
        )
        showAccountPage(view, context.getString(R.string.store_administrator_title))
    }

    fun showEmployeeAccount(access: EmployeeAccessPayload) {
        // Owner access returns without showing anything. The employee page below passes a no-op
        // for the application button and hands the access payload to the view.
        if (access.isOwner) return
        val view = StoreAdministratorPageView(
            context = context,
            state = state,
            onShowApplication = {},
            onAccountAction = ::handleAccountAction,
            employeeAccess = access,
        )
        showAccountPage(view, context.getString(R.string.employee_account_title))
    }

    /**
     * onPageOpened runs before showPage. The single secondary Back action and the system back both
     * call onPageClosed, so the host sees one close path.
     */
    private fun showAccountPage(view: StoreAdministratorPageView, title: String) {
        onPageOpened()
        detailPageView.showPage(
            title = title,
            content = view,
            bottomActions = listOf(
                DetailPageBottomAction(context.getString(R.string.action_back), onPageClosed, secondary = true)
            ),
            onBack = onPageClosed
        )
    }

    private fun showApplicationSheet() {
        // The sheet is given the warning as a lambda; when it fires is decided by the sheet.
        applicationSheet.showSheet { showMessage(context.getString(R.string.store_application_unavailable), MessageType.WARNING) }
    }

    private fun handleAccountAction(action: StoreAccountAction) {
        // Contact editing reuses OwnerAccountEditActivity with the boolean extra "contact" set to
        // true. Logging out is never done here directly; it always goes through the confirmation
        // dialog first.
        when (action) {
            StoreAccountAction.CHANGE_PASSWORD -> context.startActivity(Intent(context, ChangePasswordActivity::class.java))
            StoreAccountAction.CHANGE_LOGIN_ACCOUNT -> context.startActivity(Intent(context, OwnerAccountEditActivity::class.java))
            StoreAccountAction.CHANGE_CONTACT -> context.startActivity(
                Intent(context, OwnerAccountEditActivity::class.java).putExtra("contact", true),
            )
            StoreAccountAction.DELETE_ACCOUNT -> context.startActivity(Intent(context, AccountCancellationActivity::class.java))
            StoreAccountAction.LOGOUT_ACCOUNT -> {
                showLogoutConfirmation()
            }
        }
    }

    /**
     * Public so hosts can ask for the same confirmation. Only confirming calls logout(openLogin);
     * cancelling leaves the session untouched.
     */
    fun showLogoutConfirmation() {
        actionMessageDialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = context.getString(R.string.store_account_logout_confirmation),
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                onConfirm = { logout(openLogin) },
            ),
        )
    }

    fun release() {
        // Only the sheet is dismissed; the detail page is left as it is.
        applicationSheet.dismiss()
    }
}

/**
 * Each of the three extras is null when it is missing from the intent. The localized store name is
 * passed as the fallback, and createStoreAdministratorState decides when to use it.
 */
fun createInitialStoreAdministratorState(
    context: Context,
    intent: Intent,
): StoreAdministratorState = createStoreAdministratorState(
    activeStoreId = intent.getStringExtra("com.zendalia.deviceinfo.ACTIVE_STORE_ID"),
    activeStoreName = intent.getStringExtra("com.zendalia.deviceinfo.ACTIVE_STORE_NAME"),
    activeStoreCode = intent.getStringExtra("com.zendalia.deviceinfo.ACTIVE_STORE_CODE"),
    fallbackName = context.getString(R.string.status_store_name),
)
