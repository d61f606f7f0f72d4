/*
 * Runs the sign-in and store-setup flow. onCreate reads device data and launch extras, builds an
 * AuthCoordinator wired to the audit and location collectors, and hands everything to an
 * AuthPageView that drives the pages. The view calls back into the activity to open the
 * authenticated screen, open support, or confirm leaving store setup, while BackNavigationHandler
 * sends back presses to the view's page history. Permission results go to both collectors, and
 * onStart/onStop resume and pause location collection. onDestroy releases the handler, the
 * coordinator, the collectors and any open exit dialog.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import com.zendalia.deviceinfo.auth.AuthCoordinator
import com.zendalia.deviceinfo.auth.LoginAuditContextCollector
import com.zendalia.deviceinfo.auth.RegistrationLocationCollector
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.AuthPageView
import com.zendalia.deviceinfo.ui.AuthStoreSetupDraft
import com.zendalia.deviceinfo.ui.BackNavigationHandler
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.applySystemNavigationBarStyle
import com.zendalia.deviceinfo.ui.setStatusBarDarkIcons

class AuthActivity : Activity() {
    private lateinit var authPageView: AuthPageView
    private lateinit var authCoordinator: AuthCoordinator
    private lateinit var loginAuditContextCollector: LoginAuditContextCollector
    private lateinit var registrationLocation: RegistrationLocationCollector
    private lateinit var backNavigationHandler: BackNavigationHandler

    /**
     * Holds the exit confirmation currently shown, if any, so a repeat request or onDestroy can
     * dismiss it; its dismiss listener sets it back to null.
     */
    private var storeExitDialog: ActionMessageDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureSystemBars()

        // Collected once; the same info feeds the audit collector and supplies the app-scoped
        // device id to the coordinator.
        val deviceInfo = DeviceInfoProvider.collect(this)
        loginAuditContextCollector = LoginAuditContextCollector(this, deviceInfo)
        registrationLocation = RegistrationLocationCollector(this)

        // The collectors are passed as function references rather than values, so the coordinator
        // can gather audit context and location at the moment it calls them.
        authCoordinator = AuthCoordinator(
            context = this,
            repository = appContainer().sessionRepository,
            onSessionInvalidated = { message: String -> SessionNavigation.openLogin(this, message) },
            deviceId = deviceInfo.appScopedDeviceId,
            loginClientContextProvider = loginAuditContextCollector::collect,
            registrationLocationProvider = registrationLocation::snapshot
        )
        val authDetailNavigationBarStyle = AuthDetailNavigationBarStyle(window)

        // Only the exact route string STORE_PROFILE_REQUIRED starts on the store profile; a
        // missing extra compares as false.
        val storeProfileRequired = intent.getStringExtra("com.zendalia.deviceinfo.INITIAL_ROUTE") ==
            "STORE_PROFILE_REQUIRED"
        val accountPhone = intent.getStringExtra("com.zendalia.deviceinfo.ACCOUNT_PHONE")
        // A draft is prefilled only when reviewReapply is true; missing text extras become empty
        // strings, and a contact phone of "+86123" is stored as "123".
        val storeReapplyDraft = if (intent.getBooleanExtra("reviewReapply", false)) {
            val contactPhone = intent.getStringExtra("reviewContactPhone")?.removePrefix("+86").orEmpty()
            AuthStoreSetupDraft(
                storeName = intent.getStringExtra("reviewStoreName").orEmpty(),
                contactName = intent.getStringExtra("reviewContactName").orEmpty(),
                contactPhone = contactPhone
            )
        } else {
            null
        }
        authPageView = AuthPageView(
            context = this,
            initialStoreSetup = storeProfileRequired,
            initialAccountPhone = accountPhone,
            initialMessage = intent.getStringExtra("com.zendalia.deviceinfo.AUTH_MESSAGE"),
            actions = authCoordinator,
            onAuthenticated = ::openAuthenticatedScreen,
            onStoreSetupExit = {
                // A reapplication started from the review screen returns there instead of logging out.
                if (intent.getBooleanExtra("reviewReapply", false)) {
                    startActivity(Intent(this, StoreApplicationReviewActivity::class.java))
                    finish()
                } else {
                    confirmIncompleteStoreLogout()
                }
            },
            onAgreementVisibilityChanged = authDetailNavigationBarStyle::setActive,
            onContactSupport = ::openSupport,
            initialStoreDraft = storeReapplyDraft,
            onStoreSetupVisibilityChanged = registrationLocation::setActive
        )
        setContentView(authPageView)

        // Built after the view exists because both lambdas read authPageView; the view is asked
        // whether it has a previous page before it is told to show it.
        backNavigationHandler = BackNavigationHandler(
            this,
            { authPageView.hasPreviousPage() },
            { authPageView.showPreviousPage() }
        ).also { it.register() }
    }

    override fun onDestroy() {
        // Teardown mirrors setup: back handling is unregistered first, then the coordinator and
        // audit collector are closed, location collection is switched off, and the dialog is
        // dismissed so it does not outlive the window.
        backNavigationHandler.unregister()
        authCoordinator.close()
        loginAuditContextCollector.close()
        registrationLocation.setActive(false)
        storeExitDialog?.dismiss()
        storeExitDialog = null
        super.onDestroy()
    }

    private fun openSupport(phone: String) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard before the support screen opens over this one.
        inputMethodManager.hideSoftInputFromWindow(authPageView.windowToken, 0)
        // Request code 7201 must match the check in onActivityResult.
        startActivityForResult(
            Intent(this, AuthSupportActivity::class.java).putExtra("supportPhone", phone),
            7201
        )
    }

    @Deprecated("Activity result compatibility")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK return from support counts; the returned supportPhone, or an empty
        // string when it is absent, is passed to the view as a finished password reset.
        if (requestCode == 7201 && resultCode == RESULT_OK) {
            authPageView.passwordResetCompleted(data?.getStringExtra("supportPhone").orEmpty())
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every permission result goes to both collectors with only its request code; the
        // permission and grant arrays are not passed on.
        loginAuditContextCollector.onRequestPermissionsResult(requestCode)
        registrationLocation.onPermissionResult(requestCode)
    }

    override fun onStart() {
        super.onStart()
        // The isInitialized guard keeps resume from throwing if the collector was never assigned;
        // onStop uses the same check.
        if (::registrationLocation.isInitialized) registrationLocation.resume()
    }

    override fun onStop() {
        if (::registrationLocation.isInitialized) registrationLocation.pause()
        super.onStop()
    }

    override fun onBackPressed() {
        // super is not called, so a back press never finishes the activity directly; the handler
        // decides whether the view steps back.
        backNavigationHandler.handleBackRequest()
    }

    private fun configureSystemBars() {
        window.statusBarColor = getColor(R.color.delivery_header_background)
        window.applySystemNavigationBarStyle()
        setStatusBarDarkIcons(false)
    }

    private fun openAuthenticatedScreen(snapshot: SessionSnapshot) {
        SessionNavigation.openAuthenticated(this, snapshot)
    }

    private fun confirmIncompleteStoreLogout() {
        // Dismisses any earlier exit dialog so only one is shown at a time.
        storeExitDialog?.dismiss()
        val dialog = ActionMessageDialog(this)
        // Resets the field on dismiss so it never keeps a reference to a closed dialog.
        dialog.setOnDismissListener { storeExitDialog = null }
        dialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                title = getString(R.string.auth_store_exit_title),
                message = getString(R.string.auth_store_exit_message),
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                confirmLabel = getString(R.string.auth_store_exit_confirm),
                onConfirm = {
                    authCoordinator.logout {
                        // Passed as logout's callback, so the login screen opens only when the
                        // coordinator invokes it.
                        SessionNavigation.openLogin(this)
                    }
                }
            )
        )
        storeExitDialog = dialog
    }
}
