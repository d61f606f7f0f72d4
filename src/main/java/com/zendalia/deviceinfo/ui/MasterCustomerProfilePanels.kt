/*
 * Opens the editor panel for a customer's payment methods, wiring a UnifiedCustomerPaymentView to
 * the panel's check and save steps.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.net.Uri
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal fun ManagedDeliveryProfilePanels.editCustomerPayments(
    data: CustomerEditData,
    requestImage: (((Uri) -> Unit) -> Unit),
    prepareImage: ((String, String, Uri, (Result<Unit>) -> Unit) -> Unit)?,
    imagesReady: () -> Boolean,
    visibility: (Boolean) -> Unit,
    flash: (Int, MessageType) -> Unit,
    save: (CustomerEditData) -> Unit
) {
    val payments = UnifiedCustomerPaymentView(
        context,
        data,
        requestImage,
        prepareImage,
        ::validationError,
        visibility,
        flash
    )
    // Holds the result of the last collect, so the save step reuses it instead of collecting
    // again. A null here means nothing is saved.
    var accepted: CustomerEditData? = null
    editor(
        "收款方式",
        data.customerName,
        payments,
        {
            accepted = payments.collect()
            accepted != null && imagesReady()
        },
        { accepted?.let(save) }
    )
    setChanged(true)
    // 面板关闭时一并关闭收款方式视图。
    onClosed = { payments.close() }
}

/**
 * Opens one editing popup per customer field on top of ManagedDeliveryProfilePanels. Every entry
 * point gets its panel from panel(), which closes the previous one, so popup tracks at most one
 * open panel. Saving goes through support.saveInline, and the outcome is reported back to the same
 * panel.
 */
internal class MasterCustomerProfilePanels(
    private val context: Context,
    private val data: CustomerEditData,
    private val support: ManagedDeliveryProfileSupport,
    private val requestImage: ((Uri) -> Unit) -> Unit,
    private val prepareImage: ((String, String, Uri, (Result<Unit>) -> Unit) -> Unit)?,
    private val imagesReady: () -> Boolean,
    private val flash: (Int, MessageType) -> Unit
) {
    /**
     * The panel currently open; panel() replaces it and close() clears it.
     */
    private var popup: ManagedDeliveryProfilePanels? = null
    /**
     * Tags each production() request. Every new request and every close() increments it, so a
     * loader callback holding an older number is ignored.
     */
    private var preferenceGeneration = 0
    /**
     * True while a keyboard-preference load is pending; production() returns early in that time,
     * so repeated taps start only one load.
     */
    private var loadingPreference = false

    fun name() {
        val panel = panel(true)
        val input = input(data.customerName, 60).apply { tag = "customer.master.name.input" }
        // Compares the trimmed text with the stored name, so adding only surrounding spaces does
        // not mark the panel changed.
        input.onEdited { panel.setChanged(it.trim() != data.customerName) }
        // Validation rejects blank text and shows an error; save trims the text before copying it
        // into the data.
        panel.editor("修改客户名称", data.customerName, field("客户名称", input), {
            (input.text.isNotBlank()).also { if (!it) panel.validationError("请输入客户名称") }
        }, { save(panel, data.copy(customerName = input.text.toString().trim())) })
    }

    /**
     * phoneOnly picks which field starts visible, linked shows both fields from the start, and
     * allowLinked decides whether the button that reveals both is offered. For example,
     * phoneOnly=true with linked=false shows only the phone field, plus the link button when
     * allowLinked is true.
     */
    fun contact(phoneOnly: Boolean, linked: Boolean = false, allowLinked: Boolean = true, trimPhone: Boolean = true) {
        val panel = panel(true)
        val contactInput = input(data.contactName, 40).apply { tag = "customer.master.contact.input" }
        val phoneInput = input(data.phoneNumber, 30, InputType.TYPE_CLASS_PHONE)
            .apply { tag = "customer.master.phone.input" }
        // Mutable because the link button can switch the panel into linked mode after it opens;
        // onChanged and save read the current value.
        var linkedNow = linked
        val contactField = field("联系人", contactInput)
        val phoneField = field("联系电话", phoneInput)
        contactField.visibility = if (phoneOnly && !linkedNow) View.GONE else View.VISIBLE
        phoneField.visibility = if (phoneOnly || linkedNow) View.VISIBLE else View.GONE
        val body = column().apply {
            addView(contactField)
            addView(phoneField, full().apply { topMargin = dp(12) })
        }
        val linkButton = link("同时修改联系人和电话") {
            linkedNow = true
            contactField.visibility = View.VISIBLE
            phoneField.visibility = View.VISIBLE
            body.findViewWithTag<View>("customer.master.contact.linked")?.visibility = View.GONE
        }.apply {
            tag = "customer.master.contact.linked"
            visibility = if (!linkedNow && allowLinked) View.VISIBLE else View.GONE
        }
        body.addView(linkButton, full().apply { topMargin = dp(10) })
        // Only fields that take part in the edit count. The contact comparison applies when the
        // panel is not phone-only or is linked; the phone comparison applies when it is phone-only
        // or linked.
        val onChanged = {
            panel.setChanged((!phoneOnly || linkedNow) && contactInput.text.toString() != data.contactName ||
                ((phoneOnly || linkedNow) && phoneInput.text.toString() != data.phoneNumber))
        }
        contactInput.onEdited { onChanged() }
        phoneInput.onEdited { onChanged() }
        // Switching to linked mode reveals both fields and hides the button. It then recomputes
        // the change flag, because a field that was hidden now takes part.
        linkButton.setOnClickListener {
            linkedNow = true
            contactField.visibility = View.VISIBLE
            phoneField.visibility = View.VISIBLE
            linkButton.visibility = View.GONE
            onChanged()
        }
        // The title comes from the initial linked flag, not from linkedNow. Save keeps the stored
        // value for any field that stayed hidden: phone-only and unlinked keeps the old contact
        // name; contact-only and unlinked keeps the old phone number.
        panel.editor(if (linked) "联系人 / 电话" else if (phoneOnly) "修改联系电话" else "修改联系人", data.customerName, body,
            completed = {
                save(panel, data.copy(
                    contactName = if (phoneOnly && !linkedNow) data.contactName else contactInput.text.toString().trim(),
                    phoneNumber = if (!phoneOnly && !linkedNow) data.phoneNumber else phoneInput.text.toString().let { if (trimPhone) it.trim() else it }
                ))
            })
    }

    fun remark() {
        val panel = panel(true)
        val input = input(data.otherRemark, 300, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE).apply {
            tag = "customer.master.remark.input"
            minLines = 5
            gravity = Gravity.TOP
        }
        // Starts from the stored remark length and follows the typed length; the 300-character
        // filter on the input keeps new edits within the limit.
        val count = text("${data.otherRemark.length} / 300", 11f).apply { gravity = Gravity.END }
        val body = column().apply {
            addView(field("用户备注", input))
            addView(count)
        }
        input.onEdited {
            count.text = "${it.length} / 300"
            // The change flag compares the raw text, while save stores the trimmed text.
            panel.setChanged(it != data.otherRemark)
        }
        panel.editor("修改用户备注", data.customerName, body, completed = { save(panel, data.copy(otherRemark = input.text.toString().trim())) })
    }

    /**
     * Edits a numeric ledger value with an on-screen keypad instead of the system keyboard.
     * Keystrokes go into a MasterLedgerNumberDraft seeded with the field's raw stored value, and
     * update() redraws the preview from the draft.
     */
    fun finance(field: MasterCustomerLedgerField) {
        val panel = panel(true)
        val draft = MasterLedgerNumberDraft(field, field.raw(data))
        val body = column()
        val compareRow = row().apply {
            addView(text("修改前", 12f), weight())
            addView(text("${field.display(data)} ${field.unit}", 12f))
        }
        body.addView(compareRow, full().apply { bottomMargin = dp(10) })
        val preview = text("", 30f, R.color.primary_text).apply {
            gravity = Gravity.END
            minimumHeight = dp(55)
            tag = "customer.master.number.value"
            setAutoSizeTextTypeUniformWithConfiguration(16, 30, 1, 2)
            setSingleLine(true)
            // Tapping the preview tells the draft to select everything, and the accent colour
            // marks that selected state.
            setOnClickListener {
                draft.selectAll()
                setTextColor(context.getColor(R.color.accent))
            }
        }
        body.addView(preview, full())
        val error = text("", 11f).apply { gravity = Gravity.END; minimumHeight = dp(26) }
        body.addView(error, full())
        // Redraws the preview, the hint and the change flag after every draft change. It is also
        // called once at the end, so the panel opens showing the starting value.
        fun update() {
            preview.setTextColor(context.getColor(if (draft.replacing) R.color.accent else R.color.primary_text))
            // An empty draft is displayed as "0", but the change check and validation still use
            // the real empty value.
            val value = draft.value.ifEmpty { "0" }
            preview.text = SpannableString("$value ${field.unit}").apply {
                // Both spans run from the end of the number to the end of the string, so the space
                // and unit are drawn at 14dp in the secondary colour. For example, with value
                // "12.5" the spans start at index 4.
                setSpan(AbsoluteSizeSpan(14, true), value.length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(context.getColor(R.color.secondary_text)), value.length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // For DEBT the hint follows the sign of the parsed draft: negative, positive and zero
            // each get their own text, and an unparseable draft ends up blank. BOXES and LOSS show
            // fixed hints.
            error.text = when {
                field == MasterCustomerLedgerField.DEBT && draft.value.toBigDecimalOrNull()?.signum()?.let { it < 0 } == true ->
                    "店铺欠客户"
                field == MasterCustomerLedgerField.DEBT && draft.value.toBigDecimalOrNull()?.signum()?.let { it > 0 } == true ->
                    "客户欠店铺"
                field == MasterCustomerLedgerField.DEBT && draft.value.toBigDecimalOrNull() != null -> "双方已结清"
                field == MasterCustomerLedgerField.BOXES -> "箱数按整数填写"
                field == MasterCustomerLedgerField.LOSS -> "累计折损不能小于 0"
                else -> ""
            }
            panel.setChanged(draft.value != field.raw(data))
        }
        val actions = row().apply {
            // Only signed fields get the sign-toggle key; other fields show a static hint in that
            // slot.
            addView(if (field.signed) link("正负切换 ±") {
                draft.enter("±")
                update()
            } else text("支持两位小数", 11f), weight())
            addView(link("清空") { draft.enter("清空"); update() })
        }
        body.addView(actions)
        val keypad = GridLayout(context).apply { columnCount = 3 }
        // Twelve keys fill a three-column grid, with index / 3 as the row and index % 3 as the
        // column. "." therefore lands at row 3, column 0, and the backspace key at row 3, column
        // 2.
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "0", "退格").forEachIndexed { index, key ->
            val keyView = link(key) {
                draft.enter(key)
                preview.setTextColor(context.getColor(R.color.primary_text))
                update()
            }.apply {
                tag = "customer.master.key.$key"
                textSize = when (key) { "退格" -> 14f; else -> 22f }
                setTextColor(context.getColor(if (key == "退格") R.color.accent else R.color.primary_text))
                // The decimal key is disabled and dimmed for BOXES.
                isEnabled = key != "." || field != MasterCustomerLedgerField.BOXES
                alpha = if (isEnabled) 1f else 0.3f
                background = BusinessVisualStyle.createSurface(
                    context, R.color.delivery_page_background, 7, R.color.page_section_divider
                )
            }
            // A zero width with a column weight of 1 makes the three columns share the width
            // evenly.
            keypad.addView(keyView, GridLayout.LayoutParams(GridLayout.spec(index / 3), GridLayout.spec(index % 3, 1f)).apply {
                width = 0
                height = dp(45)
                // Gaps go only between keys: a left margin from the second column on and a top
                // margin from the second row on.
                setMargins(if (index % 3 > 0) dp(7) else 0, if (index >= 3) dp(7) else 0, 0, 0)
            })
        }
        body.addView(keypad, full())
        // Validation delegates to field.valid, and save builds the new data through field.apply
        // with the draft text.
        panel.editor("修改${field.title}", data.customerName, body, validate = {
            field.valid(draft.value).also {
                if (!it) {
                    panel.validationError(
                        if (field == MasterCustomerLedgerField.BOXES) "请输入最多8位整数的箱数"
                        else "请输入最多8位整数、2位小数的有效金额"
                    )
                }
            }
        }, completed = { save(panel, field.apply(data, draft.value)) })
        update()
    }

    fun photos() {
        val panel = panel()
        val carousel = StoreLogoCarouselView(context, data.storeImages, { data.customerName }, requestImage, prepareImage)
        carousel.usePhotoSheetLayout {
            // Re-checks for changes by comparing the collected images with the stored list ordered
            // by slot.
            panel.setChanged(carousel.collectImages() != data.storeImages.sortedBy { image -> image.slot })
        }
        // Editing in the carousel is switched off once the panel closes.
        panel.onClosed = { carousel.setEditingEnabled(false) }
        // Saving is refused while imagesReady() returns false.
        panel.editor("客户图片", data.customerName, carousel, validate = {
            imagesReady().also { if (!it) panel.validationError("图片正在处理，请完成后重试") }
        }, completed = { save(panel, data.copy(storeImages = carousel.collectImages())) })
    }

    /**
     * Loads the keyboard preference before opening the production editor. panel() calls close(),
     * so opening any other panel also bumps the generation and makes a late result here do
     * nothing.
     */
    fun production() {
        if (loadingPreference) return
        val generation = ++preferenceGeneration
        loadingPreference = true
        val loader = support.loadKeyboardPreference
        fun open(result: Result<Boolean>) {
            // A newer request or close() has superseded this one.
            if (generation != preferenceGeneration) return
            loadingPreference = false
            // On success the editor opens with the loaded preference; on failure only an error
            // message is flashed and no panel opens.
            result.getOrNull()?.let(::productionEditor)
            if (result.exceptionOrNull() != null) flash(R.string.customer_load_failed, MessageType.ERROR)
        }
        // Without a loader, the editor opens at once with the built-in keyboard.
        if (loader == null) {
            open(Result.success(true))
            return
        }
        loader(::open)
    }

    private fun productionEditor(useBuiltInKeyboard: Boolean) {
        val panel = panel(true)
        // A blank input means no expected production; the field takes at most 7 digits.
        val input = input(data.dailyExpectedProduction?.toString().orEmpty(), 7, InputType.TYPE_CLASS_NUMBER).apply {
            tag = "customer.master.production.input"
        }
        panel.automation("自动计算预计产量", data.autoPurchaseProductionEnabled)
        panel.productionKeyboard(input, useBuiltInKeyboard)
        input.onEdited { panel.setChanged(it != (data.dailyExpectedProduction?.toString().orEmpty())) }
        panel.editor("修改每日预计产量", data.customerName, field("每日预计产量（箱 / 天）", input), validate = {
            (input.text.isBlank() || (input.text.toString().toIntOrNull() ?: 0) > 0).also {
                if (!it) panel.validationError("每日预计产量须为正整数")
            }
        }, completed = {
            save(panel, data.copy(
                dailyExpectedProduction = input.text.toString().toIntOrNull(),
                autoPurchaseProductionEnabled = panel.automationEnabled
            ))
        })
    }

    fun payments() {
        val panel = panel(true)
        // The payment editor receives the same callbacks and hands the edited data back to save().
        panel.editCustomerPayments(data, requestImage, prepareImage, imagesReady, support.visibility, flash) {
            save(panel, it)
        }
    }

    /**
     * Reports a failure on the panel when inline saving is unavailable. Otherwise it passes the
     * draft to saveInline and maps the result to Unit before calling finishSaving.
     */
    private fun save(panel: ManagedDeliveryProfilePanels, draft: CustomerEditData) {
        val save = support.saveInline
        if (save == null) {
            panel.finishSaving(Result.failure(IllegalStateException("当前资料不可保存，请重新查看")))
            return
        }
        save(draft) { panel.finishSaving(it.map {}) }
    }

    /**
     * Closes any open panel first, then creates the new one. adaptive is passed negated as the
     * third constructor argument and also decides whether the save actions are always shown.
     */
    private fun panel(adaptive: Boolean = false): ManagedDeliveryProfilePanels {
        close()
        return ManagedDeliveryProfilePanels(context, support.visibility, !adaptive).apply {
            alwaysShowSaveActions = adaptive; this@MasterCustomerProfilePanels.popup = this
        }
    }

    /**
     * Bumping the generation makes any in-flight preference load be ignored, and clearing the
     * loading flag lets production() start again.
     */
    fun close() {
        preferenceGeneration++
        loadingPreference = false
        popup?.dismiss()
        popup = null
    }

    private fun input(
        value: String,
        max: Int,
        inputType: Int = InputType.TYPE_CLASS_TEXT
    ): EditText = EditText(context).apply {
        this.inputType = inputType
        setText(value)
        textSize = 16f
        // Limits typed text to max characters.
        filters = arrayOf(InputFilter.LengthFilter(max))
        minimumHeight = dp(44)
        setTextColor(context.getColor(R.color.primary_text))
        setPadding(dp(11), dp(10), dp(11), dp(10))
        background = createCustomerEditInputBackground(context, true)
    }

    /**
     * Stacks a 12sp caption above the given view, with a 7dp gap between them.
     */
    private fun field(title: String, value: View): LinearLayout = column().apply {
        addView(text(title, 12f))
        addView(value, full().apply { topMargin = dp(7) })
    }

    /**
     * Builds an accent-coloured tappable label at least 44dp tall; it is used for both action
     * links and keypad keys.
     */
    private fun link(title: String, action: () -> Unit): TextView = text(title, 12f, R.color.accent).apply {
        gravity = Gravity.CENTER
        minimumHeight = dp(44)
        isFocusable = true
        setOnClickListener { action() }
    }

    private fun text(value: String, size: Float, color: Int = R.color.secondary_text) = TextView(context).apply {
        text = value; textSize = size; setTextColor(context.getColor(color)); gravity = Gravity.CENTER_VERTICAL
    }

    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private fun row() = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private fun weight() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    private fun full() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    /**
     * Delegates to the dp(Context, Int) function using this class's context.
     */
    private fun dp(dp: Int) = dp(context, dp)
}
