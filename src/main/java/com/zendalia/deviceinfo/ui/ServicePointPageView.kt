/*
 * Builds a scrolling service-point page that shows the account balance, a recharge amount field
 * with a grid of fixed packages, a paged points ledger and static deduction rules. The owner
 * pushes data in through bind, setBusy, showError and showPending, and hears user actions through
 * the constructor callbacks. Package matching drives both the estimate line and the grid
 * highlight. It runs again on every edit and every bind, so the field, estimate and grid stay
 * consistent. The recharge button, amount field, package tiles and load-more link share one
 * enabled state, computed in updateEnabled from the catalog flag, the account's recharge right and
 * the busy flag.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.ServicePointAccount
import com.zendalia.deviceinfo.data.network.ServicePointEntry
import com.zendalia.deviceinfo.data.network.ServicePointPackage
import com.zendalia.deviceinfo.data.network.servicePointValue

@Suppress("DEPRECATION")
class ServicePointPageView(
    context: Context,
    private val onRecharge: (ServicePointPackage) -> Unit,
    private val onLoadMore: () -> Unit,
    private val onPending: () -> Unit,
    private val onBalanceTap: () -> Unit = {}
) : FocusedInputAwareScrollView(context, 64) {
    // The column accepts focus before its children, and init requests focus on it, so the amount
    // field does not hold focus when the page first appears.
    private val content = column().apply { setPadding(dp(8), dp(8), dp(8), dp(16)); isFocusableInTouchMode = true; descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS }
    private val storeName = text("", 14f, R.color.secondary_text)
    // Tapping the balance number forwards to onBalanceTap, which does nothing by default.
    private val balanceValue = text("—", 36f, R.color.accent, true).apply { tag = "service-point-balance"; setOnClickListener { onBalanceTap() } }
    private val availability = text("正在获取服务点账户…", 13f, R.color.secondary_text)
    private val amountInput = EditText(context).apply {
        tag = "service-point-amount"; contentDescription = "充值金额（元）"; hint = "输入充值金额"
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL; imeOptions = EditorInfo.IME_ACTION_DONE
        // Saved state is off, so the platform will not restore the typed amount; the owner carries
        // it with amountDraft and restoreAmount. LengthFilter caps input at 9 characters.
        isSingleLine = true; isSaveEnabled = false; filters = arrayOf(InputFilter.LengthFilter(9)); textSize = 18f
        setTextColor(context.getColor(R.color.primary_text)); setHintTextColor(context.getColor(R.color.secondary_text))
        background = null; setPadding(dp(10), 0, 0, 0)
    }
    // Clearing the text also runs the text watcher, which resets the error and refreshes the
    // estimate and highlight.
    private val clearAmount = text("×", 24f, R.color.secondary_text).apply { gravity = Gravity.CENTER; contentDescription = "清空充值金额"; setOnClickListener { amountInput.text.clear(); amountInput.requestFocus() } }
    // Tapping the button runs submit, the same path the keyboard's done action takes.
    private val recharge = createAuthPrimaryButton(context, "立即充值", ::submit).apply { tag = "service-point-recharge"; background = BusinessVisualStyle.createClickableSurface(context, R.color.accent, 6) }
    private val estimate = text("请选择充值金额", 13f, R.color.secondary_text)
    // Hidden until showPending(true); tapping it calls onPending.
    private val pending = text("充值未到账？", 13f, R.color.accent).apply { tag = "service-point-appeal"; gravity = Gravity.END; setPadding(0, dp(8), 0, dp(8)); visibility = View.GONE; setOnClickListener { onPending() } }
    // A single view that rebuildPackages places above the first grid row that starts with a test
    // package. Its visibility comes from bind's showTestAmounts.
    private val testAmountNotice = text("测试金额选项 · 实际付款，正常到账", 13f, R.color.accent, true).apply {
        tag = "service-point-test-amounts"; visibility = View.GONE
    }
    private val packageGrid = column()
    // Each package paired with its tile, so updateAmount and updateEnabled can restyle tiles
    // without searching the view tree. It is cleared and refilled only in rebuildPackages.
    private val packageViews = mutableListOf<Pair<ServicePointPackage, LinearLayout>>()
    private val ledgerRows = column().apply { tag = "service-point-ledger-rows" }
    private val ledgerFeedback = text("正在获取服务点流水…", 14f, R.color.secondary_text)
    private val loadMore = text(context.getString(R.string.service_point_load_more), 14f, R.color.accent).apply { tag = "service-point-load-more"; gravity = Gravity.CENTER; setOnClickListener { if (isEnabled) onLoadMore() } }
    private val feedback = text("", 14f, R.color.action_stop).apply { visibility = View.GONE }
    // Page state last given to bind. currentEntries stays null until the ledger has loaded, and
    // total is the server's full entry count, which decides whether load-more shows.
    private var account: ServicePointAccount? = null; private var packages: List<ServicePointPackage> = emptyList(); private var packagesValidated = false; private var showInputError = false; private var busy = false; private var currentEntries: List<ServicePointEntry>? = null; private var total = 0L

    init {
        // Cards are added in order: balance, recharge, error feedback, ledger, rules.
        isFillViewport = true; isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; setBackgroundColor(context.getColor(R.color.delivery_page_background)); addView(content)
        content.addView(balanceCard()); content.addView(rechargeCard()); content.addView(feedback, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) }); content.addView(ledgerCard()); content.addView(rulesCard())
        // Any edit drops the error state raised by a failed submit before the estimate is
        // recomputed.
        amountInput.addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit; override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit; override fun afterTextChanged(s: Editable?) { showInputError = false; updateAmount() } })
        // Only the done action submits; other editor actions return false so default handling
        // still applies.
        amountInput.setOnEditorActionListener { _, action, _ -> if (action == EditorInfo.IME_ACTION_DONE) { submit(); true } else false }
        content.requestFocus()
    }

    fun amountDraft(): String = amountInput.text.toString()
    // Puts the cursor after the restored text; setText also runs the watcher, so the estimate and
    // highlight update.
    fun restoreAmount(value: String) { amountInput.setText(value); amountInput.setSelection(amountInput.length()) }
    // Reconciles the page with new data. The package grid and the ledger rows are rebuilt only
    // when their lists differ from the last bind by equality, so a repeated bind with the same
    // data does not recreate views.
    fun bind(balance: ServicePointAccount?, options: List<ServicePointPackage>, entries: List<ServicePointEntry>?, count: Long, catalogValidated: Boolean = true, showTestAmounts: Boolean = false) {
        account = balance; packagesValidated = catalogValidated; total = count
        storeName.text = balance?.storeName.orEmpty()
        balanceValue.text = balance?.let { servicePointValue(it.balancePoints) } ?: "—"
        // Branch order matters. With charging disabled and payments not ready the line is blank
        // even for a user who cannot recharge. If payments are ready but canRecharge is false, the
        // admin-only message wins over the channel message.
        availability.text = when { balance == null -> "正在获取服务点账户…"; !balance.chargingEnabled && !balance.paymentsReady -> ""; !balance.canRecharge -> "仅最高管理员可充值，请联系店主充值服务点。"; !balance.paymentsReady -> "充值通道暂不可用，请稍后再试"; else -> "" }
        availability.visibility = if (availability.text.isEmpty()) View.GONE else View.VISIBLE
        // Test packages are dropped unless showTestAmounts is set; normal packages always pass.
        val visiblePackages = options.filterNot { it.isTestAmount && !showTestAmounts }
        testAmountNotice.visibility = if (showTestAmounts) View.VISIBLE else View.GONE
        if (packages != visiblePackages) { packages = visiblePackages; rebuildPackages() }
        if (currentEntries != entries) { currentEntries = entries; ledgerRows.removeAllViews(); for (entry in entries.orEmpty()) { ledgerRows.addView(ledgerRow(entry)); ledgerRows.addView(divider()) } }
        // A null list means still loading and shows the loading text. An empty list shows the
        // no-entries text. Any rows hide the message.
        ledgerFeedback.text = if (entries == null) "正在获取服务点流水…" else "暂无服务点流水"; ledgerFeedback.visibility = if (entries == null || entries.isEmpty()) View.VISIBLE else View.GONE
        // Runs after packages and entries are replaced, so matching, tile styles and load-more
        // visibility use the new data.
        updateAmount(); updateEnabled()
    }
    // Busy turns off recharging and load-more, and switches the load-more label to its loading
    // text.
    fun setBusy(value: Boolean) { busy = value; updateEnabled() }
    // A blank message hides the feedback line rather than leaving an empty gap.
    fun showError(message: String) { feedback.text = message; feedback.visibility = if (message.isBlank()) View.GONE else View.VISIBLE }
    fun showPending(hasPending: Boolean) { pending.visibility = if (hasPending) View.VISIBLE else View.GONE }

    private fun balanceCard() = card("service-point-account-card").apply {
        addView(row().apply { addView(text("当前服务点", 16f, bold = true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); storeName.gravity = Gravity.END; addView(storeName, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)) })
        addView(row().apply { addView(balanceValue); addView(text("服务点", 14f, R.color.secondary_text), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(6) }); addView(View(context), LinearLayout.LayoutParams(0, 1, 1f)) })
    }
    private fun rechargeCard() = card("service-point-recharge-card").apply {
        addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; addView(text("充值金额（元）", 16f, bold = true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); addView(text("按套餐到账", 13f, R.color.secondary_text)) })
        addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; background = BusinessVisualStyle.createSurface(context, R.color.card_background, 6, R.color.message_info_border); addView(amountInput, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)); addView(clearAmount, LinearLayout.LayoutParams(dp(40), MATCH_PARENT)) }, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginEnd = dp(8) }); addView(recharge, LinearLayout.LayoutParams(dp(100), dp(48))) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        addView(estimate); addView(packageGrid, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }); addView(pending, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); addView(availability)
    }
    // Lays packages out three per row. Seven packages, for example, give rows of 3, 3 and 1.
    private fun rebuildPackages() {
        // removeAllViews also detaches the shared test notice, so it can be added again below.
        packageGrid.removeAllViews(); packageViews.clear()
        packages.chunked(3).forEach { chunk ->
            if (chunk.firstOrNull()?.isTestAmount == true && testAmountNotice.parent == null) {
                packageGrid.addView(testAmountNotice, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    .apply { topMargin = dp(8); bottomMargin = dp(8) })
            }
            val rowView = row()
            chunk.forEachIndexed { index, servicePointPackage ->
                val item = column().apply { gravity = Gravity.CENTER; contentDescription = "选择充值${servicePointPackageValue(servicePointPackage.amountYuan)}元"; addView(text("${servicePointPackageValue(servicePointPackage.amountYuan)} 元", 20f, bold = true).apply { gravity = Gravity.CENTER }); addView(text("${servicePointPackageValue(servicePointPackage.points)} 服务点", 12f, R.color.secondary_text).apply { gravity = Gravity.CENTER }); setOnClickListener { restoreAmount(servicePointPackageValue(servicePointPackage.amountYuan)) } }
                packageViews += servicePointPackage to item
                // Every tile except the last in its row gets an end margin, so gaps appear only
                // between tiles.
                rowView.addView(item, LinearLayout.LayoutParams(0, dp(78), 1f).apply { if (index < chunk.lastIndex) marginEnd = dp(6) })
            }
            // Empty weighted spacers pad a short row to three slots. A lone last package keeps
            // one-third width instead of stretching across the row.
            repeat(3 - chunk.size) { rowView.addView(View(context), LinearLayout.LayoutParams(0, 0, 1f)) }
            packageGrid.addView(rowView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(6) })
        }
    }
    // Recomputes everything that depends on the draft amount: the clear button, the estimate text
    // and colour, and each tile's selected style.
    private fun updateAmount() {
        // The package matched from the draft against the visible packages, or null when none
        // matches.
        val matched = matchingServicePointPackage(amountDraft(), packages)
        // INVISIBLE rather than GONE keeps the clear button's 40dp slot, so the field does not
        // change width while typing.
        clearAmount.visibility = if (amountDraft().isEmpty()) View.INVISIBLE else View.VISIBLE
        val amountList = packages.joinToString("、") { servicePointPackageValue(it.amountYuan) }
        // The error text takes priority over a match. The package amounts are joined with "、", for
        // example 50、100、200.
        estimate.text = when {
            showInputError -> "请选择或输入${amountList}元"
            matched != null -> "预计到账 ${servicePointPackageValue(matched.points)} 服务点"
            amountDraft().isBlank() -> "请选择或输入充值金额"
            else -> "支持${amountList}元"
        }
        estimate.setTextColor(context.getColor(if (showInputError) R.color.action_stop else R.color.secondary_text))
        // Tiles match by package code, so at most the one matched package is shown as selected.
        packageViews.forEach { (item, view) ->
            val selected = matched?.code == item.code
            view.isSelected = selected
            view.background = BusinessVisualStyle.createSurface(context, if (selected) R.color.message_info_background else R.color.card_background, 6, if (selected) R.color.accent else R.color.delivery_card_border)
            for (childIndex in 0 until view.childCount) {
                // The cast holds because each tile holds only the two text views built in
                // rebuildPackages.
                val child = view.getChildAt(childIndex) as TextView
                // A selected tile colours both lines with the accent. Otherwise the amount line
                // uses primary text and the points line secondary.
                child.setTextColor(context.getColor(if (selected) R.color.accent else if (childIndex == 0) R.color.primary_text else R.color.secondary_text))
            }
        }
    }
    fun submit() {
        // Also reached from the keyboard's done action, so this check stops a recharge while the
        // button is disabled.
        if (!recharge.isEnabled) return
        val selected = matchingServicePointPackage(amountDraft(), packages)
        // No matching package: show the error estimate, refocus the field, scroll it into view and
        // ask for the soft keyboard.
        if (selected == null) {
            showInputError = true; updateAmount(); amountInput.requestFocus(); ensureFocusedInputVisible()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(amountInput, InputMethodManager.SHOW_IMPLICIT)
            return
        }
        // The keyboard is hidden and focus dropped before the callback, and the matched package is
        // what gets passed on.
        amountInput.clearFocus(); (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0); onRecharge(selected)
    }
    private fun ledgerCard() = card("service-point-ledger-card").apply { addView(text("服务点流水", 17f, bold = true)); addView(tableRow(listOf("时间", "项目", "变动", "余额"), true)); addView(ledgerRows); addView(ledgerFeedback); addView(loadMore, LinearLayout.LayoutParams(MATCH_PARENT, dp(44)).apply { topMargin = dp(8) }) }
    // Columns are time, title, points change and balance after.
    private fun ledgerRow(entry: ServicePointEntry) = tableRow(listOf(servicePointEntryTime(entry), servicePointEntryTitle(entry), servicePointValue(entry.pointsDelta), servicePointValue(entry.balanceAfter)), false).apply {
        tag = "service-point-entry-${entry.id}"
        // Child 2 is the change column; only recharge entries turn it to the accent colour.
        if (entry.eventType == "RECHARGE") (getChildAt(2) as TextView).setTextColor(context.getColor(R.color.accent))
    }
    // The four weights index by position, so values must hold exactly four entries, as both
    // callers pass.
    private fun tableRow(values: List<String>, header: Boolean) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        if (header) background = BusinessVisualStyle.createSurface(context, R.color.screen_background, 6)
        // The two text columns align to the start and the two numeric columns to the end, so
        // figures line up on the right.
        values.forEachIndexed { index, value -> addView(text(value, if (header) 12f else 13f, if (header) R.color.secondary_text else R.color.primary_text).apply { gravity = (if (index < 2) Gravity.START else Gravity.END) or Gravity.CENTER_VERTICAL; setPadding(dp(3), dp(if (header) 7 else 9), dp(3), dp(if (header) 7 else 9)); if (index >= 2) typeface = Typeface.create("sans-serif", Typeface.NORMAL) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, floatArrayOf(.85f, 1.25f, .95f, .95f)[index])) }
    }
    private fun rulesCard() = card("service-point-rules-card").apply {
        addView(text("扣点说明", 17f, bold = true))
        listOf("最高管理员" to "不扣点", "管理权限员工" to "2点 / 天", "其他员工" to "到岗当日2点").forEach { (role, points) -> addView(row().apply { addView(text(role, 14f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); addView(text(points, 14f, R.color.secondary_text)) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(5); bottomMargin = dp(5) }); addView(divider()) }
        addView(text("同一店铺、同一员工每天最多扣一次。\n余额为负时，次日起限制新任务。\n撤销到岗不退点，历史考勤不补扣。已开始任务可继续；注销冻结后停止新增扣点。", 12f, R.color.secondary_text))
    }
    private fun updateEnabled() {
        // Recharging needs a validated catalog, an account allowed to recharge and no request in
        // flight. A null account counts as not allowed.
        val enabled = packagesValidated && account?.canRecharge == true && !busy
        // Tiles are disabled along with the button, but their alpha is reset to 1, so only the
        // button dims to 0.45.
        recharge.isEnabled = enabled; recharge.alpha = if (enabled) 1f else .45f; amountInput.isEnabled = enabled; clearAmount.isEnabled = enabled; packageViews.forEach { it.second.isEnabled = enabled; it.second.alpha = 1f }
        // Load-more shows only when some entries are loaded and fewer than total. For example, 20
        // of 45 shows the link, while 45 of 45 or an empty list hides it.
        loadMore.visibility = if (currentEntries.isNullOrEmpty() || (currentEntries?.size ?: 0) >= total) View.GONE else View.VISIBLE; loadMore.isEnabled = !busy; loadMore.text = context.getString(if (busy) R.string.service_point_loading else R.string.service_point_load_more); pending.isEnabled = !busy
    }
    private fun card(identity: String) = column().apply { tag = identity; setPadding(dp(12), dp(12), dp(12), dp(12)); background = BusinessVisualStyle.createSurface(context, R.color.card_background, 6); layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) } }
    // Every text gets 3dp of vertical padding on top of what createAuthText sets.
    private fun text(value: String, size: Float, color: Int = R.color.primary_text, bold: Boolean = false) = createAuthText(context, value, size, color, bold).apply { setPadding(0, dp(3), 0, dp(3)) }
    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private fun row() = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private fun divider() = View(context).apply { setBackgroundColor(context.getColor(R.color.delivery_card_border)); layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(1)) }
    private companion object { @Suppress("DEPRECATION") const val CORNER_DP = 6 }
}
