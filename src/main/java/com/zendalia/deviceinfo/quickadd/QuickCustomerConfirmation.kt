/*
 * Builds and shows a bottom-sheet confirmation dialog that either adds a customer or starts,
 * re-starts or advances a task for today, and runs a callback only when the user confirms. Whether
 * a task context is passed picks the icon, the wording, the view tags and which fact rows appear.
 * The constructor builds the whole view tree: a scrollable panel, a row of two buttons and a
 * full-screen scrim. onStart stretches the window to the full screen with bottom gravity. Every
 * button and scrim tap goes through finish, which is guarded by one shared flag so the dialog
 * closes once.
 */
package com.zendalia.deviceinfo.quickadd

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.CustomerQuickTaskContext
import com.zendalia.deviceinfo.ui.DialogVisualStyle
import com.zendalia.deviceinfo.ui.configureBottomSheetSafeArea
import com.zendalia.deviceinfo.ui.dp

/**
 * The constructor builds everything, so customerName and business are read only here; confirmed
 * runs only from the primary button.
 */
internal class QuickCustomerConfirmation(
    context: Context,
    customerName: String,
    business: String,
    private val task: CustomerQuickTaskContext? = null,
    private val confirmed: () -> Unit,
) : Dialog(context) {
    private val ink = context.getColor(R.color.primary_text)
    private val muted = context.getColor(R.color.secondary_text)
    private val blue = Color.rgb(22, 91, 153)
    /**
     * Every tagged view gets this prefix, so the two modes are told apart by tag, for example
     * "quick.task.confirmation.title".
     */
    private val prefix = if (task == null) "quick.create.confirmation" else "quick.task.confirmation"
    /**
     * One-shot guard read and set by finish, so a double tap or a cancel followed by confirm can't
     * fire twice.
     */
    private var finished = false

    init {
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), 0, dp(4), 0)
        }
        val action = ImageView(context).apply {
            setImageResource(if (task == null) R.drawable.ic_action_add_customer else R.drawable.ic_quick_task_confirm)
            setColorFilter(blue)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            setPadding(dp(13), dp(13), dp(13), dp(13))
            background = rounded(Color.rgb(238, 245, 252), 18)
        }
        panel.addView(action, LinearLayout.LayoutParams(dp(54), dp(54)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        // The same precedence is used for the subtitle and the button text: no task means adding a
        // customer, then action "ADVANCE", then doneToday, then a plain start.
        panel.addView(label(
            if (task == null) "添加这位客户？"
            else if (task.action == "ADVANCE") "提前${business}任务？"
            else if (task.doneToday) "重新发起${business}？"
            else "发起${business}任务？",
            21f,
            ink,
            true,
        ).apply { tag = "$prefix.title" }, panelLayout(top = 17))
        panel.addView(label(
            if (task == null) "同时发起今天的${business}任务"
            else if (task.action == "ADVANCE") "将预约任务调整至今天"
            else if (task.doneToday) "再次加入今天的${business}列表"
            else "加入今天的${business}列表",
            13f,
            muted,
        ), panelLayout(top = 5))
        panel.addView(label(customerName, 24f, ink, true).apply { tag = "$prefix.name" }, panelLayout(top = 25))
        // The last-completed-date row appears only in task mode.
        if (task != null) panel.addView(historyLabel(business), panelLayout(top = 8))
        panel.addView(viewLine(), panelLayout(top = 20).apply { height = dp(1) })
        // Task mode shows a date and box-count pair; create mode shows a fixed count of 1 box.
        panel.addView(if (task != null) {
            taskFacts()
        } else {
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(14), dp(16), dp(14))
                // Zero width with weight 1 lets the caption take the free width, which pushes the
                // count to the end of the row.
                addView(label("预计数量", 14f, muted).apply { gravity = Gravity.START }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(LinearLayout(context).apply {
                    gravity = Gravity.BOTTOM
                    addView(label("1", 30f, blue, true))
                    addView(label("箱", 13f, muted), LinearLayout.LayoutParams(-2, -2)
                        .apply { marginStart = dp(6); bottomMargin = dp(4) })
                })
            }
        }, panelLayout())
        panel.addView(viewLine(), panelLayout().apply { height = dp(1) })
        // A notice appears only for an advance or a repeat. ADVANCE wins if both hold and gets the
        // blue styling; the repeat case gets amber.
        if (task != null && (task.action == "ADVANCE" || task.doneToday)) {
            val advance = task.action == "ADVANCE"
            val message = if (advance) {
                // A blank scheduled date shows a placeholder instead of an empty date.
                val original = task.scheduledDate.ifBlank { "日期暂未提供" }
                "原预约：$original。确认后提前至今天，并置顶任务。"
            } else {
                "今天已有${business}记录，请确认是否再次发起。"
            }
            panel.addView(label(message, 13f, if (advance) blue else Color.rgb(136, 86, 8)).apply {
                tag = "$prefix.notice"
                gravity = Gravity.START
                setPadding(dp(12), dp(11), dp(12), dp(11))
                background = rounded(if (advance) Color.rgb(238, 245, 252) else Color.rgb(255, 247, 232), 10)
            }, panelLayout(top = 16))
        }
        val scroll = QuickConfirmationScroll(context).apply {
            isFillViewport = false
            addView(panel, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ))
        }
        val actions = LinearLayout(context)
        val cancel = DialogVisualStyle.createActionButton(
            context,
            R.string.action_cancel,
            R.color.accent,
            false,
        ) { finish(false) }.also { it.tag = "$prefix.cancel" }
        val primary = DialogVisualStyle.createActionButton(
            context,
            android.R.string.ok,
            R.color.accent,
            true,
        ) { finish(true) }.apply {
            text = if (task == null) "确认添加"
            else if (task.action == "ADVANCE") "提前至今天"
            else if (task.doneToday) "重新发起"
            else "发起任务"
            // This replaces the background from createActionButton, so the primary button is
            // always a solid blue rounded rectangle.
            background = rounded(blue, 12)
            tag = "$prefix.confirm"
        }
        listOf(cancel, primary).forEach { button ->
            button.stateListAnimator = null
            button.elevation = 0f
        }
        actions.addView(cancel, LinearLayout.LayoutParams(0, dp(50), 1f))
        actions.addView(primary, LinearLayout.LayoutParams(0, dp(50), 1f).apply { marginStart = dp(12) })

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = prefix
            setPadding(dp(18), dp(26), dp(18), dp(12))
            background = rounded(context.getColor(R.color.card_background), 22).apply {
                val value = dp(22).toFloat()
                // cornerRadii holds x,y pairs in the order top-left, top-right, bottom-right,
                // bottom-left. Only the top corners are rounded because the card sits on the
                // bottom edge.
                cornerRadii = floatArrayOf(value, value, value, value, 0f, 0f, 0f, 0f)
            }
            // Consuming clicks on the card keeps taps inside it from reaching root's listener,
            // which would cancel.
            isClickable = true
            addView(scroll, panelLayout().apply { weight = 1f })
            addView(actions, panelLayout(top = 25))
        }
        val root = FrameLayout(context).apply {
            // root draws its own translucent scrim. Tapping it cancels through finish(false), so
            // confirmed is not called.
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            setOnClickListener { finish(false) }
            addView(container, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
        // This must come before setContentView; Android rejects feature requests once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        window?.let { target ->
            target.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Dimming is cleared because root already draws the scrim.
            target.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            target.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            target.configureBottomSheetSafeArea(root, container, dp(12))
        }
        // Re-applies system bar and cutout insets as card margins after each layout. For example,
        // a 48px top inset gives topMargin 48 + dp(8).
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            ViewCompat.getRootWindowInsets(root)
                ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
                ?.let { safe ->
                    val params = container.layoutParams as FrameLayout.LayoutParams
                    val targetTop = safe.top + dp(8)
                    // Assigning layoutParams requests a new layout, which fires this listener
                    // again. Comparing first stops an endless loop.
                    if (params.topMargin != targetTop || params.leftMargin != safe.left ||
                        params.rightMargin != safe.right
                    ) {
                        params.setMargins(safe.left, targetTop, safe.right, 0)
                        container.layoutParams = params
                    }
                }
        }
        // Back and outside cancels go through Dialog itself and bypass finish, so they also never
        // call confirmed.
        setCancelable(true)
        setCanceledOnTouchOutside(true)
    }

    override fun onStart() {
        super.onStart()
        window?.apply {
            // A full-screen window lets root's scrim cover the screen while the card sits at the
            // bottom.
            setLayout(-1, -1)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
        }
    }

    /**
     * A null lastCompletedDate and a blank one show different placeholder texts.
     */
    private fun historyLabel(business: String): TextView {
        val date = task?.lastCompletedDate?.let {
            it.ifBlank { "暂无记录" }
        } ?: "暂未获取"
        val prefixText = "上次${business}日期　"
        return label("$prefixText$date", 13f, muted).apply {
            tag = "$prefix.lastDate"
            // The plain text set by label is replaced with a span that colors only the date, from
            // the end of the prefix to the end, in ink; the prefix stays muted.
            text = SpannableString("$prefixText$date").apply {
                setSpan(
                    ForegroundColorSpan(ink),
                    prefixText.length,
                    length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
    }

    /**
     * Builds the task-mode pair: a fixed "today" date on the left and the box estimate on the
     * right, split by a 1dp×55dp divider.
     */
    private fun taskFacts(): LinearLayout {
        return LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(16), 0, dp(16))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                addView(label("任务日期", 13f, muted))
                addView(label("今天", 24f, ink, true), panelLayout(top = 7))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(viewLine(), LinearLayout.LayoutParams(dp(1), dp(55)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                addView(label("预计数量", 13f, muted))
                addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER
                    // A null estimate becomes 1 and zero or negative values are raised to 1, so 0
                    // shows "1" and 3 shows "3".
                    addView(label((task?.estimatedBoxes ?: 1).coerceAtLeast(1).toString(), 24f, blue, true).apply {
                        tag = "$prefix.estimatedBoxes"
                    })
                    addView(label("箱", 13f, muted), LinearLayout.LayoutParams(-2, -2).apply {
                        marginStart = dp(6)
                    })
                }, panelLayout(top = 7))
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    /**
     * Returns early if the dialog has already finished or is not showing. The dialog is dismissed
     * before confirmed runs, so the callback sees it already closed.
     */
    private fun finish(confirm: Boolean) {
        if (finished || !isShowing) return
        finished = true
        dismiss()
        if (confirm) confirmed()
    }

    /**
     * Every label is centered and drops font padding so the dp margins set spacing exactly. Bold
     * keeps the current typeface family.
     */
    private fun label(value: String, size: Float, color: Int, bold: Boolean = false) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            gravity = Gravity.CENTER
            includeFontPadding = false
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private fun viewLine() = View(context).apply {
        setBackgroundColor(context.getColor(R.color.dialog_secondary_border))
    }

    /**
     * Full width and wrapped height, with top given in dp: top = 17 becomes dp(17) pixels.
     */
    private fun panelLayout(top: Int = 0) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) }
    /**
     * radius is in dp and converted to pixels, so rounded(blue, 12) rounds all corners by dp(12).
     */
    private fun rounded(color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
    }
}

/**
 * Keeps prompt-scale sheets fixed. Only a taller-than-viewport sheet scrolls.
 */
private class QuickConfirmationScroll(context: Context) : ScrollView(context) {
    /**
     * When called, this ignores the parent's height spec and caps the child at 74% of the physical
     * screen height, AT_MOST. On a 2000px-tall display the cap is 1480px; the child may be
     * shorter.
     */
    override fun measureChild(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) =
        super.measureChild(
            child,
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(
                (android.content.res.Resources.getSystem().displayMetrics.heightPixels * 0.74f).toInt(),
                MeasureSpec.AT_MOST,
            ),
        )
}
