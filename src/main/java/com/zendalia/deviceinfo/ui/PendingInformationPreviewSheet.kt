/*
 * Shows a bottom-sheet dialog that asks the user to confirm either editable text before it is
 * copied or shared, or the start of a delivery with its pending receipts listed, and turns the
 * answer into a suspending result. The companion functions build a sheet, open it and resume their
 * coroutine from the completed callback. Cancel, Continue, a tap on the backdrop and any other
 * dismissal all reach completed at most once, guarded by resolved. The handover flag picks the
 * layout, and size changes of the root, the editor or the keyboard inset all lead to resize.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.PendingDeliveryHandoverPayload
import java.time.ZoneId
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The constructor is private, so sheets come only from the companion functions, which always pass
 * a completed callback that resumes a coroutine.
 */
class PendingInformationPreviewSheet private constructor(
    context: Context,
    detailView: View,
    title: String,
    notice: String,
    detailsTitle: String,
    continueLabel: Int,
    private val handover: Boolean,
    private val completed: (Boolean) -> Unit,
) : Dialog(context) {
    /**
     * In handover mode this holds only the detail view; otherwise it wraps the whole content
     * column, so the notice, hint and editor scroll together.
     */
    private val scroll = FocusedInputAwareScrollView(context, 0, !handover)
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Being clickable makes the panel consume taps, so they never fall through to root, whose
        // click listener cancels the dialog.
        isClickable = true
        isFocusableInTouchMode = true
        setPadding(dp(context, 20), dp(context, 12), dp(context, 20), dp(context, 20))
        background = BusinessVisualStyle.createBottomSheetBackground(context, 24)
    }
    private val root = FrameLayout(context).apply {
        setBackgroundColor(0x5C102A43)
        // A tap on the backdrop cancels, which dismisses, so the dismiss listener reports false.
        setOnClickListener { cancel() }
        addView(
            panel,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM,
            ),
        )
    }
    /**
     * Set to true before any completed call, so the callback runs at most once even though
     * finish's dismiss also fires the dismiss listener.
     */
    private var resolved = false
    /**
     * Holds the last bottom inset reported by configureBottomSheetSafeArea, which is passed to the
     * layout as imeBottom.
     */
    private var imeInset = 0

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Draws a 40 by 4 dp handle bar, centred above the title.
        panel.addView(View(context).apply {
            background = BusinessVisualStyle.createSurface(context, R.color.delivery_card_border, 3)
        }, LinearLayout.LayoutParams(dp(context, 40), dp(context, 4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(context, 20)
        })

        val warningBadge = label("!", 23f, true).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = BusinessVisualStyle.createSurface(context, R.color.message_warning, 16)
            // The badge is decorative, so accessibility services skip it and read only the title
            // beside it.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val warningRow = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        warningRow.addView(warningBadge, LinearLayout.LayoutParams(dp(context, 32), dp(context, 32)))
        warningRow.addView(label(title, 21f, true), LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f,
        ).apply { marginStart = dp(context, 10) })
        panel.addView(warningRow)

        // For a handover, the notice and heading go straight into the panel and stay fixed above
        // the scroll view; otherwise a new column inside the scroll view takes them.
        val content = if (handover) panel else LinearLayout(context).also {
            it.orientation = LinearLayout.VERTICAL
            scroll.addView(it)
        }
        content.addView(label(notice, 14f), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(context, 12) })
        if (!handover) {
            content.addView(
                label(context.getString(R.string.store_collection_preview_edit_hint), 14f),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(context, 4) },
            )
            // Re-layout the sheet when the editor grows or shrinks vertically.
            detailView.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
                if (bottom - top != oldBottom - oldTop) root.post { resize() }
            }
        }
        content.addView(label(detailsTitle, 14f, true), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = dp(context, 16)
            bottomMargin = dp(context, 8)
        })
        // With a handover, only the detail view scrolls; otherwise it joins the column that is
        // already inside the scroll view.
        if (handover) {
            scroll.addView(detailView)
        } else {
            content.addView(detailView)
        }
        // The scroll view is added before the button row, so the buttons stay pinned below it and
        // outside the scrolling area.
        panel.addView(
            scroll,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )

        // Both buttons go through finish, so a second tap after the answer is known does nothing.
        val cancel = DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, false) {
            finish(false)
        }.apply { tag = "collection.information.preview.cancel" }
        val proceed = DialogVisualStyle.createActionButton(context, continueLabel, R.color.accent, true) {
            finish(true)
        }.apply { tag = "collection.information.preview.continue" }
        panel.addView(
            LinearLayout(context).apply {
                // Each button gets weight 1 with zero width, so they split the row evenly with a
                // 12 dp gap.
                addView(cancel, LinearLayout.LayoutParams(0, dp(context, 50), 1f).apply { marginEnd = dp(context, 12) })
                addView(proceed, LinearLayout.LayoutParams(0, dp(context, 50), 1f))
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(context, 20) },
        )
        setContentView(root)

        // The window background is transparent and its dimming is cleared because root paints its
        // own backdrop. The soft input mode keeps the keyboard hidden on open even though the
        // editor can take focus.
        window?.let { dialogWindow ->
            dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialogWindow.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
            dialogWindow.configureBottomSheetSafeArea(root, panel, dp(context, 20)) { bottom ->
                imeInset = bottom
                root.post { resize() }
            }
        }
        // Runs resize only when root's width or height actually changes, not on every layout pass.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) resize()
        }
        // Covers back presses, backdrop taps and dismissals caused by cancellation; it reports
        // false only if finish has not already reported.
        setOnDismissListener {
            if (!resolved) {
                resolved = true
                completed(false)
            }
        }
    }

    /**
     * show must run first, because the layout size and decor padding apply to the shown window.
     * MATCH_PARENT lets root cover the screen so the panel can sit at the bottom. resize is posted
     * because it returns early until root has a width.
     */
    fun open() {
        show()
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
        )
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.applyBottomSheetStatusBarStyle()
        root.post(::resize)
    }

    /**
     * resolved is set before dismiss, so the dismiss listener that dismiss triggers sees it and
     * does not also report false.
     */
    private fun finish(confirmed: Boolean) {
        if (resolved) return
        resolved = true
        dismiss()
        completed(confirmed)
    }

    private fun resize() {
        if (!isShowing || root.width == 0) return
        // For a handover the scroll area is capped at 35 percent of the root height; for example,
        // a 2000 px root gives a 700 px cap. Otherwise 24 dp is passed.
        val maximumHeight = if (handover) (root.height * 0.35f).toInt() else dp(context, 24)
        applyAdaptiveInputBottomSheetLayout(
            rootView = root,
            sheetView = panel,
            formScrollView = scroll,
            topClearance = maximumHeight,
            inputMethodBottomInset = imeInset,
        )
    }

    /**
     * Bold labels use the primary text colour and a bold typeface; others use the secondary
     * colour.
     */
    private fun label(value: String, size: Float, bold: Boolean = false): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(context.getColor(if (bold) R.color.primary_text else R.color.secondary_text))
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    companion object {
        /**
         * The multi-line editor is aligned top-start so text begins at the top. Its background
         * tint is cleared so the custom surface drawable shows as built.
         */
        private fun informationEditor(context: Context, value: String): EditText = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            gravity = Gravity.TOP or Gravity.START
            setText(value)
            tag = "collection.information.preview.text"
            textSize = 15f
            setTextColor(context.getColor(R.color.primary_text))
            setLineSpacing(dp(context, 5).toFloat(), 1f)
            setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
            backgroundTintList = null
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.card_background,
                12,
                R.color.delivery_card_border,
            )
        }

        /**
         * Resumes with the edited text on Continue and with null on Cancel or any dismissal; share
         * only selects which strings are shown. The isActive check stops a late dismissal after
         * cancellation from resuming twice.
         */
        suspend fun confirmText(context: Context, text: String, share: Boolean): String? =
            suspendCancellableCoroutine { continuation ->
                val editor = informationEditor(context, text)
                val sheet = PendingInformationPreviewSheet(
                    context = context,
                    detailView = editor,
                    title = context.getString(R.string.store_collection_preview_title),
                    notice = context.getString(
                        if (share) R.string.store_collection_preview_share_warning
                        else R.string.store_collection_preview_copy_warning,
                    ),
                    detailsTitle = context.getString(
                        if (share) R.string.store_collection_preview_share_content
                        else R.string.store_collection_preview_copy_content,
                    ),
                    continueLabel = if (share) R.string.store_collection_continue_share else R.string.store_collection_continue_copy,
                    handover = false,
                ) { confirmed ->
                    if (continuation.isActive) continuation.resume(
                        if (confirmed) editor.text.toString() else null,
                    )
                }
                continuation.invokeOnCancellation {
                    // Cancellation dismisses through the decor view's post, so the dismiss runs on
                    // that view's thread. If the window is null, nothing is dismissed.
                    sheet.window?.decorView?.post { sheet.dismiss() }
                }
                sheet.open()
            }

        /**
         * Returns true only when Continue is pressed; every other way of closing yields false.
         */
        suspend fun confirmDeliveryStart(
            activity: Activity,
            pending: PendingDeliveryHandoverPayload,
        ): Boolean = suspendCancellableCoroutine { continuation ->
            val sheet = forDeliveryStart(activity, pending) { confirmed ->
                if (continuation.isActive) continuation.resume(confirmed)
            }
            continuation.invokeOnCancellation {
                // The cancellation handler may run off the main thread, so the dismiss is sent to
                // the activity's UI thread.
                activity.runOnUiThread { sheet.dismiss() }
            }
            sheet.open()
        }

        /**
         * Lists the receipts in the Asia/Shanghai time zone. It formats the pending total into the
         * title and the receipt count into the details heading.
         */
        private fun forDeliveryStart(
            context: Context,
            pending: PendingDeliveryHandoverPayload,
            completed: (Boolean) -> Unit,
        ): PendingInformationPreviewSheet = PendingInformationPreviewSheet(
            context = context,
            detailView = DeliveryReceiptListView(context, pending.receipts, ZoneId.of("Asia/Shanghai")),
            title = context.getString(R.string.delivery_start_pending_total, pending.totalAmount),
            notice = context.getString(R.string.delivery_start_pending_message),
            detailsTitle = context.getString(R.string.delivery_start_pending_details, pending.receipts.size),
            continueLabel = R.string.delivery_start_continue,
            handover = true,
            completed = completed,
        )
    }
}
