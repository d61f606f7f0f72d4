/*
 * Shows a full-screen page of money that staff collected outside delivery trips and still owe the
 * store, with one card per collector, and lets the user accept a whole card or a single receipt.
 * show() calls reload(), which fetches the pending receipts, checks them, keeps them in rows and
 * calls render() to rebuild every view from rows and the open set. Accepting goes through
 * confirm(), which shows a summary popup, then submit(), which posts the request with a request id
 * that is reused on retry, calls changed() and reloads. One busy flag keeps loads and submissions
 * from overlapping and is checked by every clickable row and button, while pendingRefresh holds
 * one refresh that was asked for during a load.
 */
package com.zendalia.deviceinfo.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StaffHandoverRequest
import com.zendalia.deviceinfo.data.network.StaffReceipt

import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The store and account are both sent with each accept request and compared against every fetched
 * page. changed runs after each accept attempt, whether it succeeded or failed.
 */
class StaffHandoverDialog(
    context: Context,
    private val api: EggApiClient,
    private val store: String,
    private val account: String,
    private val changed: () -> Unit
) : Dialog(context, R.style.Theme_ZendaLiaMain) {
    /**
     * Runs every coroutine on the main thread, so coroutine bodies can update views directly.
     * SupervisorJob keeps one failed child from cancelling the scope, and the dismiss listener
     * cancels the scope as a whole.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val page = DetailPageView(context).apply {
        setBackgroundColor(context.getColor(R.color.delivery_header_background))
    }
    private val body = column()
    private val summaryCaption = label("合计待交", 12, false, R.color.staff_handover_muted)
    private val summaryAmount = label("", 23, true, R.color.staff_handover_green).apply {
        isSingleLine = true
        // The amount shrinks from 23 down to 14 in steps of 1. The unit 2 is
        // TypedValue.COMPLEX_UNIT_SP, so a large total stays on one line.
        setAutoSizeTextTypeUniformWithConfiguration(14, 23, 1, 2)
    }
    private val summaryCount = label("", 13, true)
    private val scroll = ScrollView(context)
    /**
     * Holds the collector ids whose cards are expanded. It survives every render() and reload(),
     * so a card stays open across refreshes.
     */
    private val open = mutableSetOf<String>()
    /**
     * Holds the receipts currently shown, with trip receipts already removed. render(), toggle()
     * and the id comparison in reload() all read it.
     */
    private var rows = emptyList<StaffReceipt>()
    /**
     * Is true while a load or a submission is in flight. reload() and submit() return early while
     * it is set, and button(), receiptRow() and the finally blocks reset or check it.
     */
    private var busy = false
    /**
     * Records a refreshPending() call that arrived while busy. The load's finally block replays it
     * once.
     */
    private var pendingRefresh = false
    /**
     * Holds the last detail or confirm popup, so that a silent refresh with changed ids or a
     * dismissal of this dialog can close it.
     */
    private var popup: AlertDialog? = null
    /**
     * Maps a (dismissParent, sorted receipt ids) pair to the request id already generated for it.
     * Accepting the same selection again therefore resends the same id until a success or one of
     * the listed error codes clears it.
     */
    private val requestKeys = mutableMapOf<Pair<Boolean, List<String>>, String>()
    private val zone = ZoneId.of("Asia/Shanghai")
    private val date = DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.CHINA).withZone(zone)
    private val clock = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA).withZone(zone)
    /**
     * Always prints exactly two decimals with Chinese grouping. For example, 1230.5 becomes
     * 1,230.50.
     */
    private val currency = NumberFormat.getNumberInstance(Locale.CHINA).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        // Back can still dismiss the page, but stray taps outside it cannot.
        setCanceledOnTouchOutside(false)
        val root = column().apply {
            setBackgroundColor(context.getColor(R.color.staff_handover_page))
        }
        val summary = line().apply {
            minimumHeight = dp(55)
            setPadding(dp(15), dp(8), dp(15), dp(8))
            setBackgroundColor(context.getColor(R.color.card_background))
            addView(summaryCaption, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // flexible() gives the amount all the width left between the caption and the count.
            addView(summaryAmount, flexible().apply { marginStart = dp(8); marginEnd = dp(8) })
            addView(summaryCount, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        root.addView(summary, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        root.addView(divider())
        body.setPadding(dp(12), dp(13), dp(12), dp(16))
        scroll.addView(body)
        // Weight 1 with a height of 0 lets the scroll area fill whatever height the summary bar
        // leaves.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        page.showPage(
            context.getString(R.string.staff_handover),
            root,
            listOf(
                PageTitleAction(
                    R.drawable.ic_action_refresh,
                    R.color.card_background,
                    context.getString(R.string.action_refresh),
                    { reload() }
                )
            ),
            listOf(
                DetailPageBottomAction(context.getString(R.string.action_back), { dismiss() }, secondary = true)
            ),
            onBack = { dismiss() }
        )
        setContentView(page)
        // Gives the window the header colour and no dimming, so the page looks like a normal
        // screen rather than a floating dialog.
        window?.let { hostWindow ->
            hostWindow.setBackgroundDrawable(
                ColorDrawable(context.getColor(R.color.delivery_header_background))
            )
            hostWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        // The first callback applies the top and bottom insets as vertical padding. The second
        // applies the left and right insets as horizontal padding, leaving the other sides
        // unchanged.
        observeAuthSafeInsets(page, { top, bottom ->
            page.setPadding(page.paddingLeft, top, page.paddingRight, bottom)
        }, { left, _, right, _ ->
            page.setPadding(left, page.paddingTop, right, page.paddingBottom)
        })
        // Closing the child popup and cancelling the scope stops any running load or submit from
        // touching views after dismissal.
        setOnDismissListener {
            popup?.dismiss()
            scope.cancel()
        }
    }

    override fun show() {
        super.show()
        // Runs after super.show() and sizes the window to full screen. The layout flags draw
        // content behind the system bars, and requestApplyInsets() makes the inset callbacks pad
        // the page again.
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            decorView.setPadding(0, 0, 0, 0)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            applyBottomSheetStatusBarStyle(this)
            applySystemNavigationBarStyle(this)
            decorView.requestApplyInsets()
        }
        // Every show starts a fresh, visible load.
        reload()
    }

    /**
     * Is meant for callers outside the dialog. It does nothing while the dialog is hidden, and
     * during a load it only sets a flag that the load's finally block acts on.
     */
    fun refreshPending() {
        if (!isShowing) return
        if (busy) pendingRefresh = true else reload(silent = true)
    }

    /**
     * A non-silent load clears the list and shows a loading caption first. A silent load keeps the
     * current cards on screen until new data replaces them.
     */
    private fun reload(silent: Boolean = false) {
        if (busy) return
        busy = true
        pendingRefresh = false
        if (!silent) {
            rows = emptyList()
            body.removeAllViews()
            showSummaryMessage("正在读取款项…")
        }
        scope.launch {
            try {
                val page = api.pendingStaffHandovers()
                // Rejects a page that belongs to a different store or account. Like every other
                // failure, this ends up in the summary caption.
                require(page.storeId == store && page.accountId == account)
                // Each receipt must have a positive amount, parts that add up exactly to that
                // amount, and a collectedAt that parses. As a result, parts is never empty, which
                // receiptRow() relies on when it calls parts.first().
                require(page.receipts.all { it.amount.toBigDecimal().signum() > 0 && it.parts.fold(BigDecimal.ZERO) { sum, part -> sum + part.amount.toBigDecimal() }.compareTo(it.amount.toBigDecimal()) == 0 && time(it.collectedAt).isNotEmpty() })
                // Receipts marked duringTrip are dropped, so source() always yields the non-trip
                // label for the receipts listed here.
                val next = page.receipts.filterNot { it.duringTrip }
                // If a background refresh changes which receipts are pending, or their order, an
                // open popup may describe receipts that are gone, so it is closed.
                if (silent && rows.map { it.id } != next.map { it.id }) popup?.dismiss()
                rows = next
                render()
            } catch (error: CancellationException) {
                // Rethrowing cancellation keeps a dismissal from being reported as a load error.
                throw error
            } catch (error: Exception) {
                showSummaryMessage(error.localizedMessage ?: "读取失败，请刷新重试")
            } finally {
                busy = false
                // busy is already false at this point, so refreshPending() runs one silent reload.
                // The scope check stops that reload after the dialog has been dismissed.
                if (pendingRefresh && scope.isActive) refreshPending()
            }
        }
    }

    private fun showSummaryMessage(message: String) {
        summaryCaption.text = message
        summaryAmount.text = ""
        summaryCount.text = ""
    }

    /**
     * Rebuilds the whole body from rows on every call. groupBy keeps the order in which each
     * collector first appears, so card order follows the server's order.
     */
    private fun render() {
        val grouped = rows.groupBy { it.collectorId }
        summaryCaption.text = "合计待交"
        summaryAmount.text = money(rows)
        summaryCount.text = "${rows.size} 笔待交"
        body.removeAllViews()
        body.addView(line().apply {
            minimumHeight = dp(31)
            setPadding(dp(2), 0, dp(2), 0)
            addView(label("员工交款明细", 14, true), flexible())
            addView(label("${grouped.size} 位员工", 12, false, R.color.staff_handover_muted))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(7) })
        // The empty message appears under the header, and no cards follow because grouped is then
        // empty.
        if (rows.isEmpty()) body.addView(label("当前没有待交接款项", 14, color = R.color.staff_handover_muted).apply {
            gravity = Gravity.CENTER
            setPadding(dp(7), dp(28), dp(7), dp(28))
        }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        grouped.forEach { (id, group) ->
            val representative = group.first()
            val expanded = id in open
            val card = column().apply { background = BusinessVisualStyle.createSurface(context, R.color.card_background, 11, R.color.staff_handover_line) }
            card.addView(line().apply {
                minimumHeight = dp(66)
                setPadding(dp(12), dp(10), dp(12), dp(10))
                addView(label(representative.employeeName.take(1), 16, true).apply {
                    gravity = Gravity.CENTER
                    setTextColor(context.getColor(R.color.staff_handover_blue))
                    background = BusinessVisualStyle.createSurface(context, R.color.staff_handover_pale, 10)
                }, LinearLayout.LayoutParams(dp(34), dp(34)).apply { marginEnd = dp(9) })
                addView(column().apply {
                    addView(line().apply {
                        addView(label(representative.employeeName, 16, true), flexible().apply { marginEnd = dp(6) })
                        addView(label(source(representative), 13, color = R.color.staff_handover_muted))
                    }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    addView(line().apply {
                        addView(label("最近收款 ${time(representative.collectedAt)}", 13, color = R.color.staff_handover_muted), flexible().apply { marginEnd = dp(6) })
                        addView(label(money(group), 18, true))
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2) })
                }, flexible().apply { marginEnd = dp(9) })
                addView(chevron(expanded = expanded), dp(16), dp(16))
                setOnClickListener { toggle(id) }
            })
            if (expanded) {
                card.addView(column().apply {
                    setPadding(dp(12), 0, dp(12), 0)
                    group.forEach { receipt ->
                        addView(divider())
                        addView(receiptRow(receipt), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    }
                }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            card.addView(divider())
            card.addView(line().apply {
                setPadding(dp(12), dp(3), dp(10), dp(3))
                addView(button(if (expanded) "收起清单" else "查看清单", R.color.staff_handover_muted) { toggle(id) }, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(View(context), flexible())
                // Accepting from a card passes dismissParent = true, and a single receipt from the
                // detail popup passes false. That flag is part of the request key, so the same
                // receipts get a different id depending on the path.
                addView(button("接收款项", R.color.staff_handover_blue) { confirm(group, true) }.apply {
                    setPadding(dp(3), 0, dp(3), 0)
                }, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            body.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(9)
            })
        }
    }

    /**
     * open.add() returns false when the id is already present, and in that case the id is removed
     * instead, so each tap flips the card.
     */
    private fun toggle(id: String) {
        if (!open.add(id)) open.remove(id)
        render()
    }

    private fun receiptRow(receipt: StaffReceipt): LinearLayout {
        // A receipt with two or more parts is labelled as a combined payment. Otherwise the row
        // shows the single part's method name.
        val method = if (receipt.parts.size > 1) "组合收款" else receipt.parts.first().paymentMethodName
        return line().apply {
            minimumHeight = dp(51)
            setPadding(0, dp(8), 0, dp(8))
            addView(column().apply {
                addView(label(receipt.customerName, 14, true), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(label("${receiptTime(receipt.collectedAt)} · $method", 12, false, R.color.staff_handover_muted), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(3) })
            }, flexible().apply { marginEnd = dp(7) })
            addView(label(money(listOf(receipt)), 14, true), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(chevron(detail = true), LinearLayout.LayoutParams(dp(16), dp(16)).apply { marginStart = dp(7) })
            // Taps are ignored during a load or submit, so no popup opens on a list that is about
            // to be replaced.
            setOnClickListener { if (!busy) detail(receipt) }
        }
    }

    private fun detail(receipt: StaffReceipt) {
        val root = listOf(receipt.employeeName, time(receipt.collectedAt), source(receipt)) +
            receipt.parts.map { "${it.paymentMethodName}　¥${it.amount}" }
        // The popup is stored in popup so that a changed refresh or a dismissal closes it. Its
        // accept button hands off to confirm() with only this receipt.
        popup = AlertDialog.Builder(context)
            .setTitle("${receipt.customerName}　¥${receipt.amount}")
            .setMessage(root.joinToString("\n"))
            .setNegativeButton("返回", null)
            .setPositiveButton("接收款项") { _, _ -> confirm(listOf(receipt), dismissParent = false) }
            .show()
    }

    private fun confirm(receipts: List<StaffReceipt>, dismissParent: Boolean) {
        // Merges the parts of all the chosen receipts by method name and sums each method. For
        // example, cash 20 on one receipt plus cash 15.5 and card 4.5 on another gives the lines
        // cash ¥35.5 and card ¥4.5.
        val grouped = receipts.flatMap { it.parts }.groupBy { it.paymentMethodName }
            .map { (method, parts) -> "$method　¥${parts.fold(BigDecimal.ZERO) { sum, part -> sum + part.amount.toBigDecimal() }.toPlainString()}" }
        val message = buildList {
            add("${receipts.first().employeeName} · ${receipts.size} 笔 · ${money(receipts)}")
            addAll(grouped)
            add("")
            addAll(receipts.map { "${it.customerName}　¥${it.amount}\n${time(it.collectedAt)} · ${source(it)}" })
            add("\n请核实款项已交到店铺，确认后按收款渠道入账。")
        }.joinToString("\n")
        popup = AlertDialog.Builder(context).setTitle("确认接收款项").setMessage(message)
            .setNegativeButton("取消", null)
            .setPositiveButton("确认接收") { _, _ -> submit(receipts, dismissParent) }.show()
    }

    /**
     * The busy check covers a confirm popup that was opened before another operation started.
     */
    private fun submit(receipts: List<StaffReceipt>, dismissParent: Boolean) {
        if (busy) return
        busy = true
        // Sorting makes the key independent of the order the receipts were passed in, so the same
        // selection always maps to the same request id.
        val ids = receipts.map { it.id }.sorted()
        val requestId = requestKeys.getOrPut(dismissParent to ids) { UUID.randomUUID().toString() }
        scope.launch {
            try {
                val result = api.acceptStaffReceipts(
                    StaffHandoverRequest(store, account, receipts.first().collectorId, requestId, ids, dismissParent)
                )
                // A response for a different request id counts as a failure, and the key is then
                // kept for the next attempt.
                require(result.requestId == requestId)
                requestKeys.remove(dismissParent to ids)
                Toast.makeText(context, "已接收 ${money(receipts)}", Toast.LENGTH_LONG).show()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val apiError = error as? ApiException
                // These three codes drop the stored id, so the next attempt generates a new one.
                // Any other failure keeps the id, so retrying the same selection resends it.
                if (apiError?.code in setOf("HANDOVER_FUND_LIMIT", "EMPLOYEE_HANDOVER_CHANGED", "EMPLOYEE_ACCESS_DENIED")) {
                    requestKeys.remove(dismissParent to ids)
                }
                Toast.makeText(context, error.localizedMessage ?: "请刷新核对接收结果", Toast.LENGTH_LONG).show()
            } finally {
                busy = false
            }
            // Runs after both success and failure, so the caller is told and the list is reloaded
            // from the server either way. busy was cleared in finally, so this reload is not
            // skipped.
            changed()
            reload()
        }
    }

    private fun label(text: String, size: Int, bold: Boolean = false, color: Int = R.color.staff_handover_ink) =
        TextView(context).apply {
            this.text = text
            textSize = size.toFloat()
            setTextColor(context.getColor(color))
            // Removing the font padding keeps the text tight to the fixed heights and margins used
            // in the rows.
            includeFontPadding = false
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private fun button(text: String, color: Int, click: () -> Unit) = label(text, 13, true, color).apply {
        gravity = Gravity.CENTER_VERTICAL
        minHeight = dp(44)
        // Every button built here is inert while busy, which prevents a second submit or toggle
        // during a request.
        setOnClickListener { if (!busy) click() }
    }

    /**
     * The expand icon is an up chevron. It is rotated 180 degrees to point down while the card is
     * collapsed, and receipt rows use a right chevron instead.
     */
    private fun chevron(detail: Boolean = false, expanded: Boolean = false) = ImageView(context).apply {
        setImageResource(if (detail) R.drawable.ic_navigation_chevron_right else R.drawable.ic_receivable_chevron_up)
        imageTintList = ColorStateList.valueOf(context.getColor(R.color.staff_handover_muted))
        if (!detail && !expanded) rotation = 180f
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun divider() = View(context).apply {
        setBackgroundColor(context.getColor(R.color.staff_handover_line))
        // The divider carries its own 1dp-high params, so addView(divider()) works without passing
        // layout params.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))
    }

    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private fun line() = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private fun flexible() = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
    /**
     * Rounds to the nearest pixel. At density 2.75, dp(55) is 151.25 + 0.5, which truncates to
     * 151.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density + 0.5f).toInt()
    private fun source(receipt: StaffReceipt) = if (receipt.duringTrip) "送货期间额外收款" else "非送货期间收款"
    /**
     * Sums the amounts as BigDecimal, so there is no floating-point drift. For example, 10.10 and
     * 20.20 give ¥30.30.
     */
    private fun money(receipts: List<StaffReceipt>) = "¥${currency.format(receipts.fold(BigDecimal.ZERO) { sum, receipt -> sum + receipt.amount.toBigDecimal() })}"
    // 时间按固定的 Asia/Shanghai 时区展示，不随手机时区变化。
    private fun time(value: String) = date.format(Instant.parse(value))
    /**
     * Compares calendar days in the fixed zone. A receipt from the current day shows as 今天 HH:mm,
     * one from the previous day as 昨天 HH:mm, and anything older uses the MM-dd HH:mm pattern.
     */
    private fun receiptTime(value: String): String {
        val instant = Instant.parse(value)
        val today = LocalDate.now(zone)
        val day = instant.atZone(zone).toLocalDate()
        return when (day) {
            today -> "今天 ${clock.format(instant)}"
            today.minusDays(1) -> "昨天 ${clock.format(instant)}"
            else -> date.format(instant)
        }
    }
}
