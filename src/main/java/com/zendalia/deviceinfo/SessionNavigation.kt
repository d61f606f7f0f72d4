/*
 * Routes an authenticated session to its next screen and fills the intent extras that carry
 * session state there. openAuthenticated checks two gates in order, store application review first
 * and then the employee gate. If either applies, it revokes the main entry proof and hands off to
 * that screen; otherwise it picks a destination from the snapshot's entry route. Only the app home
 * route gets a newly issued proof, along with access, store and setup extras. Every path finishes
 * the calling activity, and openLogin revokes the proof before delegating to the login flow.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import com.zendalia.deviceinfo.auth.MainEntryProof
import com.zendalia.deviceinfo.auth.requiresEmployeeGate
import com.zendalia.deviceinfo.data.EntryRoute
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.StoreSetupStatus
import com.zendalia.deviceinfo.data.network.toAccessJson

/**
 * Keys for intent extras read by the receiving activities, each prefixed with the package name to
 * keep them apart from other extras.
 */
object SessionNavigation {
    const val EXTRA_INITIAL_ROUTE = "com.zendalia.deviceinfo.INITIAL_ROUTE"
    const val EXTRA_ACCOUNT_PHONE = "com.zendalia.deviceinfo.ACCOUNT_PHONE"
    const val EXTRA_SESSION_VERIFICATION_STATUS = "com.zendalia.deviceinfo.SESSION_VERIFICATION_STATUS"
    const val EXTRA_AUTH_MESSAGE = "com.zendalia.deviceinfo.AUTH_MESSAGE"
    const val EXTRA_EMPLOYEE_ACCESS = "com.zendalia.deviceinfo.EMPLOYEE_ACCESS"
    const val EXTRA_NEW_STORE_SETUP_REQUIRED = "com.zendalia.deviceinfo.NEW_STORE_SETUP_REQUIRED"
    const val EXTRA_APPROVAL_GUIDE = "com.zendalia.deviceinfo.APPROVAL_GUIDE"
    const val EXTRA_USER_ID = "com.zendalia.deviceinfo.USER_ID"
    const val EXTRA_ACTIVE_STORE_ID = "com.zendalia.deviceinfo.ACTIVE_STORE_ID"
    const val EXTRA_ACTIVE_STORE_CODE = "com.zendalia.deviceinfo.ACTIVE_STORE_CODE"
    const val EXTRA_ACTIVE_STORE_NAME = "com.zendalia.deviceinfo.ACTIVE_STORE_NAME"
    const val EXTRA_BASIC_SETTINGS_COMPLETED = "com.zendalia.deviceinfo.BASIC_SETTINGS_COMPLETED"
    const val EXTRA_STORE_INVENTORY_COMPLETED = "com.zendalia.deviceinfo.STORE_INVENTORY_COMPLETED"
    const val EXTRA_OPEN_TASK_TYPE = "com.zendalia.deviceinfo.OPEN_TASK_TYPE"

    /**
     * openTaskType is added only on the app home route and only when non-null, so receivers must
     * treat that extra as optional.
     */
    fun openAuthenticated(
        activity: Activity,
        snapshot: SessionSnapshot,
        openTaskType: String? = null,
    ) {
        // Review outranks the employee gate, so a snapshot that needs both goes to the review
        // screen. revoke() runs on every path that leaves for a screen other than MainActivity,
        // and issue() runs only on the path that opens it.
        if (snapshot.requiresStoreApplicationReview) {
            MainEntryProof.revoke()
            activity.startActivity(Intent(activity, StoreApplicationReviewActivity::class.java))
            activity.finish()
            return
        }
        if (requiresEmployeeGate(snapshot)) {
            MainEntryProof.revoke()
            activity.startActivity(Intent(activity, EmployeeAccessActivity::class.java))
            activity.finish()
            return
        }
        // The approval guide key is computed only when the stored preferences say the guide should
        // show; otherwise null is put under EXTRA_APPROVAL_GUIDE.
        val approvalGuideToShow = if (StoreApplicationApprovalPreferences(activity)
                .shouldShow(snapshot)
        ) StoreApplicationApprovalPolicy.acknowledgementKey(
                snapshot,
                "https://backend.example",
            ) else null
        if (snapshot.entryRoute != EntryRoute.APP_HOME) MainEntryProof.revoke()
        when (snapshot.entryRoute) {
            // The store id prefers the resolved activeStore and falls back to
            // snapshot.activeStoreId, so the id extra can be present even when the code and name
            // extras are null.
            EntryRoute.APP_HOME -> activity.startActivity(
                Intent(activity, MainActivity::class.java)
                    .putExtra("com.zendalia.deviceinfo.MAIN_ENTRY_PROOF", MainEntryProof.issue(
                        snapshot.userId,
                        snapshot.activeStoreId,
                    ))
                    .putExtra(EXTRA_EMPLOYEE_ACCESS, snapshot.accessContext.toAccessJson())
                    .putExtra(EXTRA_APPROVAL_GUIDE, approvalGuideToShow)
                    .putExtra(EXTRA_USER_ID, snapshot.userId)
                    .putExtra(
                        EXTRA_NEW_STORE_SETUP_REQUIRED,
                        snapshot.storeSetupStatus == StoreSetupStatus.SETUP_REQUIRED,
                    )
                    .putExtra(EXTRA_SESSION_VERIFICATION_STATUS, snapshot.verificationStatus.name)
                    .putExtra(EXTRA_ACTIVE_STORE_ID, snapshot.activeStore?.id ?: snapshot.activeStoreId)
                    .putExtra(EXTRA_ACTIVE_STORE_CODE, snapshot.activeStore?.code)
                    .putExtra(EXTRA_ACTIVE_STORE_NAME, snapshot.activeStore?.name)
                    .putExtra(
                        EXTRA_BASIC_SETTINGS_COMPLETED,
                        snapshot.setupCompletion.basicSettingsCompleted,
                    )
                    .putExtra(
                        EXTRA_STORE_INVENTORY_COMPLETED,
                        snapshot.setupCompletion.storeInventoryCompleted,
                    )
                    .apply { openTaskType?.let { putExtra(EXTRA_OPEN_TASK_TYPE, it) } }
            )
            // The profile route returns to AuthActivity with the route given as a plain string,
            // and no proof is issued.
            EntryRoute.STORE_PROFILE_REQUIRED -> activity.startActivity(
                Intent(activity, AuthActivity::class.java)
                    .putExtra(EXTRA_INITIAL_ROUTE, "STORE_PROFILE_REQUIRED")
                    .putExtra(EXTRA_ACCOUNT_PHONE, snapshot.accountPhone)
                    .putExtra(EXTRA_SESSION_VERIFICATION_STATUS, snapshot.verificationStatus.name)
            )
            EntryRoute.STORE_REVIEW_REQUIRED -> Unit
        }
        // Runs after every branch of the when, including the review-required route, which starts
        // no activity.
        activity.finish()
    }

    /**
     * Revocation comes before the login screen opens, so every caller reaching login clears the
     * proof first.
     */
    fun openLogin(activity: Activity, message: String? = null) {
        MainEntryProof.revoke()
        openCancellationAwareLogin(activity, message)
    }
}
