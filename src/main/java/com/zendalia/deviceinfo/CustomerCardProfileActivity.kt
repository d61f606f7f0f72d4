/*
 * Shows one customer's profile only while the session still matches the account and store passed
 * in the intent. onCreate builds a DetailPageView, registers back handling and safe-area padding,
 * then calls read(). read() launches on the activity's main-thread scope: it verifies access,
 * loads the customer, resolves a group name and hands everything to CustomerPageServerCoordinator,
 * whose callback makes ManagedDeliveryProfileCoordinator render the page. Each later profile
 * action verifies access again before it runs. After a successful load, onResume rechecks the
 * session, and onDestroy releases the coordinators before cancelling the scope.
 *
 * Opens the customer card profile screen from any Context. It unwraps wrapper contexts to find the
 * hosting Activity, checks the customer id and type, and starts the screen, carrying the caller's
 * user and active store extras forward.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.deliveryOrder
import com.zendalia.deviceinfo.data.network.toAccessJson
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.BackNavigationHandler
import com.zendalia.deviceinfo.ui.CustomerBusinessType
import com.zendalia.deviceinfo.ui.CustomerPageServerCoordinator
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CustomerCardProfileActivity : Activity() {
    /**
     * The first lambda always returns true, and every back press is routed to
     * detail.navigateBack().
     */
    private val back by lazy { BackNavigationHandler(this, { true }) { detail.navigateBack() } }
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so retries and later profile
     * actions can still launch; Main.immediate keeps view updates on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val imagePicker by lazy { MainImagePickerController(this) }
    private lateinit var detail: DetailPageView
    private var profile: ManagedDeliveryProfileCoordinator? = null
    private var server: CustomerPageServerCoordinator? = null
    /**
     * Set only at the end of a fully successful read(), so onResume skips the session check while
     * loading or after a failure.
     */
    private var loaded = false

    /**
     * A missing extra becomes an empty string, which verify() rejects as blank.
     */
    private val account get() = intent.getStringExtra(EXTRA_USER_ID).orEmpty()
    private val store get() = intent.getStringExtra(EXTRA_ACTIVE_STORE_ID).orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        detail = DetailPageView(this)
        setContentView(detail)
        back.register()
        AuthDetailNavigationBarStyle(window).setActive(true)
        observeAuthSafeInsets(detail, { top, bottom -> detail.setPadding(detail.paddingLeft, top, detail.paddingRight, bottom) }) { left, _, right, _ ->
            detail.setPadding(left, detail.paddingTop, right, detail.paddingBottom)
        }
        read()
    }

    override fun onResume() {
        super.onResume()
        if (loaded) scope.launch {
            val snapshot = appContainer().sessionRepository.loadVerifiedSession()
            // If loadVerifiedSession returns null, every safe-call comparison fails, so the page
            // finishes.
            if (snapshot?.userId != account || snapshot?.activeStoreId != store || snapshot?.accessContext?.isAllowed != true) finish()
        }
    }

    @Deprecated("Activity result compatibility")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        imagePicker.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        profile?.release()
        server?.release()
        imagePicker.clear()
        back.unregister()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Refreshes access, then throws IllegalStateException unless both ids are present, match the
     * snapshot and access is allowed; on success it writes the access JSON back into this
     * activity's intent.
     */
    private suspend fun verify(): SessionSnapshot {
        val snapshot = appContainer().sessionRepository.refreshAccess()
        check(
            account.isNotBlank() && store.isNotBlank() &&
                snapshot.userId == account && snapshot.activeStoreId == store &&
                snapshot.accessContext?.isAllowed == true
        ) { "账号或店铺已变化，请返回后重试" }
        intent.putExtra(EXTRA_EMPLOYEE_ACCESS, snapshot.accessContext.toAccessJson())
        return snapshot
    }

    private fun read() {
        showStatus("正在读取客户资料…")
        scope.launch {
            try {
                verify()
                val type = intent.getStringExtra(EXTRA_CUSTOMER_TYPE).orEmpty()
                val id = intent.getStringExtra(EXTRA_CUSTOMER_ID).orEmpty()
                // Throws IllegalArgumentException for any other type or a blank id; the outer
                // catch turns that into the retry status.
                require(type in setOf("DELIVERY", "PURCHASE") && id.isNotBlank())
                val repository = appContainer().customerRepository(account, store)
                val customer = repository.customer(id)
                // Confirms the repository returned the requested customer with the expected type.
                require(customer.summary.id == id && customer.summary.customerType == type)
                // Verifies a second time after the network load, so the management decision uses
                // fresh access.
                val access = verify().accessContext
                // All three must hold: the intent flag, a live STORE_MANAGEMENT grant, and
                // onlyTaskContinuation being false; the negation of the result is passed to
                // show().
                val management = intent.getBooleanExtra(EXTRA_MANAGEMENT_ENTRY, false) &&
                    access?.hasLive("STORE_MANAGEMENT") == true &&
                    access.onlyTaskContinuation.not()
                val customerServer = CustomerPageServerCoordinator(repository, ::flash, CustomerBusinessType.entries).also { server = it }
                profile = ManagedDeliveryProfileCoordinator(
                    activity = this@CustomerCardProfileActivity,
                    host = detail,
                    repository = repository,
                    requestImage = { onImage -> imagePicker.requestImage { uri -> uri?.let(onImage) } },
                    `protected` = { operation ->
                        scope.launch {
                            try {
                                // verify() runs before every operation; a failure in either one
                                // shows the access-denied toast.
                                verify(); operation()
                            } catch (cancelled: CancellationException) {
                                throw cancelled
                            } catch (e: Exception) {
                                flash(R.string.customer_access_denied, MessageType.ERROR)
                            }
                        }
                    },
                    flash = ::flash,
                    visibility = {},
                    dismiss = ::finish,
                )
                // A failed group lookup does not fail the page: a customer with a null groupId
                // gets "未分组", otherwise "原分组".
                val groupName = try {
                    repository.deliveryOrder(id).groupName
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    if (customer.summary.groupId == null) "未分组" else "原分组"
                }
                // The label is "送货客户" for DELIVERY and "进货客户" for PURCHASE; the third callback
                // closes the activity.
                customerServer.openCreated(
                    customer, if (type == "DELIVERY") "送货客户" else "进货客户", groupName, emptySet(),
                    { data, primary, secondary -> profile?.show(data, primary, secondary, false, !management) },
                    {}, { finish() },
                )
                loaded = true
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // Any failure in the steps above, including a failed verify, lands here and offers
                // a refresh.
                showStatus("客户资料读取失败或当前无权查看，请刷新后重试", retry = true)
            }
        }
    }

    private fun showStatus(text: String, retry: Boolean = false) {
        // The refresh title action appears only when retry is true and calls read() again; the
        // "返回" bottom action and onBack always finish the activity.
        detail.showPage("客户资料", TextView(this).apply { this.text = text; gravity = Gravity.CENTER }, if (retry) listOf(
            PageTitleAction(R.drawable.ic_action_refresh, R.color.card_background, "刷新", { read() })) else emptyList(), listOf(
            DetailPageBottomAction("返回", ::finish, secondary = true)), onBack = ::finish)
    }

    private fun flash(message: Int, type: MessageType) {
        // Every message is shown as a long toast.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Only these first three keys are package-qualified; the customer keys below are bare
         * names, and callers must use the same strings.
         */
        private const val EXTRA_USER_ID = "com.zendalia.deviceinfo.USER_ID"
        private const val EXTRA_ACTIVE_STORE_ID = "com.zendalia.deviceinfo.ACTIVE_STORE_ID"
        private const val EXTRA_EMPLOYEE_ACCESS = "com.zendalia.deviceinfo.EMPLOYEE_ACCESS"
        private const val EXTRA_CUSTOMER_ID = "customerId"
        private const val EXTRA_CUSTOMER_TYPE = "customerType"
        private const val EXTRA_MANAGEMENT_ENTRY = "managementEntry"
    }
}

fun Context.openCardCustomerProfile(
    customerId: String,
    type: String,
    managementEntry: Boolean = false,
) {
    // Unwrap context wrappers until the hosting activity is found.
    var cursor: Context = this
    while (cursor is ContextWrapper && cursor !is Activity) {
        cursor = cursor.baseContext
    }
    // With no Activity behind the context, it returns silently and shows no toast.
    val activity = cursor as? Activity ?: return
    // Only DELIVERY and PURCHASE pass, and a whitespace-only id counts as blank.
    if (customerId.isBlank() || type !in setOf("DELIVERY", "PURCHASE")) {
        Toast.makeText(
            this,
            "该记录缺少客户资料编号，请刷新后重试",
            Toast.LENGTH_SHORT,
        ).show()
        return
    }
    activity.startActivity(
        Intent(activity, CustomerCardProfileActivity::class.java).apply {
            putExtra("customerId", customerId)
            putExtra("customerType", type)
            putExtra("managementEntry", managementEntry)
            // Both values are read from the hosting activity's own intent, so the profile screen
            // keeps the same user and store; each is null if the host lacked it.
            putExtra(
                "com.zendalia.deviceinfo.USER_ID",
                activity.intent.getStringExtra("com.zendalia.deviceinfo.USER_ID"),
            )
            putExtra(
                "com.zendalia.deviceinfo.ACTIVE_STORE_ID",
                activity.intent.getStringExtra("com.zendalia.deviceinfo.ACTIVE_STORE_ID"),
            )
        },
    )
}
