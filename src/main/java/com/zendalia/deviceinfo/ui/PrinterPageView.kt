/*
 * Builds a two-tab printer page: one tab lists LAN printers with scan and manual-IP actions, and
 * the other hosts a PrinterContentView for print content and logo settings. A floating test-print
 * button sits over the scroll area. The owner passes callbacks at construction and then calls
 * render repeatedly with the whole page state. render refreshes labels, enable states and the
 * button on every call, but rebuilds device cards only when the inputs they depend on change.
 * progress updates the scan status between renders. Apart from switching tabs, taps only invoke
 * the supplied callbacks and never change page state here.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.printer.LanPrinter
import com.zendalia.deviceinfo.printer.PrinterContentField
import com.zendalia.deviceinfo.printer.PrinterLocalNetwork
import com.zendalia.deviceinfo.printer.PrinterLogoSettings
import com.zendalia.deviceinfo.printer.PrinterPrintContent

/**
 * onDelete and onSelect are kept as fields because device cards are built later, in render. The
 * other callbacks are only wired up during construction.
 */
internal class PrinterPageView(
    context: Context,
    onScan: () -> Unit,
    onManual: () -> Unit,
    onPrint: () -> Unit,
    onEdit: (PrinterContentField) -> Unit,
    onToggle: (PrinterContentField, Boolean) -> Unit,
    private val onDelete: (LanPrinter) -> Unit,
    private val onSelect: (LanPrinter) -> Unit
) : LinearLayout(context) {
    /**
     * Shows the subnet summary from render, or a prompt to join the same Wi-Fi when no local
     * network is known.
     */
    private val networkDetail = text("", 12f, color = R.color.secondary_text)
    /**
     * Saved-printer count, or scan progress while a scan runs; render leaves it alone when busy is
     * "scan", so progress values are not overwritten.
     */
    private val status = text("", 13f, color = R.color.secondary_text)
    /**
     * Holds the device cards, or a single placeholder when the list is empty; it is cleared and
     * refilled only inside render's change check.
     */
    private val cards = column()
    private val scanEntry = action("扫描局域网", "printer.scan", onScan)
    private val manualEntry = action("手动输入 IP", "printer.manual", onManual)
    /**
     * Floating test-print button; render sets its enabled state, alpha and text.
     */
    private val print = DialogVisualStyle.createSingleActionButton(context, R.string.printer_test_action, onPrint)
    private val feedback = text("", 12f, color = R.color.secondary_text)
    private val devicesBody = column()
    /**
     * Content tab; it receives edit and toggle callbacks directly, while logo callbacks are routed
     * through the mutable fields below.
     */
    private val contentBody = PrinterContentView(context, onEdit, onToggle)
    /**
     * Index 0 shows the devices tab and index 1 shows the content tab; selectTab relies on this
     * order.
     */
    private val tabs = listOf(
        action("打印机", "printer.tab.devices") { selectTab(false) },
        action("打印内容", "printer.tab.content") { selectTab(true) }
    )
    /**
     * The last rendered device list paired with the selected IP, used to skip rebuilding cards;
     * null forces the first render to build them.
     */
    private var displayed: Pair<List<LanPrinter>, String?>? = null
    private var displayedSaved = emptySet<String>()
    /**
     * Paper widths by IP from the last card rebuild; deviceCard reads it, so it must be assigned
     * before the cards are rebuilt.
     */
    private var displayedWidths = emptyMap<String, Int>()
    /**
     * Set by the owner after construction; a tap does nothing while it is null.
     */
    var onEditPaper: ((String) -> Unit)? = null
    var onEditLogo: (() -> Unit)? = null
    var onToggleLogo: ((Boolean) -> Unit)? = null

    init {
        // Wraps the fields in lambdas so the owner can assign or replace the handlers at any time
        // after construction.
        contentBody.onEditLogo = { onEditLogo?.invoke() }
        contentBody.onToggleLogo = { enabled -> onToggleLogo?.invoke(enabled) }
        orientation = VERTICAL
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        val scrollView = FocusedInputAwareScrollView(context).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
        }
        val content = column().apply {
            // The extra bottom padding of 96dp leaves room so the floating print button does not
            // cover the last content.
            setPadding(context.dp(16), context.dp(16), context.dp(16), context.dp(96))
        }

        // 胶囊分栏。
        val tabBar = LinearLayout(context).apply {
            setPadding(context.dp(4), context.dp(4), context.dp(4), context.dp(4))
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.card_background,
                10,
                R.color.delivery_card_border
            )
        }
        tabs.forEach { tab ->
            tabBar.addView(tab, LinearLayout.LayoutParams(0, context.dp(42), 1f))
        }
        content.addView(tabBar, full())

        // Tags like this one are plain markers; setCardActionsEnabled only matches the device-card
        // prefixes, not these.
        feedback.tag = "printer.feedback"
        feedback.gravity = Gravity.CENTER
        // A polite live region makes accessibility services announce feedback changes without
        // interrupting.
        feedback.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        content.addView(feedback, full(8))

        // —— Tab 1：已保存的打印机 + 扫描发现 ——
        devicesBody.addView(
            text("已保存设备下次直接使用，需要新增时再扫描。", 12f, color = R.color.secondary_text)
        )
        devicesBody.addView(networkDetail, full(6))
        devicesBody.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                text("打印机", 17f, bold = true),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            status.tag = "printer.scan.status"
            status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            addView(status)
        }, full(18))
        devicesBody.addView(cards, full(10))
        devicesBody.addView(LinearLayout(context).apply {
            addView(scanEntry, LinearLayout.LayoutParams(0, context.dp(58), 1f)
                .apply { marginEnd = context.dp(10) })
            addView(manualEntry, LinearLayout.LayoutParams(0, context.dp(58), 1f))
        }, full(16))
        // Both tab bodies are added to the same column, and selectTab hides one of them with GONE.
        content.addView(devicesBody, full(18))

        // —— Tab 2：打印内容 ——
        content.addView(contentBody, full(18))
        scrollView.addView(content)

        print.tag = "printer.test"
        // Elevation and the FrameLayout with clipChildren off let the button's shadow draw over
        // the scroll view.
        print.elevation = context.dp(7).toFloat()
        print.background = BusinessVisualStyle.createClickableSurface(
            context,
            R.color.accent,
            26
        )
        print.setPadding(context.dp(18), 0, context.dp(18), 0)
        print.minWidth = context.dp(126)
        print.maxWidth = context.dp(260)
        // mutate() keeps the white tint from changing the shared drawable used by the device-card
        // icons.
        print.setCompoundDrawables(
            context.getDrawable(R.drawable.ic_management_text_print)?.mutate()?.apply {
                setTint(context.getColor(android.R.color.white))
                setBounds(0, 0, context.dp(18), context.dp(18))
            },
            null, null, null
        )
        print.compoundDrawablePadding = context.dp(7)
        // The frame takes the remaining height through weight 1 with height 0 and stacks the
        // button at the bottom end over the scroll view.
        addView(FrameLayout(context).apply {
            clipChildren = false
            addView(scrollView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            addView(print, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                context.dp(50),
                Gravity.END or Gravity.BOTTOM
            ).apply { marginEnd = context.dp(16); bottomMargin = context.dp(16) })
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Starts on the devices tab.
        selectTab(false)
    }

    /**
     * Forwards directly to the content view; nothing is cached here.
     */
    fun renderLogo(value: PrinterLogoSettings, image: Bitmap?, status: String) =
        contentBody.renderLogo(value, image, status)

    private fun selectTab(showContent: Boolean) {
        devicesBody.visibility = if (showContent) View.GONE else View.VISIBLE
        contentBody.visibility = if (showContent) View.VISIBLE else View.GONE
        tabs.forEachIndexed { index, tab ->
            val selected = (index == 1) == showContent
            tab.isSelected = selected
            tab.setTextColor(context.getColor(if (selected) R.color.card_background else R.color.secondary_text))
            tab.background = BusinessVisualStyle.createSurface(
                context,
                if (selected) R.color.accent else R.color.card_background,
                8
            )
        }
    }

    /**
     * Expected busy values are empty for idle, "scan" or "print". paperWidths is keyed by printer
     * IP, and a missing entry means 58 mm.
     */
    fun render(
        local: PrinterLocalNetwork?,
        devices: List<LanPrinter>,
        selectedIP: String?,
        saved: Set<String>,
        busy: String,
        message: String,
        content: PrinterPrintContent,
        ready: Boolean,
        paperWidths: Map<String, Int> = emptyMap()
    ) {
        networkDetail.text = local?.let {
            context.getString(R.string.printer_network_summary, it.subnet.address, it.subnet.display)
        } ?: "请将手机和打印机连接到同一 Wi-Fi"
        // Scan and manual entry need ready, no running task and a known local network; otherwise
        // they are disabled and dimmed to half alpha.
        val idle = ready && busy.isEmpty() && local != null
        listOf(scanEntry, manualEntry).forEach {
            it.isEnabled = idle
            it.alpha = if (idle) 1f else .5f
        }
        scanEntry.text = if (busy == "scan") "正在扫描…" else "扫描局域网"
        // 连接测试仅在已选择默认打印机且无任务执行时可用。
        print.isEnabled = ready && busy.isEmpty() && local != null &&
            devices.any { it.ip == selectedIP }
        // While a print is running, the button is disabled but stays fully opaque, so the sending
        // text remains readable.
        print.alpha = if (print.isEnabled || busy == "print") 1f else .45f
        print.setText(
            if (busy == "print") R.string.printer_test_sending else R.string.printer_test_action
        )
        // During a scan, progress owns the status text.
        if (busy != "scan") {
            status.text = context.getString(R.string.printer_saved_count, saved.size)
        }
        // A non-empty message wins. Otherwise the page shows the default-printer hint when an IP
        // is selected, or a prompt to add one.
        val networkHint = message.ifEmpty {
            selectedIP?.let { context.getString(R.string.printer_default_hint, it) } ?: "请先添加并选择打印机"
        }
        feedback.text = networkHint
        // Only an exact match with the test-passed string turns the feedback green; every other
        // message uses the secondary color.
        feedback.setTextColor(
            context.getColor(
                if (message == context.getString(R.string.printer_test_passed)) R.color.action_proceed
                else R.color.secondary_text
            )
        )
        // Uses the selected printer's width, falling back to 58 when no IP is selected or no width
        // is stored for it.
        contentBody.renderPaper(paperWidths[selectedIP] ?: 58)
        contentBody.render(content)
        contentBody.setEditable(ready && busy.isEmpty())
        // toList stores a copy, so a later in-place change to the caller's list still compares as
        // different and triggers a rebuild.
        val next = devices.toList() to selectedIP
        // Any change in the device list, selected IP, saved set or widths rebuilds every card;
        // identical repeated renders keep the existing views.
        if (displayed != next || displayedSaved != saved || displayedWidths != paperWidths) {
            displayed = next
            displayedSaved = saved
            displayedWidths = paperWidths
            cards.removeAllViews()
            // With no devices, the placeholder is the only child and the forEach below adds
            // nothing.
            if (devices.isEmpty()) cards.addView(
                text("暂无保存的打印机\n点击扫描或手动输入 IP，连接后自动保存", 14f, color = R.color.secondary_text).apply {
                    gravity = Gravity.CENTER
                    setPadding(context.dp(16), context.dp(28), context.dp(16), context.dp(28))
                    background = BusinessVisualStyle.createSurface(
                        context,
                        R.color.card_background,
                        14,
                        R.color.delivery_card_border
                    )
                },
                full()
            )
            // The first card gets no top margin because childCount is still 0; each later card
            // gets 12dp.
            devices.forEach { cards.addView(deviceCard(it, it.ip == selectedIP, saved.contains(it.ip)), full(if (cards.childCount == 0) 0 else 12)) }
        }
        // 停用卡片内的选择、删除和纸宽操作。
        setCardActionsEnabled(cards, ready && busy.isEmpty())
    }

    /**
     * Only writes the status label; the next render with busy other than "scan" replaces it with
     * the saved count.
     */
    fun progress(checked: Int, total: Int) {
        status.text = context.getString(R.string.printer_scan_progress, checked, total)
    }

    /**
     * Builds one card per device. A selected card gets an accent border, and saved devices also
     * get a paper-width row and a delete action.
     */
    private fun deviceCard(device: LanPrinter, selected: Boolean, saved: Boolean) = column().apply {
        tag = "printer.device.${device.ip}"
        setPadding(context.dp(16), context.dp(16), context.dp(16), context.dp(8))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 14, if (selected) R.color.accent else R.color.delivery_card_border)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_management_text_print)
                imageTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
                setPadding(context.dp(10), context.dp(10), context.dp(10), context.dp(10)); background = BusinessVisualStyle.createSurface(context, R.color.message_info_background, 12)
            },
                LinearLayout.LayoutParams(context.dp(46), context.dp(46)).apply { marginEnd = context.dp(12) })
            addView(column().apply {
                addView(text(device.name, 16f, bold = true))
                addView(text(device.ip, 13f, color = R.color.secondary_text), full(3))
            },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The badge checks selected before saved, so a saved default printer shows the default
            // label.
            addView(text(if (selected) "默认" else if (saved) "已保存" else "新发现", 12f, color = R.color.accent))
        })
        // 仅已保存设备可调纸宽。
        if (saved) {
            // 整行可点。
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = context.dp(58)
                tag = "printer.paper.${device.ip}"
                isClickable = true
                isFocusable = true
                // The width comes from displayedWidths, which render updated just before
                // rebuilding, with 58 as the fallback like renderPaper.
                contentDescription = "打印纸宽度 ${displayedWidths[device.ip] ?: 58} mm"
                addView(text("打印纸宽度", 15f),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(text("${displayedWidths[device.ip] ?: 58} mm  ›", 14f, color = R.color.accent))
                setOnClickListener { onEditPaper?.invoke(device.ip) }
            }, full(10))
        }
        addView(View(context).apply { setBackgroundColor(context.getColor(R.color.delivery_card_border)) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(1)).apply { topMargin = context.dp(8); bottomMargin = context.dp(6) })
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Unchecked devices show a pending label no matter what online says; online only
            // matters after a check has run.
            addView(text(when {
                !device.checked -> "已保存 · 待连接"
                device.online -> "可连接"
                else -> "离线"
            }, 12f,
                    color = if (device.checked && device.online) R.color.action_proceed else R.color.secondary_text),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (saved) {
                addView(text("删除", 14f, color = R.color.action_stop).apply {
                    minimumHeight = context.dp(44)
                    gravity = Gravity.CENTER
                    setPadding(context.dp(10), 0, context.dp(10), 0)
                    tag = "printer.delete.${device.ip}"
                    setOnClickListener { onDelete(device) }
                })
            }
            // The select action is present on every card, and its label depends only on whether
            // the card is the selected one.
            addView(text(if (selected) "连接" else "设为默认", 14f, color = R.color.accent).apply {
                minimumHeight = context.dp(44)
                gravity = Gravity.CENTER
                setPadding(context.dp(10), 0, 0, 0)
                tag = "printer.select.${device.ip}"
                setOnClickListener { onSelect(device) }
            })
        })
    }

    /**
     * Builds a clickable, focusable text button with at least 44dp height; used for tabs and the
     * scan and manual entries.
     */
    private fun action(value: String, marker: String, click: () -> Unit) =
        text(value, 15f).apply {
            tag = marker
            gravity = Gravity.CENTER
            minimumHeight = context.dp(44)
            isClickable = true
            isFocusable = true
            background = BusinessVisualStyle.createClickableSurface(
                context,
                R.color.card_background,
                10,
                R.color.delivery_card_border
            )
            setPadding(context.dp(8), context.dp(8), context.dp(8), context.dp(8))
            setOnClickListener { click() }
        }

    /**
     * color is a color resource id resolved through context.getColor, not a color value.
     */
    private fun text(value: String, size: Float, bold: Boolean = false, color: Int = R.color.primary_text) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(context.getColor(color))
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private fun column() = LinearLayout(context).apply { orientation = VERTICAL }

    /**
     * top is in dp and converted here, so full(12) gives a 12dp top margin.
     */
    private fun full(top: Int = 0) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = context.dp(top) }

    /**
     * Walks the whole view tree depth-first and toggles only views tagged as select, delete or
     * paper-width actions. Because it runs on every render, enable states follow busy and ready
     * even when the cards were not rebuilt.
     */
    private fun setCardActionsEnabled(view: View, enabled: Boolean) {
        val marker = view.tag?.toString().orEmpty()
        if (marker.startsWith("printer.select.") || marker.startsWith("printer.delete.") || marker.startsWith("printer.paper.")) view.isEnabled = enabled
        // Recursion reaches the nested rows where the tagged actions live inside each card.
        if (view is ViewGroup) for (index in 0 until view.childCount) setCardActionsEnabled(view.getChildAt(index), enabled)
    }
}
