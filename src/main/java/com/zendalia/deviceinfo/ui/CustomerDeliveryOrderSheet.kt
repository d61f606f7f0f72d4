/*
 * A bottom-sheet dialog lets the user move a customer to a new position in a delivery list, or in
 * a purchase list when `purchase` is set. `open` stores the caller's load and commit callbacks,
 * slides the sheet up, and starts loading the customer's current position. That loaded metadata
 * fills the details line and decides whether the number field and save button are enabled.
 * `submit` checks the typed target against 1..total and sends a change stamped with the loaded
 * version and a request id; a conflict error triggers a reload that keeps the typed number. The
 * `busy` flag blocks cancel, submit and retry while a callback is pending, and `isClosing` keeps
 * the exit animation from starting twice.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderChange
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderInfo
import java.util.UUID

/**
 * `purchase` only changes the title and the input's content description.
 * `onBottomSafeAreaVisibilityChanged` receives true after the sheet is shown and false once it is
 * dismissed.
 */
internal class CustomerDeliveryOrderSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val purchase: Boolean = false
) : Dialog(context) {
    /**
     * True while a load or commit callback is pending; `setBusy` keeps the buttons and input in
     * step with it.
     */
    private var busy = false
    /**
     * Latest keyboard inset reported by `configureBottomSheetSafeArea`; it is one of the three
     * values in the resize key.
     */
    private var imeInset = 0
    /**
     * Root width, root height and `imeInset` from the last applied layout. `resize` compares
     * against it so repeated layout callbacks with the same values do nothing.
     */
    private var lastSize: Triple<Int, Int, Int>? = null
    /**
     * Set by `open`; called with a completion callback that receives the loaded info or an error.
     */
    private var loader: (((Result<CustomerDeliveryOrderInfo>) -> Unit) -> Unit)? = null
    private var commit: ((CustomerDeliveryOrderChange, (Result<CustomerDeliveryOrderInfo>) -> Unit) -> Unit)? = null
    private var metadata: CustomerDeliveryOrderInfo? = null
    /**
     * The last change sent. It is kept so a retry with the same target and version reuses its
     * `requestId` instead of minting a new one.
     */
    private var request: CustomerDeliveryOrderChange? = null
    /**
     * Value passed to `open`; whenever it is non-null it prefills the field instead of the loaded
     * position.
     */
    private var initialDraft: Int? = null

    private val root = FrameLayout(context)
    private val scrim = View(context).apply {
        setBackgroundColor(Color.argb(92, 16, 42, 67))
        // Tapping the dimmed area goes through `cancel`, so it does nothing while a request is
        // pending.
        setOnClickListener { cancel() }
    }
    private val sheet = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(context.dp(20), context.dp(10), context.dp(20), context.dp(SHEET_BOTTOM_PADDING_DP))
        background = GradientDrawable().apply {
            val radius = context.dp(22).toFloat()
            // Radii come in pairs per corner, starting top-left and going clockwise, so only the
            // two top corners are rounded.
            cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
            setColor(context.getColor(R.color.card_background))
        }
    }

    private val details = textView(13f).apply {
        setTextColor(context.getColor(R.color.secondary_text))
    }
    private val status = textView(13f).apply {
        setTextColor(context.getColor(R.color.secondary_text))
    }
    private val input = EditText(context).apply {
        // Plain number input without the signed flag, but `submit` still parses the text and
        // range-checks it.
        inputType = InputType.TYPE_CLASS_NUMBER
        isSingleLine = true
        gravity = Gravity.CENTER
        textSize = 15f
        setTextColor(context.getColor(R.color.primary_text))
        setSelectAllOnFocus(true)
        contentDescription = context.getString(
            if (purchase) R.string.customer_purchase_order_target
            else R.string.customer_delivery_order_target
        )
        imeOptions = EditorInfo.IME_ACTION_DONE
        setPadding(context.dp(8), 0, context.dp(8), 0)
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.delivery_page_background,
            10,
            R.color.page_section_divider
        )
    }
    private val form = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, context.dp(4), 0, context.dp(8))
        addView(details)
        addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(context.dp(12), context.dp(10), context.dp(12), context.dp(10))
                background = BusinessVisualStyle.createSurface(
                    context,
                    R.color.card_background,
                    12,
                    R.color.page_section_divider
                )
                addView(
                    textView(14f).apply {
                        setText(R.string.customer_delivery_order_move_prefix)
                    }
                )
                addView(
                    input,
                    LinearLayout.LayoutParams(0, context.dp(50), 1f).apply {
                        marginStart = context.dp(8)
                        marginEnd = context.dp(8)
                    }
                )
                addView(
                    textView(14f).apply {
                        setText(R.string.customer_delivery_order_move_suffix)
                    }
                )
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = context.dp(16)
            }
        )
        addView(
            status,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = context.dp(12)
            }
        )
    }
    private val scroll = FocusedInputAwareScrollView(context).apply {
        addView(form)
    }

    private val cancelButton = DialogVisualStyle.createActionButton(
        context = context,
        textRes = R.string.action_cancel,
        colorRes = R.color.delivery_customer_action_background,
        primary = false
    ) { cancel() }

    private val saveButton = DialogVisualStyle.createActionButton(
        context = context,
        textRes = R.string.action_save,
        colorRes = R.color.delivery_customer_action_background,
        primary = true
    ) { submit() }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The full-window root covers everything, so outside taps are handled by the scrim's click
        // listener rather than by the dialog.
        setCanceledOnTouchOutside(false)
        root.addView(
            scrim,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        // An empty listener makes the sheet clickable, so taps on its blank areas are consumed.
        // Without it, those taps would reach the scrim underneath and cancel the dialog.
        sheet.setOnClickListener { }
        // Small 42×4 dp rounded bar drawn as a handle at the top of the sheet.
        sheet.addView(
            View(context).apply {
                background = BusinessVisualStyle.createSurface(
                    context,
                    R.color.dialog_secondary_border,
                    2
                )
            },
            LinearLayout.LayoutParams(context.dp(42), context.dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        )
        sheet.addView(
            textView(21f).apply {
                setText(if (purchase) R.string.customer_purchase_order_title else R.string.customer_delivery_order_title)
                setTypeface(typeface, Typeface.BOLD)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = context.dp(12)
            }
        )
        // Zero height with weight 1 gives the scroll area all space between the title and the
        // button row.
        sheet.addView(
            scroll,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )
        sheet.addView(
            LinearLayout(context).apply {
                addView(
                    cancelButton,
                    LinearLayout.LayoutParams(0, context.dp(54), 1f)
                )
                addView(
                    saveButton,
                    LinearLayout.LayoutParams(0, context.dp(54), 1f).apply {
                        marginStart = context.dp(12)
                    }
                )
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = context.dp(16)
            }
        )
        root.addView(
            sheet,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, context.dp(360)).apply {
                gravity = Gravity.BOTTOM
            }
        )
        setContentView(root)
        window?.apply {
            // The window background is transparent and the system dim is off because the scrim
            // draws its own dim.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The keyboard stays hidden when the dialog opens; ADJUST_RESIZE lets the window
            // shrink when it appears.
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
            configureBottomSheetSafeArea(
                window = this,
                rootView = root,
                sheetView = sheet,
                baseBottomPadding = context.dp(SHEET_BOTTOM_PADDING_DP)
            ) { inset ->
                imeInset = inset
                resize()
            }
        }
        // Every root layout change calls `resize`. The `lastSize` check prevents a loop when the
        // layout it applies triggers another layout pass.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> resize() }
        status.setOnClickListener {
            // The status line doubles as a retry button. It only reloads when nothing has loaded
            // yet and no request is pending.
            if (!busy && metadata == null) load()
        }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else {
                false
            }
        }
        // Resetting `isClosing` and cancelling animations here lets the same instance be opened
        // and animated again after any kind of dismissal.
        setOnDismissListener {
            scrim.animate().cancel()
            sheet.animate().cancel()
            isClosing = false
            onBottomSafeAreaVisibilityChanged(false)
        }
    }

    /**
     * `draft`, if given, prefills the field instead of the loaded position. `load` and `onCommit`
     * are stored and used for every later load and save.
     */
    fun open(
        customerName: String,
        draft: Int? = null,
        load: ((Result<CustomerDeliveryOrderInfo>) -> Unit) -> Unit,
        onCommit: (CustomerDeliveryOrderChange, (Result<CustomerDeliveryOrderInfo>) -> Unit) -> Unit
    ) {
        loader = load
        commit = onCommit
        initialDraft = draft
        metadata = null
        request = null
        details.text = customerName
        scrim.alpha = 0f
        // Pushes the sheet a full screen height down so the first frame doesn't show it before its
        // real height is known.
        sheet.translationY = context.resources.displayMetrics.heightPixels.toFloat()
        super.show()
        onBottomSafeAreaVisibilityChanged(true)
        window?.apply {
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle(this)
        }
        // Posted so the sheet has been measured. Its translation is then reset to its own height,
        // and it slides to 0 while the scrim fades in.
        root.post {
            resize()
            sheet.translationY = sheet.height.toFloat()
            scrim.animate().alpha(1f).setDuration(ANIMATION_DURATION_MS).start()
            sheet.animate()
                .translationY(0f)
                .setDuration(ANIMATION_DURATION_MS)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
        // Loading starts right away and runs alongside the entry animation.
        load()
    }

    private fun resize() {
        // The root has no height before its first layout, so there is nothing to size yet.
        if (root.height <= 0) return
        val next = Triple(root.width, root.height, imeInset)
        if (next == lastSize) return
        lastSize = next
        // For example, a 1080×2200 root with no keyboard gives a sheet height of 1100. An 800 px
        // keyboard changes the key from (1080, 2200, 0) to (1080, 2200, 800), so the layout is
        // applied again.
        applyFixedHeightInputBottomSheetLayout(
            rootView = root,
            sheetView = sheet,
            formScrollView = scroll,
            preferredHeight = root.height / 2,
            topClearance = context.dp(24),
            inputMethodBottomInset = imeInset
        )
    }

    /**
     * `keepInput` is true only after a save conflict. The user's number stays in the field and the
     * conflict message replaces the help text.
     */
    private fun load(keepInput: Boolean = false) {
        setBusy(true)
        status.setText(R.string.customer_delivery_order_loading)
        loader?.invoke { result ->
            if (!isShowing) return@invoke
            setBusy(false)
            result.onSuccess { info ->
                metadata = info
                details.text = context.getString(
                    R.string.customer_delivery_order_context,
                    info.customerName,
                    info.groupName,
                    info.position,
                    info.total
                )
                // For example, with no draft and a loaded position of 5, the field shows "5"; with
                // draft 3 it shows "3".
                if (!keepInput) input.setText((initialDraft ?: info.position).toString())
                status.setText(
                    if (keepInput) R.string.customer_delivery_order_conflict
                    else R.string.customer_delivery_order_help
                )
                input.isEnabled = info.canEdit
                saveButton.isEnabled = info.canEdit
                // For a read-only customer, this message overrides the help or conflict text set
                // just above.
                if (!info.canEdit) status.setText(R.string.customer_delivery_order_read_only)
            }.onFailure { error ->
                status.text = error.message ?: context.getString(R.string.customer_delivery_order_retry)
            }
        }
    }

    /**
     * Ignored while a request is pending, during the exit animation, before metadata has loaded,
     * or when editing isn't allowed.
     */
    private fun submit() {
        if (busy || isClosing) return
        val current = metadata
        if (current == null || !current.canEdit) return
        val target = input.text.toString().trim().toIntOrNull()
        // With total 12, an empty field, "0" or "13" shows the range error and focuses the field;
        // "12" passes.
        if (target == null || target !in 1..current.total) {
            input.error = context.getString(R.string.customer_delivery_order_range, current.total)
            input.requestFocus()
            scroll.ensureFocusedInputVisible()
            return
        }
        // Reuse the pending request while target and version are unchanged.
        val pending = request
            ?.takeIf {
                // After a network failure, saving the same target again resends the same
                // `requestId`. A conflict reload brings a new version, so the next save gets a new
                // id.
                it.targetPosition == target &&
                    it.expectedVersion == current.version
            }
            ?: CustomerDeliveryOrderChange(
                targetPosition = target,
                expectedVersion = current.version,
                clientRequestId = UUID.randomUUID().toString()
            ).also { request = it }
        setBusy(true)
        // The sheet closes only on success. On failure it stays open showing the error so the user
        // can try again.
        commit?.invoke(pending) { result ->
            if (!isShowing) return@invoke
            setBusy(false)
            result.onSuccess {
                dismissAnimated()
            }.onFailure { error ->
                status.text = error.message ?: context.getString(R.string.customer_save_failed)
                // On this conflict code the metadata is reloaded while the typed target is kept.
                if (error is ApiException && error.code == "CUSTOMER_ORDER_CONFLICT") {
                    load(keepInput = true)
                }
            }
        }
    }

    /**
     * Save and input are enabled only when not busy and the loaded metadata allows editing, so
     * both stay disabled until a load succeeds.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        cancelButton.isEnabled = !value
        saveButton.isEnabled = !value && metadata?.canEdit == true
        input.isEnabled = !value && metadata?.canEdit == true
    }

    /**
     * The back key, the scrim and the cancel button all come through here, and all are ignored
     * while a request is pending.
     */
    override fun cancel() {
        if (!busy) dismissAnimated()
    }

    /**
     * Set when the exit animation starts; `submit` and `dismissAnimated` check it, and the dismiss
     * listener clears it.
     */
    private var isClosing = false

    /**
     * Hides the keyboard, cancels any running animation, fades the scrim and slides the sheet down
     * by its height, then calls `dismiss` when the slide ends.
     */
    private fun dismissAnimated() {
        if (!isShowing || isClosing) return
        isClosing = true
        context.getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(input.windowToken, 0)
        input.clearFocus()
        scrim.animate().cancel()
        sheet.animate().cancel()
        scrim.animate().alpha(0f).setDuration(ANIMATION_DURATION_MS).start()
        sheet.animate()
            .translationY(sheet.height.toFloat())
            .setDuration(ANIMATION_DURATION_MS)
            .withEndAction { dismiss() }
            .start()
    }

    /**
     * Helper for labels: the given text size in sp with the primary text color.
     */
    private fun textView(size: Float) = TextView(context).apply {
        textSize = size
        setTextColor(context.getColor(R.color.primary_text))
    }

    private companion object {
        /**
         * Used for both the entry and the exit animations.
         */
        const val ANIMATION_DURATION_MS = 190L
        const val SHEET_BOTTOM_PADDING_DP = 18
    }
}
