/*
 * Shows one customer-profile panel at a time, either as a bottom sheet or, in full-page mode, as a
 * page-style editor. The panels are an automation toggle, address and location, payment display or
 * editing, purchase-cycle history, the next delivery plan, a purchase estimate, or group and
 * delivery order. Each public panel method adds its views to the shared scrolling body and
 * installs its own submit lambda, then calls open to set the heading, footer and window and show
 * the dialog. Submission goes through completeSubmission; in quick-editing mode it freezes the
 * body until finishSaving restores it and then either dismisses or shows an error. A generation
 * counter bumped on dismiss, a per-panel request counter and scheduleResize let late asynchronous
 * callbacks be dropped and many relayout requests collapse into one.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderChange
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderInfo
import com.zendalia.deviceinfo.data.network.CustomerPurchaseStagePayload
import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * When fullPageEditing is true the dialog uses the main app theme; otherwise theme 0 picks the
 * platform's default dialog theme. onBottomSafeAreaVisibilityChanged receives true from open and
 * false from the dismiss listener.
 */
internal class ManagedDeliveryProfilePanels(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val fullPageEditing: Boolean = false,
) : Dialog(context, if (fullPageEditing) R.style.Theme_ZendaLiaMain else 0) {
    /**
     * Keeps the context exactly as it was passed in; the gallery permission request and the
     * payment-image saver use it instead of the dialog's own context.
     */
    private val imageExportContext = context
    /**
     * Incremented on every dismiss. Image-pick and image-save callbacks capture it when they start
     * and drop their result if it has changed by the time they return.
     */
    private var generation = 0
    /**
     * root is the full-window scrim that holds the sheet. panel is the sheet itself and is
     * assigned in init, because building it needs the other views.
     */
    private val root = FrameLayout(context); private val panel: LinearLayout
    /**
     * body receives every panel's content; scroll wraps body so that long panels scroll inside the
     * sheet or the full-page editor.
     */
    private val body = column(); private val scroll = FocusedInputAwareScrollView(context).apply { addView(body) }
    /**
     * imeInset is the last keyboard inset reported by the safe-area helper. editorPage is non-null
     * only in full-page mode and then replaces root as the content view.
     */
    private var imeInset = 0; private val editorPage: ManagedProfileEditorPage?
    private val heading = text("", 17f).apply { setTypeface(typeface, Typeface.BOLD) }
    private val customer = text("", 12f, R.color.secondary_text)
    private val error = text("", 12f, R.color.action_stop).apply { visibility = View.GONE }
    /**
     * Does nothing while a save is in flight. Otherwise explicitCancel runs when it is set, and
     * dismiss runs only when it is null, because invoke returns a non-null Unit.
     */
    private val cancel = DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, false) {
        if (!saving) explicitCancel?.invoke() ?: dismiss()
    }
    /**
     * Runs whichever submit lambda the last panel method installed, but never during a save.
     */
    private val confirm = DialogVisualStyle.createActionButton(context, R.string.dialog_button_confirm, R.color.accent, true) {
        if (!saving) submit()
    }
    /**
     * In full-page mode the editor page redraws its actions from writable and quickEditing; save
     * is allowed only when no save is running and confirm is enabled. In sheet mode the adaptive
     * layout is reapplied only once the dialog is showing and root has been measured, with a 24dp
     * margin and the current keyboard inset.
     */
    private val resize = Runnable {
        val page = editorPage
        if (page != null) {
            page.actions(writable, quickEditing, !saving && confirm.isEnabled, !saving)
        } else if (isShowing && root.width > 0) {
            applyAdaptiveInputBottomSheetLayout(root, panel, scroll, dp(24), imeInset)
        }
    }
    /**
     * Public settings that open and updateFooter read, so they must be set before a panel method
     * opens the dialog. alwaysShowSaveActions keeps confirm visible even when nothing has changed.
     */
    var alwaysShowSaveActions = false
    /**
     * When true, open makes the dialog non-cancelable and hides the close glyph, and taps on the
     * scrim no longer dismiss it.
     */
    var mandatoryChoice = false
    /**
     * Overrides the confirm label that updateFooter would otherwise choose.
     */
    var primaryTitle: String? = null
    var explicitCancel: (() -> Unit)? = null
    var onClosed: (() -> Unit)? = null
    /**
     * The view that becomes the content view, carries the size-change listener and runs the posted
     * resize runnable.
     */
    private val host get() = editorPage ?: root
    /**
     * quickEditing switches submission to the save-and-wait flow. writable is set by open. saving
     * stays true from completeSubmission until finishSaving.
     */
    var quickEditing = false; private var writable = false; private var saving = false
    /**
     * contentDirty reflects only the panel's own fields. draftDirty also counts a changed
     * automation switch, and the footer uses it to decide whether to show Save.
     */
    private var contentDirty = false; private var draftDirty = false
    /**
     * Set through setLocating. While it is true, address submission is skipped and finishSaving
     * leaves confirm disabled.
     */
    private var locating = false
    private var automationSwitch: Switch? = null
    /**
     * Defaults to true, so automationEnabled reports true when no switch was ever added.
     */
    private var originalAutomation = true
    /**
     * The enabled state of every body descendant, captured when a save starts, so that
     * finishSaving can restore exactly what each view had.
     */
    private var frozen: Map<View, Boolean> = emptyMap()
    /**
     * Replaced by each panel method; the default does nothing.
     */
    private var submit: () -> Unit = {}

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // An alpha of 102 out of 255 gives a scrim of about 40 percent over the screen.
        root.setBackgroundColor(Color.argb(102, 25, 49, 77))
        panel = column().apply {
            // Making the panel clickable means taps inside it are consumed and never reach root's
            // tap-to-dismiss listener.
            isClickable = true; setPadding(dp(18), dp(9), dp(18), dp(16))
            background = BusinessVisualStyle.createBottomSheetBackground(context, 22)
            // A 35 by 4 dp drag-handle bar, centred above the heading.
            addView(View(context).apply {
                background = BusinessVisualStyle.createSurface(context, R.color.dialog_secondary_border, 2)
            }, LinearLayout.LayoutParams(dp(35), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(15) })
            addView(row().apply {
                addView(heading, weight()); addView(text("×", 22f, R.color.secondary_text).apply {
                    gravity = Gravity.CENTER; contentDescription = context.getString(R.string.action_close)
                    tag = "customer.sheet.close"
                    // Closing is refused while saving or when a mandatory choice is pending; open
                    // also hides this glyph in the mandatory case.
                    setOnClickListener { if (!saving && !mandatoryChoice) dismiss() }
                }, LinearLayout.LayoutParams(dp(34), dp(34)))
            })
            addView(customer, full().apply { bottomMargin = dp(21) })
            addView(scroll, full())
            addView(error, full().apply { topMargin = dp(5); bottomMargin = dp(9) })
            addView(row().apply {
                addView(cancel, LinearLayout.LayoutParams(0, dp(50), 1f))
                addView(confirm, LinearLayout.LayoutParams(0, dp(50), 1f).apply { marginStart = dp(12) })
            }, full().apply { topMargin = dp(16) })
        }
        // The full-page editor shares the customer, scroll and error views, so every panel method
        // fills the same body in both modes. Its save and close callbacks apply the same saving
        // and enabled guards as the footer buttons.
        editorPage = if (fullPageEditing) ManagedProfileEditorPage(
            context,
            customer,
            scroll,
            error,
            { if (!saving && confirm.isEnabled) submit() },
            { if (!saving) dismiss() },
        ) else null
        // The sheet is pinned to the bottom of the scrim at its natural height.
        root.addView(
            panel,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM,
            ),
        )
        // A tap on the scrim outside the panel dismisses, with the same guards as the close glyph.
        root.setOnClickListener { if (!saving && !mandatoryChoice) dismiss() }
        // In full-page mode only the editor page is shown; the sheet is still built but is never
        // attached.
        setContentView(host)
        window?.apply {
            // The window background is transparent and the system dim is cleared, because root
            // already draws its own scrim.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The keyboard starts hidden, and the window resizes when it appears so that inputs
            // can stay visible.
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
            // Sheet mode only. The helper reports the keyboard inset, and a resize is scheduled
            // only when the value changes, so repeated identical reports cause no relayout.
            if (!fullPageEditing) configureBottomSheetSafeArea(this, root, panel, dp(16)) {
                if (imeInset != it) {
                    imeInset = it
                    scheduleResize()
                }
            }
        }
        // Layout passes that keep the same size are ignored; only a real change in width or
        // height, such as after rotation or keyboard resizing, reflows the sheet.
        host.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if ((r - l) != (or - ol) || (b - t) != (ob - ot)) scheduleResize()
        }
        // Bumping generation makes any pending image pick or image save stale. Removing the
        // pending resize keeps it from running against a closed window.
        setOnDismissListener {
            generation++; host.removeCallbacks(resize); onClosed?.invoke()
            onBottomSafeAreaVisibilityChanged(false)
        }
    }

    /**
     * Convenience constructor for bottom-sheet mode.
     */
    constructor(context: Context, visibility: (Boolean) -> Unit) : this(context, visibility, false)

    /**
     * Call this before a panel method, because open enables or disables the switch according to
     * editable. The listener recomputes draftDirty against the switch's starting value, so turning
     * the switch back off again clears its share of the dirty state.
     */
    fun automation(title: String, enabled: Boolean) {
        originalAutomation = enabled
        val switch = Switch(context).apply {
            text = title
            textSize = 14f
            isChecked = enabled
            minimumHeight = dp(48)
            setTextColor(context.getColor(R.color.delivery_control_navy))
            tag = "customer.automation.toggle"
            setOnCheckedChangeListener { _, _ ->
                draftDirty = contentDirty || automationEnabled != originalAutomation
                if (quickEditing) updateFooter()
            }
        }
        automationSwitch = switch
        body.addView(switch, full().apply { bottomMargin = dp(8) })
    }

    /**
     * Falls back to the recorded original (true by default) when no switch was added.
     */
    val automationEnabled: Boolean get() = automationSwitch?.isChecked ?: originalAutomation

    /**
     * False when there is no switch. Panel submit lambdas use it to let an automation-only change
     * through without validating untouched fields.
     */
    val automationChanged: Boolean
        get() = automationSwitch?.isChecked?.let { it != originalAutomation } ?: false

    /**
     * Set by address, then updated by typed edits and by resolved locations; it stays null for the
     * other panels.
     */
    var addressState: CustomerAddressFormState? = null
        private set

    /**
     * Hosts a view supplied by the caller and turns on quickEditing, so submission waits for
     * finishSaving. When validate returns false nothing is submitted; validationError can show a
     * message. Size changes in the content reflow the sheet like the host's own changes do.
     */
    fun editor(title: String, name: String, content: View, validate: () -> Boolean = { true }, completed: () -> Unit) {
        quickEditing = true
        body.addView(content, full())
        content.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if ((r - l) != (or - ol) || (b - t) != (ob - ot)) scheduleResize()
        }
        submit = { if (validate()) completeSubmission(completed) }
        // open sets the heading from the resource title, so the custom title must be applied
        // afterwards to win.
        open(R.string.customer_view_title, name, true)
        heading.text = title
        editorPage?.title(title)
    }

    /**
     * The footer button row was the last child added to panel, so inserting at childCount - 1
     * places the accessory just above the buttons and keeps the footer last.
     */
    fun bottomAccessory(view: View) {
        panel.addView(view, panel.childCount - 1, full())
        scheduleResize()
    }

    fun refreshAccessory() = scheduleResize()

    fun setChanged(changed: Boolean) = updateDirty(changed)

    fun validationError(message: String) = showError(message)

    /**
     * located sets the initial status, changed shows the draft caption, and capture asks the
     * caller for a location fix with a callback. completed receives the final text and a location
     * only when one was captured in this session.
     */
    fun address(
        name: String,
        address: String,
        located: Boolean,
        changed: Boolean,
        editable: Boolean,
        capture: ((Result<ManagedCustomerLocation>) -> Unit) -> Unit,
        viewLocation: (ManagedCustomerLocation?) -> Unit = {},
        initialAddressState: CustomerAddressFormState =
            CustomerAddressFormState.create(address, ""),
        completed: (String, ManagedCustomerLocation?) -> Unit,
    ) {
        addressState = initialAddressState
        // Stays null until a capture succeeds here, so a location saved earlier is never sent back
        // through completed.
        var location: ManagedCustomerLocation? = null
        // Guards the edit listener while resolved text is written into the input programmatically.
        var applyingAddressState = false
        val has = located
        val status = text(context.getString(if (has) R.string.customer_flat_located else R.string.customer_flat_unlocated), 15f, if (has) R.color.accent else R.color.action_stop)
        val detail = text(
            context.getString(
                when {
                    // A pending draft caption takes priority over saved, and missing is shown only
                    // when there is neither.
                    changed -> R.string.customer_flat_location_draft
                    has -> R.string.customer_flat_location_saved
                    else -> R.string.customer_flat_location_missing
                },
            ),
            11f,
            R.color.secondary_text,
        )
        val locate = text(context.getString(if (has) R.string.customer_flat_relocate else R.string.customer_flat_locate), 12f, R.color.accent).apply {
            minimumHeight = dp(44)
            gravity = Gravity.CENTER
            tag = "customer-flat-acquire-location"
        }
        val view = text(context.getString(R.string.customer_flat_view_location), 12f, R.color.accent).apply {
            minimumHeight = dp(44)
            gravity = Gravity.CENTER
            setPadding(dp(10), 0, 0, 0)
            visibility = if (has) View.VISIBLE else View.GONE
            setOnClickListener { viewLocation(location) }
            tag = "customer-flat-view-location"
        }
        val icon = text("⌖", 25f, if (has) R.color.accent else R.color.action_stop)
        body.addView(text(context.getString(R.string.customer_edit_location_label), 13f, R.color.delivery_control_navy))
        body.addView(row().apply {
            setPadding(dp(12), dp(13), dp(12), dp(13))
            minimumHeight = dp(86); background = createCustomerEditInputBackground(context, true)
            addView(icon, LinearLayout.LayoutParams(dp(40), dp(40)))
            addView(column().apply { addView(status); addView(detail, full().apply { topMargin = dp(4) }) }, weight().apply { marginStart = dp(11) })
            addView(locate); addView(view)
        }, full().apply { topMargin = dp(8); bottomMargin = dp(22) })
        // The input is limited to 160 characters and shows 3 to 5 lines. When the field is
        // read-only and the address is blank, the unset hint explains the empty box.
        val input = edit(if (editable || address.isNotBlank()) address else "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE).apply {
            minLines = 3
            maxLines = 5
            gravity = Gravity.TOP
            setPadding(dp(12), dp(11), dp(12), dp(11))
            filters = arrayOf(android.text.InputFilter.LengthFilter(160))
            isEnabled = editable
            tag = "customer-flat-address-input"
            hint = context.getString(if (editable) R.string.customer_edit_address_hint else R.string.customer_flat_address_unset)
        }
        body.addView(field(R.string.customer_edit_address_label, input))
        // Starts from the original address length and is rewritten on every edit, for example "12
        // / 160".
        val count = text("${address.length} / 160", 11f, R.color.secondary_text).apply { gravity = Gravity.END }
        body.addView(count, full().apply { topMargin = dp(6) })
        // Typed text updates addressState unless the text came from a resolved location. The panel
        // is dirty when the text differs from the original or a location has been captured.
        input.onEdited {
            if (!applyingAddressState) {
                addressState = addressState?.edit(it)
            }
            count.text = "${it.length} / 160"
            updateDirty(it != address || location != null)
            scheduleResize()
        }
        locate.setOnClickListener {
            capture { result ->
                if (!isShowing) return@capture
                result.onSuccess {
                    // The resolved address replaces the input only when it differs from what is
                    // there. The flag stops the edit listener, if it fires for this setText, from
                    // editing the state that was just resolved.
                    addressState = addressState?.resolved(it.address)
                    applyingAddressState = true
                    addressState?.text?.let { resolvedAddress ->
                        if (resolvedAddress != input.text.toString()) input.setText(resolvedAddress)
                    }
                    applyingAddressState = false
                    location = it
                    icon.setTextColor(context.getColor(R.color.accent))
                    status.text = context.getString(R.string.customer_flat_located)
                    status.setTextColor(context.getColor(R.color.accent))
                    // When the fix has no address, a fixed message is shown instead of the draft
                    // caption so that the user can type the address by hand.
                    detail.text = if (it.address == null) {
                        "定位已获取，地址暂未获取，可手动填写"
                    } else {
                        context.getString(R.string.customer_flat_location_draft)
                    }
                    locate.text = context.getString(R.string.customer_flat_relocate)
                    view.visibility = View.VISIBLE
                    // Any successful capture marks the panel dirty, even if the text did not
                    // change.
                    updateDirty(true)
                }.onFailure {
                    showError(it.localizedMessage ?: context.getString(R.string.customer_flat_retry))
                }
            }
        }
        // Ignored while the panel is read-only or a fix is being acquired; otherwise it sends the
        // current text and any newly captured location.
        submit = {
            if (editable && !locating) completeSubmission {
                completed(input.text.toString(), location)
            }
        }
        open(R.string.customer_flat_address_location, name, editable)
    }

    /**
     * While a fix is in progress, both confirm and the locate control are disabled. finishSaving
     * reads the same flag so that it does not re-enable confirm too early.
     */
    fun setLocating(value: Boolean) {
        locating = value
        confirm.isEnabled = !value
        scheduleResize()
        body.findViewWithTag<View>("customer-flat-acquire-location")?.isEnabled = !value
    }

    /**
     * Read-only view with three cases: not configured shows a placeholder, configured without an
     * image shows selectable detail text, and configured with an image shows the payee, the image
     * and a save button. The save button is enabled only once the image has loaded.
     */
    fun payment(name: String, method: String, configured: Boolean, detail: String, imageUri: String?, isDefault: Boolean = false) {
        body.addView(text("${if (configured) "✓  " else "◌  "}${context.getString(if (configured) R.string.customer_flat_payment_set else R.string.customer_flat_payment_unset)}", 14f, if (configured) R.color.accent else R.color.secondary_text), full().apply { bottomMargin = dp(16) })
        when {
            !configured -> body.addView(text("未设置${method}收款资料",14f,R.color.secondary_text).apply{gravity=Gravity.CENTER;minimumHeight=dp(100)})

            imageUri == null -> body.addView(text(detail,15f).apply{setTextIsSelectable(true);minLines=3})
            else -> {
                body.addView(field(R.string.customer_flat_payee,text(detail.ifBlank{"未填写收款人"},15f)))
                val image=ImageView(context).apply{scaleType=ImageView.ScaleType.FIT_CENTER}
                body.addView(image,LinearLayout.LayoutParams(-1,dp(200)).apply{topMargin=dp(14)})
                val save=paymentImageSaveButton(image,method)
                body.addView(save.first,LinearLayout.LayoutParams(-1,dp(44)).apply{topMargin=dp(8)})
                // The ready flag drives the save button. A failed load shows an error only if the
                // dialog is still open.
                loadPaymentImage(image,imageUri){ready->
                    save.second(ready)
                    if(isShowing&&!ready)showError("收款码读取失败，请关闭后重试")
                }
            }
        }
        if (!configured && imageUri != null) {
            val save = paymentImageSaveButton(ImageView(context), method)
            body.addView(save.first, LinearLayout.LayoutParams(-1, dp(44)).apply { topMargin = dp(8) })
        }
        // Display only: checked when the method is configured and is the default, and always
        // disabled.
        body.addView(CheckBox(context).apply {
            text = "默认收款方式"
            isChecked = configured && isDefault
            isEnabled = false
        }, full().apply { topMargin = dp(14) })
        // Opened as non-writable, so the footer offers only Close. The heading is then overridden
        // with the method name.
        open(R.string.customer_flat_purchase_payments,name,false)
        heading.text="${method}收款"
    }

    /**
     * When other is true, a free-text information field is edited; otherwise a payee and a QR
     * image are edited. initiallyConfigured looks at whichever value that mode depends on.
     */
    fun paymentEditor(name: String, method: String, other: Boolean, payee: String, imageUri: String, information: String, isDefault: Boolean, requestImage: ((Uri?) -> Unit) -> Unit, completed: (String, String, String, Boolean) -> Unit) {
        val initiallyConfigured = if (other) information.isNotBlank() else imageUri.isNotBlank()
        body.addView(text("${if (initiallyConfigured) "✓  " else "◌  "}${context.getString(if (initiallyConfigured) R.string.customer_flat_payment_set else R.string.customer_flat_payment_unset)}", 13f, if (initiallyConfigured) R.color.accent else R.color.secondary_text), full().apply { bottomMargin = dp(16) })
        val payeeInput = edit(payee, InputType.TYPE_CLASS_TEXT).apply {
            filters = arrayOf(android.text.InputFilter.LengthFilter(40))
            tag = "customer-flat-payment-payee"
        }
        val informationInput = edit(information, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE).apply {
            filters = arrayOf(android.text.InputFilter.LengthFilter(500))
            minLines = 4
            maxLines = 7
            gravity = Gravity.TOP
            setPadding(dp(12), dp(11), dp(12), dp(11))
            hint = context.getString(R.string.customer_purchase_payment_other_hint)
            tag = "customer-flat-payment-information"
        }
        // current is the image URI string later passed to completed. imageConfigured becomes true
        // only after the current image has loaded successfully.
        var current = imageUri
        var imageConfigured = false

        if (other) {
            body.addView(field(R.string.customer_flat_payment_other_info, informationInput))
        } else {
            body.addView(field(R.string.customer_flat_payee, payeeInput), full().apply { bottomMargin = dp(14) })
            val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            val placeholder = text(context.getString(R.string.payment_qr_upload), 16f, R.color.accent).apply { gravity = Gravity.CENTER }
            val upload = FrameLayout(context).apply {
                background = createCustomerEditInputBackground(context, true)
                isClickable = true
                isFocusable = true
                addView(image, FrameLayout.LayoutParams(-1, -1).apply { setMargins(dp(12), dp(12), dp(12), dp(12)) })
                addView(placeholder, FrameLayout.LayoutParams(-1, -1))
                tag = "customer-flat-payment-image"
            }
            val save = paymentImageSaveButton(image, method)
            // Every new value first resets readiness and disables saving. A blank value simply
            // shows the placeholder. A load callback whose value is no longer current is dropped:
            // if A is picked and then B, and A finishes last, A cannot mark B's panel ready.
            fun displayPaymentImage(value: String) {
                current = value
                imageConfigured = false
                save.second(false)
                placeholder.visibility = if (value.isBlank()) View.VISIBLE else View.GONE
                if (value.isBlank()) return
                loadPaymentImage(image, value) { ready ->
                    if (current != value) return@loadPaymentImage
                    imageConfigured = ready
                    save.second(ready)
                    if (!ready && isShowing) {
                        placeholder.visibility = View.VISIBLE
                        showError(context.getString(R.string.payment_management_image_unavailable))
                    }
                }
            }
            // A picked image is applied only if the dialog is still open, no dismiss happened
            // since the request, and a URI actually came back.
            upload.setOnClickListener {
                val requestGeneration = generation
                requestImage { uri ->
                    if (isShowing && generation == requestGeneration && uri != null) displayPaymentImage(uri.toString())
                }
            }
            body.addView(upload, LinearLayout.LayoutParams(-1, dp(190)))
            body.addView(save.first, LinearLayout.LayoutParams(-1, dp(44)).apply { topMargin = dp(8) })
            // Showing the initial image goes through the same path, so a blank or unreadable
            // starting image leaves imageConfigured false.
            displayPaymentImage(imageUri)
        }

        val defaultCheck = CheckBox(context).apply {
            text = context.getString(R.string.customer_purchase_payment_set_default)
            isChecked = isDefault
        }
        body.addView(defaultCheck, full().apply { topMargin = dp(14) })
        // Image mode requires a successfully loaded image. Other mode requires information only
        // when it is marked as default. On success the dialog dismisses directly instead of going
        // through completeSubmission, so there is no saving freeze here.
        submit = {
            val trimmedInformation = informationInput.text.toString().trim()
            when {
                !other && !imageConfigured -> showError(context.getString(R.string.customer_purchase_payment_qr_required))
                other && defaultCheck.isChecked && trimmedInformation.isBlank() -> {
                    showError(context.getString(R.string.customer_purchase_payment_other_required))
                }
                else -> {
                    completed(current, payeeInput.text.toString().trim(), trimmedInformation, defaultCheck.isChecked)
                    dismiss()
                }
            }
        }
        // heading is overridden after open, and the full-page title is set to the same method
        // label.
        open(R.string.customer_flat_purchase_payments, name, true)
        heading.text = "${method}收款"
        editorPage?.title("${method}收款")
    }

    /**
     * Returns the button together with a setter for readiness. The button is enabled only when the
     * image is ready and no save is running, and it is drawn at 0.45 alpha when disabled.
     */
    private fun paymentImageSaveButton(image: ImageView, method: String): Pair<Button, (Boolean) -> Unit> {
        var ready = false
        var reading = false
        val button = DialogVisualStyle.createActionButton(
            context,
            R.string.customer_flat_payment_save_image,
            R.color.accent,
            false,
        ) {}
        fun refresh() {
            button.isEnabled = ready && !reading
            button.alpha = if (button.isEnabled) 1f else 0.45f
        }
        button.tag = "customer-flat-payment-save-image"
        refresh()
        button.setOnClickListener {
            // The bitmap is read from the image view at click time; a drawable that is not a
            // bitmap does nothing.
            val bitmap = (image.drawable as? BitmapDrawable)?.bitmap
            if (!button.isEnabled || reading || bitmap == null || !isShowing) return@setOnClickListener
            val requestGeneration = generation
            reading = true
            refresh()
            // Permission is requested first, then the image is saved. Each stage checks isShowing
            // and generation so that a dismiss in between silences it.
            LegacyGalleryWritePermission.request(imageExportContext) { granted ->
                if (!isShowing || generation != requestGeneration) return@request
                // A denied permission clears the busy flag so that the user can try again.
                if (!granted) {
                    reading = false
                    refresh()
                    showError(context.getString(R.string.payment_qr_storage_permission_required))
                    return@request
                }
                PaymentQrGallerySaver(imageExportContext).save(bitmap, method) { success ->
                    if (!isShowing || generation != requestGeneration) return@save
                    reading = false
                    refresh()
                    if (success) {
                        Toast.makeText(
                            context,
                            R.string.payment_qr_saved_to_gallery,
                            Toast.LENGTH_SHORT,
                        ).show()
                    } else {
                        showError(context.getString(R.string.payment_qr_save_failed))
                    }
                }
            }
        }
        // The setter stores readiness and immediately refreshes the enabled state and alpha.
        return button to { ready = it; refresh() }
    }

    /**
     * Read-only timeline with one block per stage, in list order. stage.at must be ISO-8601
     * instant text, and paymentAmount must be decimal text for BigDecimal.
     */
    fun cycle(name: String, stages: List<CustomerPurchaseStagePayload>) {
        stages.forEach { stage ->
            val type = when (stage.kind) { "PLANNED" -> "待放空箱"; "RELEASED" -> "放空箱 / 预付"; "RECEIVED" -> "收货"; "CANCELLED_RECEIPT" -> "取消收货"; else -> "取消进货" }
            body.addView(text(type,15f,R.color.delivery_control_navy),full().apply{topMargin=dp(14)})
            // Times are shown in the UTC+8 zone, so an instant at 00:00 UTC displays as 08:00.
            val time=Instant.parse(stage.at).atZone(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
            body.addView(text("$time · ${stage.operatorName}",12f,R.color.secondary_text),full().apply{topMargin=dp(5)})
            // PLANNED and RELEASED summarise box counts and amounts, and RECEIVED also lists
            // returned boxes. Every other kind, including CANCELLED_RECEIPT, uses the cancelled
            // summary.
            val summary=when(stage.kind){
                "PLANNED"->"预计 ${stage.estimatedBoxes} 箱"
                "RELEASED"->"已放空箱 ${stage.releasedEmptyBoxes} 个；预付 ${formatCustomerEditDecimal(BigDecimal(stage.paymentAmount))} 元"
                "RECEIVED"->"收货 ${stage.receivedBoxes} 箱；退回空箱 ${stage.returnedEmptyBoxes} 个；本次付款 ${formatCustomerEditDecimal(BigDecimal(stage.paymentAmount))} 元"
                else->"本轮已取消"
            }
            body.addView(text(summary,14f),full().apply{topMargin=dp(8)})
            // Remarks are added only when they are not blank.
            if(stage.remark.isNotBlank())body.addView(text(stage.remark,12f,R.color.secondary_text),full().apply{topMargin=dp(5)})
        }
        open(R.string.customer_flat_cycle_details,name,false)
    }

    /**
     * A null or unparsable date falls back to today in the UTC+8 zone. changedDate becomes true
     * only when the calendar reports a pick.
     */
    fun plan(name: String, date: String?, interval: String, boxes: String, editable: Boolean, completed: (String, String, String) -> Unit) {
        var selectedDate = date?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now(ZoneId.of("Asia/Shanghai"))
        var changedDate = false
        // Both inputs accept digits only, up to 7 characters; the validator decides what counts as
        // a valid value.
        val intervalInput = edit(interval, InputType.TYPE_CLASS_NUMBER).apply {
            filters = arrayOf(android.text.InputFilter.LengthFilter(7))
            isEnabled = editable
            contentDescription = context.getString(R.string.customer_flat_interval)
            tag = "customer-flat-plan-interval"
        }
        val boxesInput = edit(boxes, InputType.TYPE_CLASS_NUMBER).apply {
            filters = arrayOf(android.text.InputFilter.LengthFilter(7))
            isEnabled = editable
            contentDescription = context.getString(R.string.customer_flat_each)
            tag = "customer-flat-plan-boxes"
        }
        val previewDate = text("", 21f, R.color.accent).apply {
            tag = "customer-flat-plan-preview-date"
            setTypeface(typeface, Typeface.BOLD)
        }
        val previewBoxes = text("", 14f, R.color.accent).apply {
            tag = "customer-flat-plan-preview-boxes"
        }
        // The preview drops the year: substring(5) turns an ISO "yyyy-MM-dd" into "MM-dd". A blank
        // box count shows a dash. The date counts toward dirty only after a pick that differs from
        // the original string.
        val refresh = {
            previewDate.text = selectedDate.toString().substring(5)
            previewBoxes.text = context.getString(
                R.string.customer_flat_expected_boxes,
                boxesInput.text.toString().ifBlank { "—" },
            )
            updateDirty(
                (changedDate && selectedDate.toString() != date) ||
                    boxesInput.text.toString() != boxes ||
                    intervalInput.text.toString() != interval,
            )
        }
        body.addView(row().apply {
            tag = "customer-flat-plan-preview"; minimumHeight = dp(54)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            background = BusinessVisualStyle.createSurface(context, R.color.message_info_background, 10, R.color.page_section_divider)
            addView(text(context.getString(R.string.customer_flat_plan_summary), 12f, R.color.secondary_text))
            addView(previewDate, weight().apply { marginStart = dp(11) })
            addView(previewBoxes)
        }, full().apply { bottomMargin = dp(17) })
        body.addView(row().apply {
            addView(field(R.string.customer_flat_interval, unit(intervalInput, "天", editable)), LinearLayout.LayoutParams(0, -2, 1f))
            addView(field(R.string.customer_flat_each, unit(boxesInput, "箱", editable)), LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(13) })
        })
        // The calendar starts on the resolved date and, when editable, feeds each pick back into
        // refresh.
        body.addView(CustomerDeliveryPlanCalendar(context, selectedDate, editable) {
            selectedDate = it
            changedDate = true
            refresh()
        }, full().apply { topMargin = dp(17) })
        boxesInput.onEdited { refresh() }
        intervalInput.onEdited { refresh() }
        // The first refresh fills the preview; nothing differs from the originals yet, so dirty
        // starts false.
        refresh()
        // If only the automation switch changed, the original values are sent back unvalidated,
        // with a null date sent as empty. Otherwise interval and boxes are validated, the error
        // names the failing field, and a valid draft sends its normalised numbers with the
        // selected date.
        submit = {
            if (editable) {
                if (automationChanged && !changedDate && intervalInput.text.toString() == interval &&
                    boxesInput.text.toString() == boxes
                ) {
                    completeSubmission { completed(date.orEmpty(), interval, boxes) }
                } else {
                    when (
                        val validation = validateCustomerDeliveryEstimate(
                            intervalInput.text.toString(),
                            boxesInput.text.toString(),
                        )
                    ) {
                        is CustomerDeliveryEstimateValidation.Invalid -> {
                            showError(
                                context.getString(
                                    if (validation.error == CustomerDeliveryEstimateError.INTERVAL_DAYS) {
                                        R.string.customer_delivery_estimate_interval_invalid
                                    } else {
                                        R.string.customer_delivery_estimate_boxes_invalid
                                    },
                                ),
                            )
                        }
                        is CustomerDeliveryEstimateValidation.Valid -> completeSubmission {
                            completed(
                                selectedDate.toString(),
                                validation.draft.intervalDays.toString(),
                                validation.draft.boxesPerDelivery.toString(),
                            )
                        }
                    }
                }
            }
        }
        // Opened only after all views and the submit lambda are in place.
        open(R.string.customer_flat_next_delivery, name, editable)
    }

    /**
     * completed receives null to mean the daily production was not changed, or otherwise the
     * parsed value.
     */
    fun purchaseEstimate(
        name: String,
        production: String,
        lastPurchaseDate: String?,
        useBuiltInKeyboard: Boolean = true,
        completed: (Int?) -> Unit,
    ) {
        val productionInput = edit(production, InputType.TYPE_CLASS_NUMBER).apply {
            filters = arrayOf(InputFilter.LengthFilter(7))
            tag = "customer-flat-production"
            hint = context.getString(R.string.customer_purchase_estimate_hint)
        }
        body.addView(row().apply {
            addView(
                text(
                    context.getString(R.string.customer_flat_purchase_production),
                    13f,
                    R.color.delivery_control_navy,
                ),
                weight(),
            )
            addView(
                text(
                    context.getString(
                        R.string.customer_flat_last_purchase,
                        lastPurchaseDate ?: context.getString(R.string.customer_flat_no_purchase),
                    ),
                    12f,
                    R.color.secondary_text,
                ),
            )
        }, full().apply { bottomMargin = dp(7) })
        body.addView(
            unit(productionInput, "箱 / 天", true),
            full(),
        )
        // Attaches a keyboard to the production input; useBuiltInKeyboard is passed straight
        // through.
        productionKeyboard(productionInput, useBuiltInKeyboard)
        productionInput.onEdited {
            updateDirty(it != production)
        }
        submit = {
            val enteredProduction = parseCustomerPurchaseDailyProduction(
                productionInput.text.toString(),
            )
            when {
                // The automation-only case is checked first, so an unchanged or even blank
                // production is not parsed. For example, toggling automation and leaving an empty
                // field sends null without an error.
                automationChanged && productionInput.text.toString() == production -> {
                    completeSubmission { completed(null) }
                }
                enteredProduction == null -> showError(
                    context.getString(R.string.customer_purchase_estimate_invalid),
                )
                else -> completeSubmission { completed(enteredProduction) }
            }
        }
        open(R.string.customer_purchase_estimate_title, name, true)
    }

    /**
     * current tracks the group picked in the spinner, and info holds the last accepted order
     * preview. request numbers each preview load so that only the latest result counts, and
     * groupsLoaded tells the error tap which thing to retry.
     */
    fun group(original: CustomerEditData, name: String, selected: CustomerEditGroupOption, change: CustomerDeliveryOrderChange?, loadOrder: (String, Int?, (Result<CustomerDeliveryOrderInfo>) -> Unit) -> Unit, editable: Boolean, groupEditable: Boolean = true, completed: (CustomerEditGroupOption, CustomerDeliveryOrderChange?) -> Unit) {
        var current = selected
        var info: CustomerDeliveryOrderInfo? = null
        var loading = false
        var applying = false
        var request = 0
        var groupsLoaded = false

        // A pending order change takes precedence over the saved delivery order.
        val initialPosition = change?.targetPosition ?: original.deliveryOrder

        // The group can be picked only when the panel is editable and group editing is allowed.
        val groupInput = Spinner(context).apply {
            background = createCustomerEditInputBackground(context, editable && groupEditable)
            minimumHeight = dp(46)
            isEnabled = editable && groupEditable
            tag = "customer-flat-order-group"
        }

        val orderInput = edit(initialPosition?.toString().orEmpty(), InputType.TYPE_CLASS_NUMBER).apply {
            gravity = Gravity.CENTER
            contentDescription = context.getString(
                if (original.isPurchaseCustomer) R.string.customer_flat_purchase_order
                else R.string.customer_flat_order,
            )
            isEnabled = editable
            tag = "customer-flat-order-input"
        }

        val beforeName = text("—", 14f, R.color.secondary_text)
        val afterName = text("—", 14f, R.color.secondary_text)
        val currentName = text(name, 14f, R.color.accent)
        val beforeRank = text("", 14f, R.color.secondary_text).apply {
            tag = "customer-flat-order-before-rank"
        }
        val currentRank = text("", 14f, R.color.accent).apply {
            tag = "customer-flat-order-current-rank"
        }
        val afterRank = text("", 14f, R.color.secondary_text).apply {
            tag = "customer-flat-order-after-rank"
        }
        val rankNumbers = listOf(beforeRank, currentRank, afterRank)

        // The rank number sits in a fixed-width column and the name is cut off with an ellipsis on
        // one line.
        fun orderRow(number: TextView, value: TextView) = row().apply {
            number.gravity = Gravity.CENTER
            number.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
            value.setSingleLine(true)
            value.ellipsize = TextUtils.TruncateAt.END
            addView(number, LinearLayout.LayoutParams(dp(28), ViewGroup.LayoutParams.MATCH_PARENT))
            addView(value, weight().apply { marginStart = dp(9) })
        }

        // Clears the preview and disables confirm until a valid result arrives. A result is
        // applied only if the dialog is still open and no newer request has started.
        fun loadCurrentOrder(position: Int?) {
            // Only the latest request may update the order preview.
            request += 1
            val currentRequest = request
            loading = true
            info = null
            confirm.isEnabled = false

            rankNumbers.forEach { view -> view.text = "" }

            beforeName.setText(R.string.customer_flat_loading)
            afterName.text = ""
            error.visibility = View.GONE

            loadOrder(current.categoryId, position) { result ->
                if (isShowing && currentRequest == request) {
                    loading = false

                    result.onSuccess { order ->
                        val resolved = order.previewPosition
                            ?: position
                            ?: change?.targetPosition?.takeIf { current.categoryId == selected.categoryId }
                            ?: order.position
                        // A result is accepted only if it describes this customer and the position
                        // lies within 1..total; anything else shows the not-loaded error and
                        // leaves confirm disabled.
                        if (order.customerId == original.customerId && resolved in 1..order.total) {
                            info = order

                            // Programmatically restoring the order must not make
                            // the editor appear dirty or trigger another load.
                            applying = true
                            orderInput.setText(resolved.toString())
                            applying = false

                            beforeName.text =
                                order.beforeName?.takeIf { it.isNotBlank() } ?: context.getString(
                                    R.string.customer_flat_order_before,
                                )

                            afterName.text =
                                order.afterName?.takeIf { it.isNotBlank() } ?: context.getString(
                                    R.string.customer_flat_order_after,
                                )

                            // Neighbour ranks appear only when there is a neighbour name. At
                            // position 1 the before rank is blank, and at position total the after
                            // rank is blank.
                            beforeRank.text = if (resolved > 1 && !order.beforeName.isNullOrBlank()) {
                                (resolved - 1).toString()
                            } else {
                                ""
                            }

                            currentRank.text = resolved.toString()

                            afterRank.text = if (resolved < order.total && !order.afterName.isNullOrBlank()) {
                                (resolved + 1).toString()
                            } else {
                                ""
                            }

                            // Every rank column is widened to fit the widest number, which is
                            // total's digits plus 6dp, with 28dp as the minimum. So a total of
                            // 1000 sizes all three columns for "1000".
                            rankNumbers.forEach { view ->
                                val layoutParams = view.layoutParams as LinearLayout.LayoutParams
                                layoutParams.width =
                                    maxOf(
                                        dp(28),
                                        view.paint.measureText(order.total.toString()).toInt() + dp(6),
                                    )
                                view.layoutParams = layoutParams
                            }

                            // Confirm depends on the server's canEdit as well as the panel being
                            // editable.
                            confirm.isEnabled = editable && order.canEdit
                            // Dirty is measured against the pending target when there is one,
                            // otherwise against the saved order.
                            updateDirty(
                                current.categoryId != selected.categoryId ||
                                    resolved != (change?.targetPosition ?: original.deliveryOrder),
                            )
                        } else {
                            showError(context.getString(R.string.customer_delivery_order_not_loaded))
                        }
                    }.onFailure {
                        showError(it.localizedMessage ?: context.getString(R.string.customer_flat_retry))
                    }

                    // The preview changes height on both success and failure, so the sheet is
                    // reflowed either way.
                    scheduleResize()
                }
            }
        }

        body.addView(field(R.string.customer_edit_category_label, groupInput))
        body.addView(row().apply {
            addView(
                text(
                    context.getString(
                        if (original.isPurchaseCustomer) R.string.customer_flat_purchase_order
                        else R.string.customer_flat_order,
                    ),
                    13f,
                ),
                weight(),
            )
            addView(orderInput, LinearLayout.LayoutParams(dp(65), dp(40)))
        }, full().apply { topMargin = dp(18); bottomMargin = dp(12) })

        body.addView(column().apply {
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.card_background,
                9,
                R.color.page_section_divider,
            )

            addView(orderRow(beforeRank, beforeName), LinearLayout.LayoutParams(-1, dp(52)))
            addView(
                orderRow(currentRank, currentName).apply {
                    background = BusinessVisualStyle.createSurface(
                        context,
                        R.color.message_info_background,
                        0,
                    )

                    // The arrows step by ±1, clamped to 1..total, and a blank input counts as 1,
                    // so ↓ gives 2. They do nothing while a load is running or before any total is
                    // known.
                    listOf(-1 to "↑", 1 to "↓").forEach { (delta, label) ->
                        addView(
                            text(label, 18f, R.color.accent).apply {
                                visibility = if (editable) View.VISIBLE else View.GONE
                                gravity = Gravity.CENTER
                                setOnClickListener {
                                    val maximum = info?.total ?: 0
                                    if (!loading && maximum > 0) {
                                        orderInput.setText(
                                            ((orderInput.text.toString().toIntOrNull() ?: 1) + delta)
                                                .coerceIn(1, maximum)
                                                .toString(),
                                        )
                                    }
                                }
                            },
                            LinearLayout.LayoutParams(dp(34), dp(44)),
                        )
                    }
                },
                LinearLayout.LayoutParams(-1, dp(55)),
            )
            addView(orderRow(afterRank, afterName), LinearLayout.LayoutParams(-1, dp(52)))

            setPadding(dp(13), 0, dp(13), 0)
        })

        // Programmatic restores and read-only panels are ignored. A positive number loads that
        // position. Anything else, such as "0" or blank, bumps request so that an in-flight load
        // is discarded, clears the preview and disables confirm.
        orderInput.onEdited {
            if (editable && !applying) {
                updateDirty(
                    current.categoryId != selected.categoryId ||
                        it.toIntOrNull() != (change?.targetPosition ?: original.deliveryOrder),
                )
                val desired = it.toIntOrNull()
                if (desired != null && desired > 0) {
                    loadCurrentOrder(desired)
                } else {
                    request += 1
                    info = null
                    confirm.isEnabled = false
                    rankNumbers.forEach { number -> number.text = "" }
                }
            }
        }
        // Starts as a no-op because loadGroups is defined further down; it is assigned right
        // after.
        var retryGroups: () -> Unit = {}
        // Tapping the error retries whichever step failed: the order preview once groups have
        // loaded, otherwise the group list.
        error.setOnClickListener {
            if (groupsLoaded) {
                loadCurrentOrder(orderInput.text.toString().toIntOrNull())
            } else {
                retryGroups()
            }
        }
        // Refuses submission unless a preview is loaded and idle, the typed position is within
        // 1..total, and the server allows editing. The group id is stripped of its delivery or
        // purchase prefix before it is sent.
        submit = {
            val order = info
            val designed = orderInput.text.toString().toIntOrNull()

            if (!editable || loading || order == null || designed == null || designed !in 1..order.total || !order.canEdit) {
                showError(context.getString(R.string.customer_delivery_order_not_loaded))
            } else {
                val targetGroup =
                    current.categoryId
                        .removePrefix("delivery-group-")
                        .removePrefix("purchase-group-")
                        .let { if (it == "ungrouped") "ungrouped" else it }

                // No order change is sent when both the group and the order are unchanged.
                val orderChange = if (
                    current.categoryId == original.categoryId &&
                    designed == original.deliveryOrder
                ) {
                    // Compared with the saved group and order, not with any pending change, so
                    // returning to the saved values sends no change.
                    null
                } else {
                    // Carries the server's order version and a fresh random UUID for each
                    // submission.
                    CustomerDeliveryOrderChange(
                        designed,
                        order.version,
                        UUID.randomUUID().toString(),
                        targetGroup,
                    )
                }

                completeSubmission { completed(current, orderChange) }
            }
        }

        // Opened before any loading starts; every load callback requires isShowing, so results
        // that arrived before show would otherwise be dropped.
        open(
            if (original.isPurchaseCustomer) R.string.customer_flat_purchase_group_order
            else R.string.customer_flat_group_order,
            name,
            editable,
        )

        // Without a group loader there is nothing to retry with, so only the retry message is
        // shown.
        fun loadGroups() {
            val groupLoader = original.loadGroups
            if (groupLoader == null) {
                showError(context.getString(R.string.customer_edit_group_retry))
                return
            }
            groupLoader { result ->
                if (isShowing) {
                    result.onSuccess { loadedGroups ->
                        groupsLoaded = true
                        // The ungrouped option is offered only to owners or to
                        // employees allowed to see all or ungrouped customers.
                        val access: EmployeeAccessPayload? = employeeAccessContext(context)
                        val organizationPermission =
                            access?.customerGroupsFor(
                                if (original.isPurchaseCustomer) "PURCHASE" else "DELIVERY",
                            ).orEmpty()
                        // Ungrouped is offered only to allowed users who are owners or whose
                        // permissions for this customer type include all-customers or ungrouped.
                        val canMaintainUngrouped = access != null &&
                            access.isAllowed &&
                            (access.isOwner ||
                                "all-customers" in organizationPermission ||
                                "ungrouped" in organizationPermission)
                        // Ungrouped is placed first. distinctBy keeps the first occurrence of each
                        // id, so the built-in ungrouped entry wins over a loaded entry with the
                        // same id.
                        val selectableGroups = buildList {
                            if (canMaintainUngrouped) {
                                add(
                                    CustomerEditGroupOption(
                                        "ungrouped",
                                        context.getString(R.string.customer_category_ungrouped),
                                    ),
                                )
                            }
                            addAll(loadedGroups)
                        }.distinctBy { it.categoryId }
                        groupInput.adapter = ArrayAdapter(
                            context,
                            android.R.layout.simple_spinner_dropdown_item,
                            selectableGroups.map(CustomerEditGroupOption::name),
                        )
                        // The current group is preselected; if it is not in the list, indexOfFirst
                        // returns -1, which is coerced to the first entry.
                        val selection = selectableGroups.indexOfFirst {
                            it.categoryId == current.categoryId
                        }.coerceAtLeast(0)
                        groupInput.setSelection(selection)
                        // Each reported selection becomes current and reloads the preview at the
                        // pending target position while the originally selected group is chosen,
                        // or at the server's choice otherwise.
                        groupInput.onItemSelectedListener =
                            object : AdapterView.OnItemSelectedListener {
                                override fun onItemSelected(
                                    parent: AdapterView<*>?,
                                    view: View?,
                                    position: Int,
                                    id: Long,
                                ) {
                                    current = selectableGroups[position]
                                    loadCurrentOrder(
                                        change?.targetPosition?.takeIf { current.categoryId == selected.categoryId },
                                    )
                                }

                                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                            }
                        // An empty list leaves no choice, so an error is shown.
                        if (selectableGroups.isEmpty()) {
                            showError(context.getString(R.string.customer_edit_group_empty))
                        }
                    }.onFailure {
                        showError(it.localizedMessage ?: context.getString(R.string.customer_flat_retry))
                    }
                }
            }
        }
        retryGroups = ::loadGroups

        // Without group editing only the current group is offered.
        if (groupEditable) {
            retryGroups()
        } else {
            // With group editing off, the spinner lists only the selected group and the order
            // preview loads at once.
            groupsLoaded = true
            groupInput.adapter = ArrayAdapter(
                context,
                android.R.layout.simple_spinner_dropdown_item,
                listOf(selected.name),
            )
            loadCurrentOrder(change?.targetPosition)
        }
    }

    /**
     * Applies mandatoryChoice to cancelability and to the close glyph, records writable and
     * applies it to the switch, and sets the tags. The footer is refreshed before show so that it
     * appears in its final state.
     */
    private fun open(title: Int, name: String, editable: Boolean) {
        heading.setText(title); customer.text = name
        setCancelable(!mandatoryChoice)
        setCanceledOnTouchOutside(!mandatoryChoice)
        panel.findViewWithTag<View>("customer.sheet.close")?.visibility =
            if (mandatoryChoice) View.GONE else View.VISIBLE
        writable = editable; automationSwitch?.isEnabled = editable
        if (alwaysShowSaveActions) panel.tag = "customer.profile.editor.sheet"
        if (mandatoryChoice) root.tag = "customer.create.name.gate"
        updateFooter(); editorPage?.open(context.getString(title)); show()
        // The window fills the screen at bottom gravity with no decor padding. In full-page mode
        // the content is also laid out behind a transparent status bar and the navigation bar.
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            if (fullPageEditing) {
                decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                statusBarColor = Color.TRANSPARENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    isStatusBarContrastEnforced = false
                }
                applySystemNavigationBarStyle(this)
                decorView.requestApplyInsets()
            }
            applyBottomSheetStatusBarStyle(this)
        }
        // Tells the caller that the sheet now covers the bottom safe area; the dismiss listener
        // sends false.
        onBottomSafeAreaVisibilityChanged(true)
        scheduleResize()
    }

    /**
     * draftDirty also stays true while the automation switch differs, even if the fields match
     * their originals again.
     */
    private fun updateDirty(value: Boolean) {
        contentDirty = value
        draftDirty = value || automationChanged
        if (quickEditing) updateFooter()
    }

    /**
     * In full-page mode the editor page decides its actions inside the resize runnable. In the
     * sheet, with writable and quickEditing but nothing dirty, confirm is hidden and cancel
     * becomes a filled Close button.
     */
    private fun updateFooter() {
        if (editorPage != null) { scheduleResize(); return }
        val reveal = writable && (alwaysShowSaveActions || !quickEditing || draftDirty)
        confirm.visibility = if (reveal) View.VISIBLE else View.GONE; confirm.text = primaryTitle ?: context.getString(if (quickEditing) R.string.action_save else R.string.dialog_button_confirm)
        cancel.setText(if (reveal) R.string.action_cancel else R.string.action_close)
        cancel.background = DialogVisualStyle.createActionBackground(context, R.color.accent, !reveal)
        cancel.setTextColor(context.getColor(if (reveal) R.color.primary_text else R.color.card_background))
        scheduleResize()
    }

    /**
     * In quick editing, buttons and every body view are locked before completed runs, and the
     * caller must later call finishSaving. Otherwise the dialog dismisses immediately after
     * completed returns.
     */
    private fun completeSubmission(completed: () -> Unit) {
        if (quickEditing) {
            saving = true; setCancelable(false); cancel.isEnabled = false; confirm.isEnabled = false
            frozen = descendants(body).associateWith(View::isEnabled); frozen.keys.forEach { it.isEnabled = false }
        }
        scheduleResize(); completed()
        if (!quickEditing) dismiss()
    }

    /**
     * Ignored once the dialog has closed. Views get back exactly their enabled state from before
     * the freeze, and confirm stays disabled while locating. Success dismisses, and failure shows
     * the error message or a retry text.
     */
    fun finishSaving(result: Result<Unit>) {
        if (!isShowing) return
        saving = false; setCancelable(!mandatoryChoice); cancel.isEnabled = true; confirm.isEnabled = !locating
        frozen.forEach { (view, enabled) -> view.isEnabled = enabled }; frozen = emptyMap(); scheduleResize()
        if (result.isSuccess) dismiss() else showError(result.exceptionOrNull()?.localizedMessage ?: context.getString(R.string.customer_flat_retry))
    }

    /**
     * A pre-order walk that includes the view itself, so body's own enabled state is frozen and
     * restored as well.
     */
    private fun descendants(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()

    /**
     * The error stays visible until loadCurrentOrder hides it at the start of its next load.
     */
    private fun showError(message: String) {
        error.text = message; error.visibility = View.VISIBLE; scheduleResize()
    }

    /**
     * Removing before posting keeps at most one pending resize, so a burst of changes causes a
     * single relayout.
     */
    private fun scheduleResize() {
        host.removeCallbacks(resize); host.post(resize)
    }

    /**
     * A label above its value, with 7dp between them.
     */
    private fun field(title: Int, value: View) = column().apply {
        addView(text(context.getString(title), 13f, R.color.delivery_control_navy)); addView(value, full().apply { topMargin = dp(7) })
    }

    /**
     * Shared input styling: 16sp text, at least 44dp tall, with the customer-edit background.
     */
    private fun edit(value: String, type: Int) = EditText(context).apply {
        setText(value); inputType = type; textSize = 16f; minHeight = dp(44)
        background = createCustomerEditInputBackground(context, true); setTextColor(context.getColor(R.color.primary_text)); setPadding(dp(11), 0, dp(11), 0)
    }

    /**
     * The row takes over the input's background and padding so that the unit suffix appears inside
     * the same box; the background looks disabled when the row is not editable.
     */
    private fun unit(input: EditText, value: String, editable: Boolean) = row().apply {
        background = createCustomerEditInputBackground(context, editable); setPadding(dp(11), 0, dp(11), 0)
        input.background = null; input.setPadding(0, 0, 0, 0); addView(input, weight())
        addView(text(value, 12f, R.color.secondary_text), full().apply { width = ViewGroup.LayoutParams.WRAP_CONTENT; marginStart = dp(8) })
    }

    private fun text(value: String, size: Float, color: Int = R.color.primary_text) = TextView(context).apply {
        text = value; textSize = size; setTextColor(context.getColor(color)); gravity = Gravity.CENTER_VERTICAL
    }

    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private fun row() = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    /**
     * A zero width with weight 1 makes the view share the remaining width of a row; -2 is
     * WRAP_CONTENT.
     */
    private fun weight() = LinearLayout.LayoutParams(0, -2, 1f)
    /**
     * -1 is MATCH_PARENT for the width and -2 is WRAP_CONTENT for the height.
     */
    private fun full() = LinearLayout.LayoutParams(-1, -2)
    private fun dp(value: Int): Int = dp(context, value)
}
