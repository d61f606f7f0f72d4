/*
 * Shows a bottom-sheet dialog that lists the deliveries already made to one customer on this trip,
 * with totals, and asks whether to deliver again. showSheet fills the views from a
 * DeliveryRepeatReminderModel and stores two callbacks. Cancel (button, backdrop tap, back press
 * or a downward drag) and continue both end in a dismiss. The dismiss listener runs exactly one of
 * the stored callbacks and then clears them. resize caps the panel height whenever the root size
 * or the safe area changes, and safeAreaChanged receives true after showing and false on dismiss.
 *
 * Builds the repeat-delivery reminder model. Each previous delivery that passes validation becomes
 * one display record, with a local completion time, collection amounts and merged remarks.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.DeliveryCompletionContextPayload
import com.zendalia.deviceinfo.data.validatedPreviousDeliveries
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class DeliveryRepeatReminderSheet(
    context: Context,
    private val safeAreaChanged: (Boolean) -> Unit,
) : Dialog(context) {
    private val panel: LinearLayout
    private val root: FrameLayout
    private val scroll: FocusedInputAwareScrollView
    /**
     * Vertical list of record views, rebuilt on every showSheet and hosted inside scroll so long
     * histories scroll instead of growing the panel.
     */
    private val records = column()
    private val customer = text("", 17f).apply { setTypeface(typeface, Typeface.BOLD) }
    private val count = text("", 12f, "#275D99").apply {
        setPadding(dp(7), dp(2), dp(7), dp(2))
        background = surface("#EDF4FE", 4)
    }
    private val totalBoxes = text("", 15f).apply { setTypeface(typeface, Typeface.BOLD) }
    private val totalAmount = text("", 16f, "#168C85").apply { setTypeface(typeface, Typeface.BOLD) }
    /**
     * Held until the dismiss listener runs, then reset to no-ops so a later dismiss cannot fire a
     * stale callback.
     */
    private var onContinue: () -> Unit = {}
    private var onCancel: () -> Unit = {}
    /**
     * Set only by proceed; the dismiss listener reads it to choose onContinue over onCancel.
     */
    private var continueRequested = false
    /**
     * Once cancel or proceed has started, further taps are ignored until the next showSheet resets
     * this, so a double tap cannot close twice or switch the outcome.
     */
    private var closing = false
    /**
     * Raw screen Y recorded at ACTION_DOWN on the handle or header; dragHeader compares it with
     * the release position.
     */
    private var dragStart = 0f

    init {
        scroll = FocusedInputAwareScrollView(context).apply {
            tag = "delivery.repeat.scroll"
            isFillViewport = false
            setPadding(0, 0, 0, 0)
            addView(records, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        panel = column().apply {
            tag = "delivery.repeat.panel"
            setPadding(dp(18), dp(10), dp(18), dp(12))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so
                // only the top corners are rounded, matching a sheet anchored to the bottom edge.
                cornerRadii = floatArrayOf(dp(18).toFloat(), dp(18).toFloat(), dp(18).toFloat(), dp(18).toFloat(), 0f, 0f, 0f, 0f)
            }
            // Consumes taps on the panel so they never reach root's click listener, which would
            // cancel the sheet.
            isClickable = true
            addView(View(context).apply {
                background = surface("#D4DEE9", 2)
                setOnTouchListener(::dragHeader)
            }, LinearLayout.LayoutParams(dp(32), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(19)
            })
            addView(header(), full())
            addView(row().apply {
                addView(customer, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(count, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(10) })
            }, full(20).apply { bottomMargin = dp(18) })
            addView(scroll, full())
            addView(View(context).apply { background = surface("#E6EDF4") }, LinearLayout.LayoutParams(MATCH_PARENT, dp(1)).apply {
                topMargin = dp(15)
            })
            addView(row().apply {
                addView(text("本趟累计送货", 12f, "#5B708B"))
                addView(totalBoxes, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(8) })
                // Zero-width weighted spacer that pushes totalAmount to the end of the row.
                addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
                addView(totalAmount)
            }, full(14))
            addView(row().apply {
                addView(
                    DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, primary = false) { cancel() }
                        .apply { tag = "delivery.repeat.cancel" },
                    LinearLayout.LayoutParams(0, dp(50), 1f),
                )
                addView(
                    DialogVisualStyle.createActionButton(context, R.string.delivery_repeat_continue, R.color.accent, primary = true) {
                        proceed()
                    }.apply { tag = "delivery.repeat.continue" },
                    LinearLayout.LayoutParams(0, dp(50), 1f).apply { marginStart = dp(12) },
                )
            }, full(20))
        }
        root = FrameLayout(context).apply {
            setBackgroundColor(Color.parseColor("#70102A43"))
            // Any tap on the translucent area outside the panel cancels.
            setOnClickListener { cancel() }
            addView(panel, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
            // Resizes only when the root's size actually changes, and posts the call so it runs
            // after the current layout pass.
            addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    post(::resize)
                }
            }
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        setCancelable(true)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The window dim is turned off because root paints its own translucent backdrop.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            configureBottomSheetSafeArea(root, panel, dp(12)) { root.post(::resize) }
        }
        setOnDismissListener {
            safeAreaChanged(false)
            // The action is captured before the fields are reset and runs last, so a callback that
            // calls showSheet again installs fresh callbacks that this reset does not wipe.
            val action = if (continueRequested) onContinue else onCancel
            onCancel = {}
            onContinue = {}
            continueRequested = false
            action()
        }
    }

    fun showSheet(
        model: DeliveryRepeatReminderModel,
        continueAction: () -> Unit,
        cancelAction: () -> Unit,
    ) {
        // While the sheet is open, a second call is ignored and the first call's callbacks stay in
        // place.
        if (isShowing) return
        // An empty record list throws IllegalArgumentException.
        require(model.records.isNotEmpty())
        closing = false
        continueRequested = false
        this.onContinue = continueAction
        this.onCancel = cancelAction
        customer.text = model.customer
        count.text = context.getString(R.string.delivery_repeat_count, model.records.size)
        records.removeAllViews()
        // Every record except the last gets the connector line; with three records, indices 0 and
        // 1 get it and index 2 does not.
        model.records.forEachIndexed { index, record ->
            records.addView(record(record, index != model.records.lastIndex), full())
        }
        // Boxes are summed as Long so a large total cannot overflow Int.
        totalBoxes.text = context.getString(R.string.delivery_repeat_boxes, model.records.sumOf { it.boxes.toLong() })
        totalAmount.text = deliveryCardMoney(model.records.sumOf { it.amount })
        // The window layout below is applied after show, once the window exists.
        super.show()
        safeAreaChanged(true)
        window?.apply {
            setLayout(MATCH_PARENT, MATCH_PARENT)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle()
        }
        // Posted so resize sees the measured root size; the scroll returns to the top because the
        // records were just replaced.
        root.post {
            resize()
            scroll.scrollTo(0, 0)
        }
    }

    /**
     * Back press, backdrop tap and the cancel button all arrive here; super.cancel dismisses with
     * continueRequested still false, so onCancel runs.
     */
    override fun cancel() {
        if (closing) return
        closing = true
        super.cancel()
    }

    private fun proceed() {
        if (closing) return
        closing = true
        continueRequested = true
        dismiss()
    }

    /**
     * Example: root height 2000 px with a 100 px status bar gives a maximum panel height of 1615
     * px (85% of 1900), so 2000 - 1615 = 385 is passed as the offset.
     */
    private fun resize() {
        // Does nothing until the sheet is showing and the root has been measured.
        if (!isShowing || root.width <= 0 || root.height <= 0) return
        // On API 30 and above the status-bar inset is read by type; older versions use the stable
        // top inset. Missing insets count as 0.
        val statusBarHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.rootWindowInsets?.getInsets(WindowInsets.Type.statusBars())?.top ?: 0
        } else {
            @Suppress("DEPRECATION")
            root.rootWindowInsets?.stableInsetTop ?: 0
        }
        // The panel may take at most 85% of the height below the status bar.
        root.applyAdaptiveInputBottomSheetLayout(
            panel,
            scroll,
            root.height - ((root.height - statusBarHeight) * 0.85f).toInt(),
            0,
        )
    }

    /**
     * Only the net distance between down and up counts; MOVE events are ignored. A drop of more
     * than 48 dp cancels, while a shorter or upward drag counts as a click. Returning true claims
     * the gesture, so the matching ACTION_UP is delivered.
     */
    private fun dragHeader(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> dragStart = event.rawY
            MotionEvent.ACTION_UP -> if (event.rawY - dragStart > dp(48)) cancel() else view.performClick()
        }
        return true
    }

    /**
     * The whole header row shares the handle's drag-to-dismiss behaviour.
     */
    private fun header(): LinearLayout = row().apply {
        setOnTouchListener(::dragHeader)
        addView(FrameLayout(context).apply {
            background = surface("#FFF1D8", 10)
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_management_history)
                imageTintList = ColorStateList.valueOf(Color.parseColor("#B56B16"))
            }, FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(34), dp(34)))
        addView(column().apply {
            addView(text("本趟已送货", 20f).apply {
                tag = "delivery.repeat.title"
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(text("确认是否再次给该客户送货", 12f, "#6B7F99"), full(4))
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
            marginStart = dp(10)
        })
    }

    /**
     * Builds one timeline entry: a dot at the left and the record column offset to its right. When
     * continued, a vertical line starts at the dot and runs through the bottom margin toward the
     * next entry.
     */
    private fun record(item: DeliveryRepeatRecord, continued: Boolean) = FrameLayout(context).apply {
        if (continued) {
            addView(View(context).apply { background = surface("#DCE5EE") }, FrameLayout.LayoutParams(dp(1), MATCH_PARENT).apply {
                leftMargin = dp(5)
                topMargin = dp(10)
            })
        }
        addView(View(context).apply { background = surface("#5B8BC5", 4) }, FrameLayout.LayoutParams(dp(7), dp(7)).apply {
            leftMargin = dp(2)
            topMargin = dp(7)
        })
        addView(column().apply {
            tag = "delivery.repeat.record"
            addView(row().apply {
                addView(text("${item.time} 已送达", 13f).apply { setTypeface(typeface, Typeface.BOLD) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // Status text uses one ink for the PENDING tone and another for every other tone.
                addView(text(item.status.primary, 12f, if (item.status.tone == CompletedCollectionTone.PENDING) "#9C641E" else "#16805F"))
            })
            addView(text("送货 ${item.boxes} 箱    回空箱 ${item.empties} 个", 13f, "#203A57"), full(4))
            addView(row().apply {
                addView(text(item.amountLabel, 12f, "#5B708B"), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(text(deliveryCardMoney(item.amount), 14f).apply { setTypeface(typeface, Typeface.BOLD) })
            }, full(3))
            // The remark line is added only when the remark has visible text.
            if (item.remark.isNotBlank()) addView(text("备注：${item.remark}", 12f, "#6B7F99"), full(7))
        }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            leftMargin = dp(21)
            bottomMargin = if (continued) dp(18) else 0
        })
    }

    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    private fun row() = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }

    /**
     * Font padding is disabled so the small dp margins between texts are the only spacing.
     */
    private fun text(value: String, size: Float, ink: String = "#102A43") = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(Color.parseColor(ink))
        includeFontPadding = false
    }

    private fun surface(fill: String, radius: Int = 0) = GradientDrawable().apply {
        setColor(Color.parseColor(fill))
        cornerRadius = dp(radius).toFloat()
    }

    /**
     * Full-width, wrap-height params whose top margin is given in dp.
     */
    private fun full(top: Int = 0) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(top) }

    /**
     * Delegates to the Context.dp extension so every size in the sheet uses the same conversion.
     */
    private fun dp(value: Int) = context.dp(value)
}

internal fun DeliveryCompletionContextPayload.repeatReminderModel(): DeliveryRepeatReminderModel {
    val records = validatedPreviousDeliveries().map { card ->
        val completedAt = Instant.parse(card.completedAt).atZone(ZoneId.systemDefault())
        // The time is shown in the device's zone. It shows only HH:mm when the local date equals
        // businessDate, and adds the month and day otherwise.
        val dateFormatter = if (completedAt.toLocalDate() == LocalDate.parse(businessDate)) {
            DateTimeFormatter.ofPattern("HH:mm")
        } else {
            DateTimeFormatter.ofPattern("MM-dd HH:mm")
        }
        val collection = card.toHomeCompletedRecord().toCollectionCard()
        // Remarks are trimmed, blanks are dropped and repeats removed, then joined with a
        // full-width semicolon, so [" a", "", "a"] yields "a".
        DeliveryRepeatRecord(
            time = completedAt.format(dateFormatter),
            boxes = card.deliveredBoxes,
            empties = card.returnedEmptyBoxes,
            amount = collection.amount,
            amountLabel = collection.amountLabel.replace("本次应收", "应收金额"),
            status = collection.completedCollectionStatus(),
            remark = listOf(card.completionRemark, card.emptyBoxRemark, card.amountRemark)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .joinToString("；"),
        )
    }
    // Throws IllegalArgumentException when no previous delivery passes validation.
    require(records.isNotEmpty())
    return DeliveryRepeatReminderModel(customer = customerName, records = records)
}
