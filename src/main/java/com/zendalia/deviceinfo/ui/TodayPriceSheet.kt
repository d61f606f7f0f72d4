/*
 * A modal bottom-sheet dialog for today's purchase, delivery and retail prices, with one numeric
 * row per TodayPriceField. showSheet writes a snapshot into the inputs and slides the sheet up
 * over a fading scrim once it has been measured. Save checks every field, marks each error and
 * focuses the first bad row, or builds a normalized snapshot and runs the save callback once the
 * exit animation has dismissed the dialog. Built like StoreInventorySheet.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.zendalia.deviceinfo.R

internal class TodayPriceSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
) : Dialog(context) {
    /**
     * Filled while sheetContent is built, in field order, so it must be declared first.
     */
    private val fieldBindings = mutableListOf<TodayPriceFieldBinding>()
    private val sheetContent = createSheetContent()
    private val sheetView = createSheetView()
    private val scrimBackgroundView = createScrimBackgroundView()
    private val scrimView = FrameLayout(context).apply {
        addView(scrimBackgroundView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        addView(sheetView)
    }
    // Replaced on every showSheet and reset to a no-op on dismiss.
    private var saveAction: (TodayPriceSnapshot) -> Unit = {}
    private var isClosing = false

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setCanceledOnTouchOutside(false)
        setContentView(scrimView)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
            configureBottomSheetSafeArea(scrimView, sheetContent, dp(SHEET_BOTTOM_PADDING_DP))
        }
        setOnDismissListener {
            if (isShowing) return@setOnDismissListener
            scrimBackgroundView.animate().cancel()
            sheetView.animate().cancel()
            fieldBindings.forEach { it.inputView.error = null }
            saveAction = {}
            isClosing = false
            onBottomSafeAreaVisibilityChanged(false)
        }
    }

    fun showSheet(
        snapshot: TodayPriceSnapshot,
        onSave: (TodayPriceSnapshot) -> Unit,
    ) {
        if (isShowing) dismiss()
        saveAction = onSave
        fieldBindings.forEach { binding ->
            binding.inputView.setText(snapshot.valueFor(binding.field))
            binding.inputView.setSelection(binding.inputView.text.length)
            binding.inputView.error = null
        }
        isClosing = false
        sheetView.visibility = View.INVISIBLE
        scrimBackgroundView.alpha = 0f
        super.show()
        onBottomSafeAreaVisibilityChanged(true)
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
        }
        scrimView.post { animateEntrance() }
    }

    // Back press and cancel() slide the sheet out.
    override fun cancel() {
        dismissAnimated()
    }

    private fun animateEntrance() {
        if (!isShowing || isClosing) return
        val availableWidth = scrimView.width.takeIf { it > 0 } ?: context.resources.displayMetrics.widthPixels
        val availableHeight = scrimView.height.takeIf { it > 0 } ?: context.resources.displayMetrics.heightPixels
        sheetContent.measure(
            View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val targetHeight = resolveAdaptiveBottomSheetHeight(sheetContent.measuredHeight, availableHeight)
        if (targetHeight <= 0) return
        sheetView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, targetHeight, Gravity.BOTTOM)
        sheetView.translationY = targetHeight.toFloat()
        sheetView.visibility = View.VISIBLE
        scrimBackgroundView.animate().alpha(1f).setDuration(SCRIM_ENTER_DURATION_MS).start()
        sheetView.animate()
            .translationY(0f)
            .setDuration(SHEET_ENTER_DURATION_MS)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    private fun submitPrices() {
        var firstInvalid: TodayPriceFieldBinding? = null
        // Every field is checked so all messages appear at once.
        fieldBindings.forEach { binding ->
            val error = validateTodayPriceValue(binding.inputView.text.toString())
            binding.inputView.error = when (error) {
                TodayPriceValueError.REQUIRED -> context.getString(R.string.today_price_value_required)
                TodayPriceValueError.INVALID -> context.getString(R.string.today_price_value_invalid)
                null -> null
            }
            if (error != null && firstInvalid == null) firstInvalid = binding
        }
        firstInvalid?.let { invalid ->
            invalid.inputView.requestFocus()
            sheetView.post { sheetView.smoothScrollTo(0, (invalid.rowView.top - dp(12)).coerceAtLeast(0)) }
            return
        }
        val snapshot = createTodayPriceSnapshot(
            fieldBindings.associate { it.field to normalizeTodayPriceValue(it.inputView.text.toString()) },
        )
        // Captured now because the dismiss listener replaces saveAction with a no-op.
        val currentSaveAction = saveAction
        dismissAnimated(afterDismiss = { currentSaveAction(snapshot) })
    }

    private fun dismissAnimated(afterDismiss: () -> Unit = {}) {
        if (!isShowing) {
            afterDismiss()
            return
        }
        if (isClosing) return
        isClosing = true
        context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(sheetView.windowToken, 0)
        scrimBackgroundView.animate().alpha(0f).setDuration(SCRIM_EXIT_DURATION_MS).start()
        sheetView.animate()
            .translationY(sheetView.height.toFloat())
            .setDuration(SHEET_EXIT_DURATION_MS)
            .withEndAction {
                super.dismiss()
                afterDismiss()
            }
            .start()
    }

    private fun createScrimBackgroundView(): View = View(context).apply {
        setBackgroundColor(Color.argb(92, 0x10, 0x2A, 0x43))
        isClickable = true
        setOnClickListener { dismissAnimated() }
    }

    private fun createSheetView(): ScrollView = ScrollView(context).apply {
        overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        background = BusinessVisualStyle.createBottomSheetBackground(context, SHEET_CORNER_RADIUS_DP)
        clipToOutline = true
        elevation = dp(12).toFloat()
        // A clickable sheet keeps taps from reaching the scrim beneath it.
        isClickable = true
        contentDescription = context.getString(R.string.today_price_sheet_description)
        addView(sheetContent, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun createSheetContent(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(10), dp(20), dp(18))
        addView(
            View(context).apply {
                background = GradientDrawable().apply {
                    cornerRadius = dp(2).toFloat()
                    setColor(context.getColor(R.color.dialog_secondary_border))
                }
            },
            LinearLayout.LayoutParams(dp(42), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL },
        )
        addView(
            TextView(context).apply {
                setText(R.string.management_today_price)
                textSize = 21f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.primary_text))
            },
            matchWidthWrapHeightParams().apply { topMargin = dp(14) },
        )
        addView(
            TextView(context).apply {
                setText(R.string.today_price_description)
                textSize = 13f
                setTextColor(context.getColor(R.color.secondary_text))
            },
            matchWidthWrapHeightParams().apply { topMargin = dp(4) },
        )
        resolveTodayPriceFields().forEachIndexed { index, field ->
            addView(createFieldRow(field, index), matchWidthWrapHeightParams().apply { topMargin = dp(if (index == 0) 18 else 10) })
        }
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(
                    DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, false, onClick = { dismissAnimated() }),
                    LinearLayout.LayoutParams(0, dp(ACTION_HEIGHT_DP), 1f),
                )
                addView(
                    DialogVisualStyle.createActionButton(context, R.string.action_save, R.color.accent, true, onClick = { submitPrices() }),
                    LinearLayout.LayoutParams(0, dp(ACTION_HEIGHT_DP), 1f).apply { marginStart = dp(12) },
                )
            },
            matchWidthWrapHeightParams().apply { topMargin = dp(18) },
        )
    }

    // Registers the row's binding in fieldBindings, so the binding order matches the row order.
    private fun createFieldRow(field: TodayPriceField, index: Int): LinearLayout {
        val lastIndex = TodayPriceField.entries.lastIndex
        val inputView = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            // Seven integer digits, a dot and two decimals.
            filters = arrayOf(InputFilter.LengthFilter(10))
            setHint(field.hintRes)
            textSize = 15f
            setTextColor(context.getColor(R.color.primary_text))
            setHintTextColor(context.getColor(R.color.secondary_text))
            setPadding(dp(12), 0, dp(6), 0)
            background = null
            isSingleLine = true
            setSelectAllOnFocus(true)
            imeOptions = if (index == lastIndex) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT
            setOnEditorActionListener { _, actionId, _ ->
                when (actionId) {
                    EditorInfo.IME_ACTION_NEXT -> {
                        fieldBindings.getOrNull(index + 1)?.inputView?.requestFocus()
                        true
                    }
                    EditorInfo.IME_ACTION_DONE -> {
                        submitPrices()
                        true
                    }
                    else -> false
                }
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                TextView(context).apply {
                    setText(field.labelRes)
                    textSize = 14f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(context.getColor(R.color.primary_text))
                    gravity = Gravity.CENTER_VERTICAL
                },
                LinearLayout.LayoutParams(dp(FIELD_LABEL_WIDTH_DP), dp(INPUT_HEIGHT_DP)),
            )
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    background = GradientDrawable().apply {
                        cornerRadius = dp(INPUT_CORNER_RADIUS_DP).toFloat()
                        setColor(context.getColor(R.color.card_background))
                        setStroke(dp(1), context.getColor(R.color.page_section_divider))
                    }
                    addView(inputView, LinearLayout.LayoutParams(0, dp(INPUT_HEIGHT_DP), 1f))
                    addView(
                        TextView(context).apply {
                            setText(field.unitRes)
                            textSize = 14f
                            setTextColor(context.getColor(R.color.secondary_text))
                            gravity = Gravity.CENTER
                            setPadding(dp(6), 0, dp(12), 0)
                        },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(INPUT_HEIGHT_DP)),
                    )
                },
                LinearLayout.LayoutParams(0, dp(INPUT_HEIGHT_DP), 1f).apply { marginStart = dp(10) },
            )
            contentDescription = context.getString(field.labelRes)
            fieldBindings += TodayPriceFieldBinding(field = field, inputView = inputView, rowView = this)
        }
    }

    private companion object {
        const val SHEET_CORNER_RADIUS_DP = 22
        const val FIELD_LABEL_WIDTH_DP = 72
        const val INPUT_HEIGHT_DP = 48
        const val INPUT_CORNER_RADIUS_DP = 12
        const val ACTION_HEIGHT_DP = 46
        const val SHEET_BOTTOM_PADDING_DP = 18
        const val SCRIM_ENTER_DURATION_MS = 180L
        const val SHEET_ENTER_DURATION_MS = 260L
        const val SCRIM_EXIT_DURATION_MS = 160L
        const val SHEET_EXIT_DURATION_MS = 220L
    }
}
