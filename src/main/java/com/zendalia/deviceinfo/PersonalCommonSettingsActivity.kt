/*
 * Runs a personal settings screen that loads the verified session and a bootstrap payload,
 * validates the personal common settings, the optional per-store collection configuration and the
 * common remark list, then hands them to a form whose callbacks lead back into the change and
 * remark methods here. Every write runs on one main-thread coroutine scope guarded by a single
 * busy flag. Network steps are bracketed by session checks, so a switched account or store aborts
 * instead of applying stale data. A failed settings save is checked against a fresh bootstrap, and
 * a failed remark request is kept as a PendingRemark so the same request can be resolved later.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.TextView
import com.zendalia.deviceinfo.data.CommonRemark
import com.zendalia.deviceinfo.data.CommonRemarkInput
import com.zendalia.deviceinfo.data.CommonRemarks
import com.zendalia.deviceinfo.data.DeliveryCollectionPreference
import com.zendalia.deviceinfo.data.PersonalCommonSettings
import com.zendalia.deviceinfo.data.StorePaymentConfigurationData
import com.zendalia.deviceinfo.data.network.CustomerQuickTaskResolvedFailure
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.BackNavigationHandler
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.PersonalCommonRemarkSheet
import com.zendalia.deviceinfo.ui.PersonalCommonSettingsPageView
import com.zendalia.deviceinfo.ui.applyStatusBarStyle
import com.zendalia.deviceinfo.ui.movePersonalCollection
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import com.zendalia.deviceinfo.ui.togglePersonalCollection
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PersonalCommonSettingsActivity : Activity() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate keeps
     * every field mutation on the main thread; onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The predicate always returns true, so back presses are always routed to leave, which refuses
     * to finish while a save is busy.
     */
    private val back: BackNavigationHandler by lazy { BackNavigationHandler(this, { true }, ::leave) }
    private lateinit var page: DetailPageView
    private lateinit var form: PersonalCommonSettingsPageView
    private var settings = PersonalCommonSettings()
    /**
     * True while any settings or remark write is in flight; every entry point checks it, so only
     * one write runs at a time.
     */
    private var busy = false
    /**
     * Stays false until a validated settings load succeeds; change ignores calls before that.
     */
    private var loaded = false
    /**
     * Last status message, kept so that render calls without a message still show it.
     */
    private var feedback = ""
    private var account = ""
    /**
     * Id of the active store at load time, or blank when there is none; it keys
     * deliveryCollectionPreferences and is compared in checkCollectionIdentity.
     */
    private var collectionStore = ""
    private var collectionFeedback = ""
    /**
     * Null when there is no store, the load failed or the protocol version is below 5;
     * changeCollection does nothing while it is null.
     */
    private var collectionConfiguration: StorePaymentConfigurationData? = null
    private var remarks: CommonRemarks? = null
    /**
     * A remark request whose outcome is unknown; while it is set, edit, delete and import are
     * blocked, and the next mutateRemark replays it instead of building a new one.
     */
    private var pendingRemark: PendingRemark? = null
    private var editor: PersonalCommonRemarkSheet? = null
    /**
     * Holds whichever dialog was shown last (scope chooser, import list or delete confirmation) so
     * onDestroy can dismiss it.
     */
    private var deleteDialog: AlertDialog? = null

    /**
     * The exact request, including the random request id inside input, so a replay identifies the
     * same operation to the server.
     */
    private data class PendingRemark(
        val method: String,
        val path: String,
        val input: CommonRemarkInput,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        back.register()
        applyStatusBarStyle(getColor(R.color.delivery_header_background), false)
        page = DetailPageView(this).apply { setBackgroundColor(getColor(R.color.delivery_header_background)) }
        setContentView(page)
        AuthDetailNavigationBarStyle(window).setActive(true)
        /**
         * Legacy insets pad top and bottom, root insets pad left and right, and each keeps the
         * other pair of paddings as it was.
         */
        observeAuthSafeInsets(
            view = page,
            onDetailInsets = { top, bottom -> page.setPadding(page.paddingLeft, top, page.paddingRight, bottom) },
            update = { left, _, right, _ -> page.setPadding(left, page.paddingTop, right, page.paddingBottom) },
        )
        form = PersonalCommonSettingsPageView(
            this,
            ::edit,
            ::delete,
            { enabled -> change({ it.copy(useBuiltInKeyboard = enabled) }) },
            ::importLegacy,
            { mutateRemark(null, false, "", resolveOnly = true) },
            { key, delta -> changeCollection(key, delta = delta) },
            { key, enabled -> changeCollection(key, enabled = enabled) },
        )
        load()
    }

    override fun onRestart() {
        super.onRestart()
        // Reloads when the user comes back to the screen, but not while a save runs or a remark is
        // unresolved, since load replaces remarks and settings those flows still depend on.
        if (!busy && pendingRemark == null) load()
    }

    internal fun load() {
        page.showPage("常用设置", TextView(this).apply { text = "正在读取…" }, emptyList(), listOf(
            DetailPageBottomAction("返回", { finish() }, secondary = true),
        ), onBack = { finish() })
        scope.launch {
            try {
                val identity = appContainer(this@PersonalCommonSettingsActivity).sessionRepository.loadVerifiedSession()
                    ?: throw IllegalStateException("请先登录本人账号")
                account = identity.userId
                val bootstrap = appContainer(this@PersonalCommonSettingsActivity).operatingLossApi.bootstrap()
                // The bootstrap user must match the session user captured just above, or the whole
                // load fails.
                if (bootstrap.user.id != account) throw IllegalStateException("当前账号已变化")
                val loadedSettings = requireNotNull(bootstrap.personalCommonSettings) { "服务端尚未支持常用设置，请更新后重试" }.validated()
                // Rechecks after the network call, so settings are assigned only if the session is
                // still the same account.
                checkIdentity()
                settings = loadedSettings
                loaded = true
                val activeStore = bootstrap.activeStore
                collectionStore = activeStore?.id.orEmpty()
                remarks = bootstrap.commonRemarks?.checked(account, collectionStore)
                // Store identity is checked only when a store exists; with a blank store,
                // checkCollectionIdentity would compare against a blank id.
                if (collectionStore.isNotBlank()) checkCollectionIdentity()
                collectionConfiguration = null
                collectionFeedback = ""
                if (collectionStore.isBlank()) {
                    collectionFeedback = "请先进入店铺后设置本人收款"
                } else {
                    // Collection loading failures are not fatal: the message goes to
                    // collectionFeedback and the form still opens without a configuration.
                    try {
                        val configuration = appContainer(this@PersonalCommonSettingsActivity).storePaymentConfigurationRepository.load()
                        checkCollectionIdentity()
                        if (configuration.collectionChannelProtocolVersion < 5) throw IllegalStateException("收款设置暂不可用")
                        collectionConfiguration = configuration
                    } catch (failure: Exception) {
                        // Cancellation is rethrown so onDestroy's scope cancel is not shown as a
                        // read failure.
                        if (failure is CancellationException) throw failure
                        collectionFeedback = failure.message ?: "本人收款读取失败，请重试"
                    }
                }
                page.showPage("常用设置", form, emptyList(), listOf(
                    DetailPageBottomAction("返回", { finish() }, secondary = true),
                ), onBack = { finish() })
                render()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // The error page offers a retry that runs load again from the placeholder.
                page.showPage("常用设置", TextView(this@PersonalCommonSettingsActivity).apply { text = error.message ?: "读取失败" }, emptyList(), listOf(
                    DetailPageBottomAction("返回", { finish() }, secondary = true),
                    DetailPageBottomAction("重试", ::load),
                ), onBack = { finish() })
            }
        }
    }

    private suspend fun checkIdentity() {
        val identity = appContainer(this).sessionRepository.loadVerifiedSession()
        // A missing session gives null, which never equals the non-null account, so it always
        // throws.
        if (identity?.userId != account) throw IllegalStateException("当前账号已变化，请返回后重新打开")
    }

    /**
     * Applies update to the current settings and validates locally first; an
     * IllegalArgumentException from validated is shown without any request. closeEditor dismisses
     * the remark sheet on success, and checkStore adds the store check for collection edits.
     */
    private fun change(
        update: (PersonalCommonSettings) -> PersonalCommonSettings,
        closeEditor: Boolean = false,
        checkStore: Boolean = false,
    ) {
        if (busy || !loaded) return
        val next = try {
            update(settings).validated()
        } catch (error: IllegalArgumentException) {
            editor?.showFailure(error.message ?: "请检查内容")
            render(error.message ?: "")
            return
        }
        busy = true
        editor?.setBusy(true)
        render("正在保存…")
        scope.launch {
            try {
                checkIdentity()
                if (checkStore) checkCollectionIdentity()
                // Settings are assigned only after the post-save identity checks pass.
                settings = saveOrResolve(next).also {
                    checkIdentity()
                    if (checkStore) checkCollectionIdentity()
                }
                if (closeEditor) {
                    editor?.dismiss()
                    editor = null
                }
                render("已自动保存")
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                editor?.showFailure(error.message ?: "保存失败，请重试")
                render(error.message ?: "保存失败，请重试")
            } finally {
                // The finally block clears busy and redraws without a message, so the success or
                // error text set above stays visible.
                busy = false
                editor?.setBusy(false)
                render()
            }
        }
    }

    /**
     * Returns the save result directly when the request succeeds. Otherwise it rereads the
     * bootstrap to learn whether the save landed: a failed reread rethrows the original error, and
     * matching server settings count as success. Example: true was sent for useBuiltInKeyboard,
     * the save timed out, and the bootstrap shows true with equal remarks and preferences, so the
     * server copy is returned.
     */
    private suspend fun saveOrResolve(next: PersonalCommonSettings): PersonalCommonSettings {
        val failure = try {
            return appContainer(this).operatingLossApi.savePersonalCommonSettings(next, account).validated()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            error
        }
        checkIdentity()
        val resolved = try {
            appContainer(this).operatingLossApi.bootstrap()
        } catch (resolveError: Exception) {
            if (resolveError is CancellationException) throw resolveError
            throw failure
        }
        checkIdentity()
        if (resolved.user.id != account) throw IllegalStateException("当前账号已变化")
        val serverSettings = resolved.personalCommonSettings?.validated() ?: throw failure
        // All three compared fields must equal what was sent; any difference means the save did
        // not land as intended.
        if (
            serverSettings.remarks != next.remarks ||
            serverSettings.useBuiltInKeyboard != next.useBuiltInKeyboard ||
            serverSettings.deliveryCollectionPreferences != next.deliveryCollectionPreferences
        ) {
            // Adopts the server state before rethrowing, so the form then shows what the server
            // holds next to the error.
            settings = serverSettings
            throw failure
        }
        return serverSettings
    }

    private suspend fun checkCollectionIdentity() {
        val identity = appContainer(this).sessionRepository.loadVerifiedSession()
        // Also requires the session's active store to be the one captured at load, so collection
        // and remark writes never go to a store the user has since switched away from.
        if (identity == null || identity.userId != account || identity.activeStoreId != collectionStore) {
            throw IllegalStateException("账号或店铺已变化，请重新打开常用设置")
        }
    }

    /**
     * Does nothing without a configuration. A non-null enabled toggles the channel; otherwise it
     * is moved by delta. A store with no entry starts from a default preference, and the map
     * addition replaces only this store's entry.
     */
    private fun changeCollection(key: String, enabled: Boolean? = null, delta: Int = 0) {
        val configuration = collectionConfiguration ?: return
        change({ current ->
            val preference = current.deliveryCollectionPreferences[collectionStore] ?: DeliveryCollectionPreference()
            val updated = enabled?.let { togglePersonalCollection(configuration, preference, key, it) }
                ?: movePersonalCollection(configuration, preference, key, delta)
            current.copy(deliveryCollectionPreferences = current.deliveryCollectionPreferences + (collectionStore to updated))
        }, checkStore = true)
    }

    /**
     * A null index means adding a new remark; otherwise the item at that index is edited with its
     * own scope and text.
     */
    internal fun edit(index: Int?) {
        if (busy || pendingRemark != null || editor?.isShowing == true) return
        val current = remarks ?: return
        val target = index?.let { current.items[it] }
        target?.let { openRemark(it, it.shared, it.text) } ?: chooseScope { shared -> openRemark(null, shared, null) }
    }

    private fun chooseScope(next: (Boolean) -> Unit) {
        // Users who cannot manage go straight to a personal remark; managers choose from two
        // items, where index 1 means shared.
        if (remarks?.canManage != true) return next(false)
        deleteDialog = AlertDialog.Builder(this).setTitle("添加到当前店铺").setItems(arrayOf("个人备注（仅本人）", "店铺备注（全店共享）")) { _, index ->
            next(index == 1)
        }.setNegativeButton("取消", null).show()
    }

    internal fun importLegacy() {
        if (busy || pendingRemark != null) return
        // The chosen legacy text pre-fills a new remark after the scope choice; it is not written
        // until the sheet is submitted.
        val source = remarks?.legacyRemarks.orEmpty()
        deleteDialog = AlertDialog.Builder(this).setTitle("选择要导入的旧备注").setItems(source.toTypedArray()) { _, index ->
            chooseScope { shared -> openRemark(null, shared, source[index]) }
        }.setNegativeButton("取消", null).show()
    }

    private fun openRemark(item: CommonRemark?, shared: Boolean, initial: String?) {
        // Shared remarks need canManage; without it the sheet never opens.
        if (shared && remarks?.canManage != true) return
        val title = (if (item == null) "添加" else "修改") + (if (shared) "店铺备注" else "个人备注")
        val sheet = PersonalCommonRemarkSheet(this, initial, title) { text ->
            mutateRemark(item, shared, text)
        }
        editor = sheet
        sheet.open()
    }

    internal fun delete(index: Int) {
        if (busy || pendingRemark != null) return
        val current = remarks?.items?.get(index) ?: return
        // Shared items can only be deleted by managers, and deletion asks for confirmation first.
        if (current.shared && remarks?.canManage != true) return
        deleteDialog = AlertDialog.Builder(this).setTitle(if (current.shared) "删除全店常用备注" else "删除个人常用备注").setMessage(current.text)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ -> mutateRemark(current, current.shared, "", deleting = true) }.show()
    }

    /**
     * When a pending remark exists it is replayed as is, and the item, text and flags passed in
     * are ignored. Otherwise a new request is built: DELETE when deleting, POST for a new item,
     * PUT for an edit, with a fresh request id and the item's version (0 for new). Example:
     * editing personal item targetId 7 at version 3 sends PUT
     * /api/v1/store/common-remarks/personal/7 with version 3.
     */
    private fun mutateRemark(item: CommonRemark?, shared: Boolean, text: String, deleting: Boolean = false, resolveOnly: Boolean = false) {
        val context = remarks
        if (busy || context == null) return
        val body = text.trim()
        // Only fresh adds and edits are checked locally: trimmed text must have 1 to 300 code
        // points, so a multi-unit character counts once.
        val localError = pendingRemark == null && !resolveOnly && !deleting && (body.isEmpty() || body.codePointCount(0, body.length) > 300)
        if (localError) return editor?.showFailure("每条备注需填写1至300字") ?: Unit
        val openCandidate = pendingRemark
        val pendingWasResolving = openCandidate != null
        // A resolve-only call with nothing pending has no request to resolve and returns without
        // touching busy.
        val operation = openCandidate ?: if (resolveOnly) return else {
            val method = if (deleting) "DELETE" else if (item == null) "POST" else "PUT"
            val domain = if (shared) "shared" else "personal"
            val target = item?.let { "/${it.targetId}" }.orEmpty()
            PendingRemark(method, "/api/v1/store/common-remarks/$domain$target", CommonRemarkInput(account, collectionStore, UUID.randomUUID().toString(), item?.version ?: 0L, body))
        }
        busy = true
        editor?.setBusy(true)
        render("正在保存…")
        scope.launch {
            try {
                checkCollectionIdentity()
                val api = appContainer(this@PersonalCommonSettingsActivity).operatingLossApi
                // Set before the request, so any failure that follows leaves the request stored
                // for a replay.
                pendingRemark = operation
                remarks = when {
                    pendingWasResolving -> api.resolveCommonRemark(operation.method, operation.path, operation.input)
                    else -> try {
                        api.mutateCommonRemark(operation.method, operation.path, operation.input)
                    } catch (mutateError: Exception) {
                        if (mutateError is CancellationException) throw mutateError
                        // Ask the server how the same request ended.
                        api.resolveCommonRemark(operation.method, operation.path, operation.input)
                    }
                }.also { checkCollectionIdentity() }.checked(account, collectionStore)
                pendingRemark = null
                editor?.dismiss()
                editor = null
                render("已自动保存")
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // This failure means the server reported a settled outcome, so the pending request
                // is dropped and the list is reread; other errors keep it pending for a later
                // resolve.
                if (error is CustomerQuickTaskResolvedFailure) {
                    pendingRemark = null
                    // Refresh the list on a best-effort basis; the original failure is still reported.
                    try {
                        checkCollectionIdentity()
                        remarks = appContainer(this@PersonalCommonSettingsActivity).operatingLossApi.commonRemarks().checked(account, collectionStore)
                        checkCollectionIdentity()
                    } catch (ignored: Exception) {
                    }
                }
                editor?.showFailure(error.message ?: "保存失败，请重试")
                render(error.message ?: "保存结果待核实")
            } finally {
                busy = false
                editor?.setBusy(false)
                // Tells the still-open sheet that the result is unverified, after busy is cleared
                // so the resolve action can run.
                if (pendingRemark != null) editor?.showPending()
                render()
            }
        }
    }

    internal fun leave() {
        // Back presses during a save only show a wait message and leave the activity open.
        if (busy) return render("正在保存，请稍候再返回")
        finish()
    }

    private fun render(message: String? = null) {
        // A null message keeps the previous feedback; any string, even an empty one, replaces it.
        message?.let { feedback = it }
        form.render(
            settings,
            busy,
            feedback,
            collectionConfiguration,
            collectionStore,
            collectionFeedback,
            remarks,
            pendingRemark != null,
        )
    }

    /**
     * Dismisses any sheet or dialog so none outlives the activity, then cancels in-flight requests
     * before unregistering the back handler.
     */
    override fun onDestroy() {
        editor?.dismiss()
        deleteDialog?.dismiss()
        scope.cancel()
        back.unregister()
        super.onDestroy()
    }
}
