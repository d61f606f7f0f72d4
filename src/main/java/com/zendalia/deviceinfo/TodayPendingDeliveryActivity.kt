/*
 * Shows a pending-customer list for one business mode taken from an intent extra, with customer
 * profiles opened in a detail container over the same shell page. onCreate builds the shell and a
 * flash overlay and shows a loading placeholder. Each onResume calls start, which either re-shows
 * the existing controller or launches a coroutine that loads the session, checks permission, and
 * wires a server coordinator, a profile coordinator and the list controller. The profileOpen flag,
 * flipped by the profile coordinator's callbacks, decides whether back, resume and profile-close
 * go to the profile or the list.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.zendalia.deviceinfo.data.PendingCustomerMode
import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.BackNavigationHandler
import com.zendalia.deviceinfo.ui.CustomerBusinessType
import com.zendalia.deviceinfo.ui.CustomerPageServerCoordinator
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.FlashMessageOverlay
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import com.zendalia.deviceinfo.ui.customerText
import com.zendalia.deviceinfo.ui.customerAction
import com.zendalia.deviceinfo.ui.customerPageBusinessTypes
import com.zendalia.deviceinfo.ui.setStatusBarDarkIcons
import com.zendalia.deviceinfo.ui.dp
import com.zendalia.deviceinfo.ui.toCustomerSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** 今日待送页：打开即停留在列表，详情走主页面细节容器。 */
class TodayPendingDeliveryActivity : Activity() {
    /**
     * Always enabled ({ true }), so every back gesture goes through back().
     */
    private val backNavigation = BackNavigationHandler(this, { true }, ::back)
    private lateinit var shell: DetailPageView
    private lateinit var flash: FlashMessageOverlay
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Matches the extra against enum names exactly, so a missing or unknown value such as null
     * falls back to DELIVERY.
     */
    private val mode by lazy {
        PendingCustomerMode.entries.firstOrNull { it.name == intent.getStringExtra("pending-customer-type") }
            ?: PendingCustomerMode.DELIVERY
    }
    /**
     * account and store are filled by start and compared later by verifyIdentity; they stay empty
     * until a load succeeds.
     */
    private var account = ""
    private var store = ""
    private var access: EmployeeAccessPayload? = null
    private var controller: TodayPendingDeliveryController? = null
    private var profiles: MainDetailPageCoordinator? = null
    private var profileServer: CustomerPageServerCoordinator? = null
    /**
     * A Lazy is kept rather than a delegate so the isInitialized checks can skip creating the
     * picker just to forward results or clear it.
     */
    private val imagePicker = lazy { MainImagePickerController(this) }
    private var profileOpen = false
    /**
     * The in-flight load job, which guards against launching a second load while one is still
     * running.
     */
    private var starting: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backNavigation.register()
        shell = DetailPageView(this).apply { setBackgroundColor(getColor(R.color.delivery_header_background)) }
        flash = FlashMessageOverlay(this, shell) { dp(56) }
        setContentView(FrameLayout(this).apply { addView(shell); addView(flash) })
        window.let {
            AuthDetailNavigationBarStyle(it).setActive(true)
            setStatusBarDarkIcons(false)
            // Applied again in a posted runnable, so it also runs after the current message has
            // finished.
            it.decorView.post { setStatusBarDarkIcons(false) }
        }
        // Top and bottom insets become vertical padding, and left and right insets become
        // horizontal padding, each keeping the other axis unchanged.
        shell.observeAuthSafeInsets(
            { top, bottom -> shell.setPadding(shell.paddingLeft, top, shell.paddingRight, bottom) },
            { left, _, right, _ -> shell.setPadding(left, shell.paddingTop, right, shell.paddingBottom) },
        )
        // Placeholder shown until start replaces it with the list or an error page.
        shell.showPage(mode.title, customerText("正在加载…"), bottomActions = listOf(DetailPageBottomAction("返回", ::finish, secondary = true)), onBack = ::finish)
    }

    override fun onResume() {
        super.onResume()
        start()
    }

    private fun start() {
        // Once a controller exists, loading is never repeated, and the list is re-shown only when
        // no profile is covering it.
        controller?.let { if (!profileOpen) it.show(); return }
        if (starting?.isActive == true) return
        starting = scope.launch {
            try {
                val session = appContainer().sessionRepository.loadVerifiedSession() ?: error("请重新登录")
                account = session.userId
                // A session without a store throws here and ends on the retry page.
                store = requireNotNull(session.activeStoreId)
                access = session.accessContext
                // CustomerBusinessType.valueOf(mode.name) needs an enum constant with the same
                // name, otherwise it throws and the retry page is shown.
                require(customerPageBusinessTypes(access, store).contains(CustomerBusinessType.valueOf(mode.name)))
                { "没有${mode.business}客户浏览权限" }
                val editor = appContainer().customerRepository(account, store)
                val server = appContainer().customerDeliveryRepository(account, store)
                val coordinator = CustomerPageServerCoordinator(editor, { id, type -> show(getString(id), type) },
                    listOf(CustomerBusinessType.valueOf(mode.name)))
                profileServer = coordinator
                profiles = MainDetailPageCoordinator(this@TodayPendingDeliveryActivity,
                    shell, appContainer().appReleaseRepository, { onImage -> imagePicker.value.requestImage { uri -> uri?.let(onImage) } }, { it() },
                    { id, type -> show(getString(id), type) },
                    shell::setBottomActionsObscured, { profileOpen = true }, {
                    // Closing a profile clears the flag and returns to the list.
                    profileOpen = false
                    controller?.show()
                }, editor)
                // Opening a summary passes its group name, or "未分组" when the controller gives
                // none. When the detail is done, the list is re-shown unless a profile is open or
                // the activity is finishing.
                controller = TodayPendingDeliveryController(this@TodayPendingDeliveryActivity, shell, editor, server,
                    { customerPageBusinessTypes(access, store).map { it.name }.toSet() }, ::verifyIdentity,
                    { summary, _ -> coordinator.open(summary.toCustomerSummary(), "${mode.business}客户",
                        controller?.groupName(summary) ?: "未分组", emptySet(), { data, scrolls, remove ->
                            profiles?.showCustomerProfile(data, scrolls, remove)
                        }, { if (!profileOpen && !isFinishing) controller?.show() }, {}, {}) }, ::finish, ::show, mode).also { it.show() }
            } catch (e: CancellationException) {
                // Rethrown so that a cancellation from onPause does not show the error page.
                throw e
            } catch (e: Exception) {
                // The error text becomes a tap-to-retry action. Clearing starting and calling
                // start again runs a fresh load.
                shell.showPage(mode.title, customerAction(this@TodayPendingDeliveryActivity, e.message ?: "读取失败，点击重试") {
                    starting = null
                    start()
                }, bottomActions = listOf(DetailPageBottomAction("返回", ::finish, secondary = true)), onBack = ::finish)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded only if the picker was ever created.
        if (imagePicker.isInitialized()) imagePicker.value.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Checks that the session still has the same user and store and still grants this mode,
     * throwing otherwise, and refreshes access as a side effect.
     */
    private suspend fun verifyIdentity() {
        val session = appContainer().sessionRepository.loadVerifiedSession() ?: error("请重新登录")
        require(session.userId == account && session.activeStoreId == store) { "账号或店铺已变化，请返回后重开" }
        access = session.accessContext
        require(customerPageBusinessTypes(access, store).contains(CustomerBusinessType.valueOf(mode.name)))
        { "没有${mode.business}客户浏览权限" }
    }

    /**
     * Messages are dropped once the activity is finishing.
     */
    private fun show(message: String, type: MessageType) { if (!isFinishing) flash.showMessage(message, type) }

    /**
     * A cancelled load leaves controller null, so the next onResume starts loading from scratch.
     */
    override fun onPause() { controller?.pause(); starting?.cancel(); super.onPause() }

    @Deprecated("Legacy Activity back dispatcher")
    override fun onBackPressed() = back()

    private fun back() {
        // Back first dismisses an open profile, and only finishes the activity when the list is
        // showing.
        if (profileOpen) profiles?.dismiss() else finish()
    }

    override fun onDestroy() {
        backNavigation.unregister()
        controller?.release()
        if (imagePicker.isInitialized()) imagePicker.value.clear()
        profiles?.release()
        profileServer?.release()
        flash.release()
        // The scope is cancelled after the components are released, just before super.onDestroy.
        scope.cancel()
        super.onDestroy()
    }
}
