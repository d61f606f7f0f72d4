/*
 * Bottom-sheet picker for finding a customer of one business type by name and acting on today's
 * task, or adding the customer when none matches. Typing runs runQuickSearch (an empty name lists
 * nearby customers when the device location is available), and each match row offers its
 * operation: start, repeat, advance or move up today's task, confirmed through
 * QuickCustomerConfirmation and sent by SubmitCoroutine. "添加" either hands over to the host
 * (onCreate for the creation page, onCompletionConfirmed for a shipment) or quick-creates the
 * customer through submitQuickCreate. Writes run in WriteCoroutine, which keeps a retry when the
 * outcome is unclear. "更多" passes the typed name, contact and phone to the full creation page.
 * Hosts may set their own dismiss listener; the picker's own cleanup runs in dismiss().
 */
package com.zendalia.deviceinfo.quickadd

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.network.CustomerQuickTaskContext
import com.zendalia.deviceinfo.data.network.CustomerQuickTaskRequest
import com.zendalia.deviceinfo.data.network.QuickCreateInput
import com.zendalia.deviceinfo.data.network.QuickMatch
import com.zendalia.deviceinfo.data.network.QuickMatchPage
import com.zendalia.deviceinfo.ui.CustomerBusinessType
import com.zendalia.deviceinfo.ui.configureBottomSheetSafeArea
import com.zendalia.deviceinfo.ui.customerCreationPolicy
import com.zendalia.deviceinfo.ui.dp
import com.zendalia.deviceinfo.ui.employeeAccessContext
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Keeps its search and write state in plain fields used on the main-thread scope, and every change
 * is followed by render(), which rebuilds the match rows and button states from those fields. busy
 * covers the picker's own reads and writes, while creationWorking reflects what the creation page
 * reports through setCreationState; either one disables the inputs and the pick buttons.
 */
internal class BusinessQuickPickerDialog(
    context: Context,
    val type: CustomerBusinessType,
    val repository: CustomerRepository,
    private val onChanged: () -> Unit = {},
    private val onLocate: (String) -> Unit = {},
    private val safeArea: (Boolean) -> Unit = {},
    /** "更多": name, contact, phone and a callback that brings the picker back. */
    private val onMoreInModule: ((String, String, String, () -> Unit) -> Unit)? = null,
    private val openChooser: Boolean = true,
    val onTaskPromoted: (String) -> Unit = {},
    /** Replaces the customer search, e.g. with shipment customers: (term, cursor). */
    loadQuickMatches: (suspend (String, String) -> QuickMatchPage)? = null,
    private val onQuickMatchSelected: ((QuickMatch) -> Unit)? = null,
    private val onCompletionConfirmed: ((String, String, String) -> Unit)? = null,
    private val onCreate: (() -> Unit)? = null,
) : Dialog(context) {
    // With no active account this becomes an empty string, which pick compares with the context's
    // userId and which is sent as expectedUserId.
    val account: String = repository.activeAccountId.orEmpty()
    val store: String = repository.expectedStoreId
    val shipmentSearch: (suspend (String, String) -> QuickMatchPage)? = loadQuickMatches
    /** Nearby customers are offered for an empty name, except for a replaced search. */
    val nearbyEnabled: Boolean = loadQuickMatches == null
    // Only DELIVERY maps to 送货, and every other type reads 进货; the word appears in the title and
    // in both confirmations.
    private val business = if (type == CustomerBusinessType.DELIVERY) "送货" else "进货"
    // SupervisorJob keeps one failed child from cancelling the scope. dismiss() cancels only the
    // children, so the same scope can launch again after the sheet is shown again. Main.immediate
    // lets a launch from the main thread start without a dispatch.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Cancelled at the start of every search, so at most one search coroutine runs at a time.
    private var searchJob: Job? = null

    /** Bumped by every search; results carrying an older ticket are dropped. */
    var generation = 0
    // items, total and cursor describe the shown results; a non-empty cursor makes render add
    // "加载更多", and search(true) passes it back as the start of the next page.
    var items: List<QuickMatch> = emptyList()
    var total = 0
    var cursor = ""
    var loading = false
    // Set by pick and write; pick clears it when its read ends, and dismiss() clears it
    // unconditionally.
    var busy = false
    /** The last write, kept while its outcome is unclear so "重试" can resend it. */
    var retry: (() -> Unit)? = null
    // Only used to give the chosen row the pale background in matchRow.
    var selected: QuickMatch? = null
    var showingMore = false
    // Both values come only from setCreationState; creationRetry can show the retry button when no
    // retry lambda is stored.
    private var creationWorking = false
    private var creationRetry = false

    // Capped at 60 characters; its text is query, and each edit can start a search through the
    // watcher below.
    private val input = EditText(context).apply {
        id = R.id.customer_name_input
        tag = "quick.picker.name"
        setSingleLine()
        filters = arrayOf(InputFilter.LengthFilter(60))
        hint = "输入客户名称搜索"
        textSize = 16f
        background = context.surface(wash, 10, border)
        setPadding(dp(12), dp(10), dp(12), dp(10))
    }
    val contact: EditText = field("联系人（选填）", InputType.TYPE_CLASS_TEXT, "quick.picker.contact")
    val phone: EditText = field("手机号（选填）", InputType.TYPE_CLASS_PHONE, "quick.picker.phone")
    // Shown only while its text is non-empty, and the tag is cleared wherever an error is written.
    val feedback: TextView = context.label("", 13, secondary).apply { tag = null }
    private val summary = context.label("", 12, secondary)
    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val moreFields = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(contact, LinearLayout.LayoutParams(-1, -2))
        addView(phone, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    }
    private val moreToggle = context.action("填写联系人") { showingMore = !showingMore; render() }
    private val moreButton = context.action("更多") { more() }
    // When only creationRetry made this button visible, retry is null, so the press falls back to
    // createCustomer.
    private val retryButton = context.action("重试", primary = true) { retry?.invoke() ?: createCustomer() }
    private val addButton = context.action("添加客户", primary = true) { createCustomer() }.apply { id = R.id.customer_add; tag = "quick.picker.add" }

    // Untrimmed; search, render, createCustomer and more all trim it themselves.
    val query: String get() = input.text.toString()

    init {
        val panel = LinearLayout(context).apply {
            id = R.id.sheet_panel
            orientation = LinearLayout.VERTICAL
            tag = "quick.picker"
            isClickable = true
            setPadding(dp(18), dp(16), dp(18), dp(12))
            background = context.surface(Color.WHITE, 22).apply {
                val radius = dp(22).toFloat()
                cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
            }
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(context.label("添加${business}客户", 19, ink, true), LinearLayout.LayoutParams(0, -2, 1f))
                addView(context.action("关闭") { cancel() })
            })
            addView(input, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
            addView(summary, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            addView(feedback, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
            addView(ConfirmationScroll(context).apply {
                id = R.id.matches_scroll
                addView(list, FrameLayout.LayoutParams(-1, -2))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            addView(moreFields, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(moreToggle, LinearLayout.LayoutParams(0, -2, 1f))
                addView(moreButton, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) })
                addView(retryButton, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) })
                addView(addButton, LinearLayout.LayoutParams(0, -2, 1.4f).apply { marginStart = dp(8) })
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        }
        // A tap on the scrim outside the panel closes the sheet unless the creation page has
        // reported that it is working. The panel is clickable, so taps on it do not reach this
        // listener.
        val root = FrameLayout(context).apply {
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            setOnClickListener { if (!creationWorking) cancel() }
            addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        // The window's own dim is cleared because the root draws its own translucent scrim;
        // ADJUST_RESIZE lets the keyboard shrink the window so the bottom panel stays above it.
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            configureBottomSheetSafeArea(this, root, panel, dp(12))
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // No search runs before the sheet is shown or while a write's outcome is unclear, so
            // edits then leave the list and its retry as they are.
            override fun afterTextChanged(s: Editable?) {
                if (isShowing && retry == null) search()
            }
        })
    }

    /** Shows the sheet; with chooser false it opens on the contact fields of a new customer. */
    fun open(chooser: Boolean = openChooser) {
        // chooser false opens the contact fields directly; render still hides them when onCreate
        // is set.
        showingMore = !chooser
        show()
        safeArea(true)
        // After show() the window is stretched to the whole screen with no decor padding, so the
        // root's scrim covers it and the panel sits at the bottom.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        search()
    }

    /** Starts a search for the typed name; next continues the current list from its cursor. */
    fun search(next: Boolean = false) {
        searchJob?.cancel()
        // Example: two quick keystrokes give tickets 4 and 5; the first job is cancelled, and any
        // page still tagged 4 is dropped.
        val ticket = ++generation
        loading = true
        render()
        searchJob = scope.launch {
            // A new search starts from an empty cursor; only search(true) continues from the
            // current one.
            runQuickSearch(this, this@BusinessQuickPickerDialog, query.trim(), next, if (next) cursor else "", ticket)
        }
    }

    suspend fun nearbyLocation(): Location? = captureNearbyPoint(context)

    /** Called by WriteCoroutine after a write succeeded and the sheet closed. */
    fun onSaved() {
        onChanged()
    }

    /** The creation page reports its progress here while this sheet is its search gate. */
    fun setCreationState(
        working: Boolean,
        allowClose: Boolean = !working,
        showRetry: Boolean = false,
        error: String? = null,
    ) {
        // allowClose defaults to the opposite of working, so a running creation blocks back-press
        // and outside-tap cancelling until it reports again.
        creationWorking = working
        creationRetry = showRetry
        setCancelable(allowClose)
        // An error replaces the feedback text; working without an error shows the progress text,
        // and neither case clears an older message.
        if (error != null) {
            feedback.text = error
            feedback.tag = null
        } else if (working) {
            feedback.text = "正在添加客户…"
        }
        if (isShowing) render()
    }

    fun render() {
        list.removeAllViews()
        val term = query.trim()
        // Example: while loading with no items the summary says "正在搜索…"; an empty name in nearby
        // mode shows "附近的客户" only when items exist, and a replaced search with an empty name shows
        // "匹配 0 位客户".
        summary.text = when {
            loading && items.isEmpty() -> "正在搜索…"
            term.isEmpty() && nearbyEnabled -> if (items.isEmpty()) "" else "附近的客户"
            else -> "匹配 $total 位客户"
        }
        items.forEach { match -> list.addView(matchRow(match), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) }) }
        // The load-more row appears only when the server gave a cursor and no page is loading,
        // which keeps it from firing twice.
        if (cursor.isNotEmpty() && !loading) {
            list.addView(context.action("加载更多") { search(true) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        }
        feedback.isVisible = feedback.text.isNotEmpty()
        // With onCreate set, creation belongs to the host, so the contact fields and their toggle
        // stay hidden whatever showingMore says.
        moreFields.isVisible = showingMore && onCreate == null
        moreToggle.isVisible = onCreate == null
        moreToggle.text = if (showingMore) "收起联系人" else "填写联系人"
        moreButton.isVisible = onMoreInModule != null
        retryButton.isVisible = retry != null || creationRetry
        val working = busy || creationWorking
        addButton.isVisible = canCreate()
        // Adding needs a name, no running work and no pending retry, so an unclear write cannot be
        // sent again with a different request through this button.
        addButton.isEnabled = !working && term.isNotEmpty() && retry == null
        addButton.alpha = if (addButton.isEnabled) 1f else 0.45f
        input.isEnabled = !working
        retryButton.isEnabled = !working
    }

    override fun dismiss() {
        // Cancels running searches and writes but keeps the scope alive. safeArea(false) is sent
        // only when the sheet was showing, pairing it with the safeArea(true) in open.
        scope.coroutineContext.cancelChildren()
        searchJob = null
        busy = false
        if (isShowing) safeArea(false)
        super.dismiss()
    }

    // Host handlers for creation or shipment completion always allow adding; otherwise the
    // customer creation policy for this employee, store and type decides.
    private fun canCreate(): Boolean =
        onCreate != null || onCompletionConfirmed != null ||
            customerCreationPolicy(employeeAccessContext(context), store, type, null).canCreate

    private fun matchRow(match: QuickMatch): View = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        tag = "quick.picker.match.${match.customerId}"
        setPadding(dp(12), dp(8), dp(8), dp(8))
        background = context.surface(if (selected?.customerId == match.customerId) pale else wash, 10)
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(context.label(match.name, 16, ink, true))
            addView(context.label(
                listOf(match.groupName, match.status(type == CustomerBusinessType.DELIVERY)).filter { it.isNotBlank() }.joinToString(" · "),
                12,
                secondary
            ))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        // A host selection handler labels every row "选择". Otherwise the row shows the match's
        // operation, or "查看" when that is empty, and only "查看" is drawn as a non-primary button.
        val operation = if (onQuickMatchSelected != null) "选择" else match.operation().ifEmpty { "查看" }
        addView(context.action(operation, primary = operation != "查看") { pick(match) }.apply {
            tag = "quick.picker.pick.${match.customerId}"
            // Read when the row is built; render rebuilds every row, so the state follows busy and
            // creationWorking after each render.
            isEnabled = !busy && !creationWorking
        })
    }

    private fun pick(match: QuickMatch) {
        if (busy || creationWorking) return
        selected = match
        // A host selection handler takes the match over completely, and no task context is read.
        onQuickMatchSelected?.let { it(match); return }
        if (match.action !in setOf("CREATE", "ADVANCE", "MOVE")) {
            // A customer whose task belongs to someone else is only located.
            dismiss()
            onLocate(match.customerId)
            return
        }
        busy = true
        render()
        scope.launch {
            try {
                val info = repository.api.customerQuickTaskContext(type.name, match.name)
                // A fresh task context must still match this store, account, type and customer,
                // with an actionable state. Otherwise require throws IllegalArgumentException,
                // whose message the catch below shows as feedback.
                require(
                    info.storeId == store && info.userId == account && info.customerType == type.name &&
                        info.customerId == match.customerId && info.action in setOf("CREATE", "ADVANCE", "MOVE")
                ) { "客户任务已变化，请重新搜索" }
                // busy is cleared before the confirmation shows, because write() returns at once
                // while busy is set.
                busy = false
                render()
                QuickCustomerConfirmation(context, info.name.ifBlank { match.name }, business, info) { confirmTask(info) }.show()
            } catch (error: CancellationException) {
                // kotlinx's CancellationException is this same class, so a dismiss during the read
                // ends the coroutine instead of showing an error.
                throw error
            } catch (error: Exception) {
                busy = false
                feedback.text = error.message ?: "读取失败，请重试"
                render()
            }
        }
    }

    private fun confirmTask(info: CustomerQuickTaskContext) {
        val sent = Ref.BooleanRef()
        // The request and its clientRequestId are built once per confirmation; a retry through
        // write reuses the same lambda, so a resend carries the same id and expected versions.
        val request = CustomerQuickTaskRequest(
            clientRequestId = UUID.randomUUID().toString(),
            customerType = type.name,
            name = info.name,
            expectedStoreId = store,
            expectedUserId = account,
            expectedProfileVersion = info.profileVersion,
            expectedTaskKey = info.taskKey,
            expectedTaskVersion = info.taskVersion,
            expectedAction = info.action,
            businessDate = info.businessDate,
        )
        write { SubmitCoroutine(sent, this, info, request)() }
    }

    // The name check comes first, then onCreate, then onCompletionConfirmed; the quick-create
    // confirmation appears only when neither handler is set.
    private fun createCustomer() {
        val name = query.trim()
        if (name.isEmpty()) {
            feedback.text = "请输入客户名称"
            render()
            return
        }
        onCreate?.let { it(); return }
        // Contact and phone are read before the handlers run, so the shipment handler receives
        // whatever was typed even when the fields are hidden.
        val contactName = contact.text.toString().trim()
        val contactPhone = phone.text.toString().trim()
        onCompletionConfirmed?.let { it(name, contactName, contactPhone); return }
        QuickCustomerConfirmation(context, name, business) {
            val sent = Ref.BooleanRef()
            val input = QuickCreateInput(
                clientRequestId = UUID.randomUUID().toString(),
                customerType = type.name,
                name = name,
                contactName = contactName,
                contactPhone = contactPhone,
                expectedStoreId = store,
                expectedUserId = account,
            )
            write { submitQuickCreate(sent, this, input, name) }
        }.show()
    }

    private fun more() {
        val navigate = onMoreInModule ?: return
        if (busy || creationWorking) return
        // hide() keeps the dialog and its scope alive, unlike dismiss(), so the callback can show
        // it again and refresh the search.
        hide()
        navigate(query.trim(), contact.text.toString().trim(), phone.text.toString().trim()) {
            show()
            search()
        }
    }

    /** Runs one write; the same operation is kept as retry until WriteCoroutine clears it. */
    private fun write(operation: suspend () -> Unit) {
        // The busy guard also stops a retry from starting a second copy while the first still
        // runs.
        if (busy) return
        busy = true
        feedback.text = ""
        // retry is stored before the launch, so render disables the add button and shows "重试" at
        // once; the stored lambda simply calls write again with the same operation.
        retry = { write(operation) }
        render()
        scope.launch { WriteCoroutine(operation, this@BusinessQuickPickerDialog)() }
    }

    private fun field(hint: String, inputType: Int, key: String) = EditText(context).apply {
        tag = key
        setSingleLine()
        this.hint = hint
        this.inputType = inputType
        textSize = 15f
        background = context.surface(wash, 10, border)
        setPadding(dp(12), dp(8), dp(12), dp(8))
    }

    // Converts through the context's density helper so every layout size above uses the same
    // units.
    private fun dp(value: Int): Int = context.dp(value)
}
