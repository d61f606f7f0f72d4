/*
 * Shows an editable form where the user confirms the current goods, empty and money remainders
 * before a recovery analysis starts. The view is built entirely in code. Each edit rebuilds a
 * RecoveryDraft from the three inputs, reports it through onDraft, and revalidates the form.
 * Revalidation enables the start button and refreshes a hint that compares the draft with the
 * baseline. The start button passes the parsed RecoveryRemaining to onStart only when the draft
 * parses. The scroll container fills the space above a fixed bottom action bar.
 *
 * Builds a read-only screen saying the recorded data is correct, laid out as a centred vertical
 * column inside a ScrollView. The column holds a circled check mark, a headline and subtitle, a
 * white card comparing the baseline and actual goods counts, and a back button that calls onBack.
 * Only the goods field of the two RecoveryRemaining values is shown. All sizes pass through a
 * local dp helper, and every text item comes from recoveryLabel, which gives a centred TextView.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.ui.FocusedInputAwareScrollView

/**
 * The draft supplies the initial input text, and the baseline supplies the system figures shown
 * under each label.
 */
class SmartRecoveryStartView(
  context: Context,
  private val baseline: RecoveryRemaining,
  draft: RecoveryDraft,
  private val onDraft: (RecoveryDraft) -> Unit,
  private val onStart: (RecoveryRemaining) -> Unit,
) : LinearLayout(context) {

  private val blue = Color.rgb(36, 107, 234)
  private val ink = Color.rgb(20, 44, 72)
  private val muted = Color.rgb(98, 118, 142)
  /**
   * Inputs are appended in goods, empty, money order, and current() depends on that index order.
   */
  private val fields = mutableListOf<EditText>()
  private val hint = text("", 11, muted)
  private val start = Button(context)
  /**
   * Scrolling can bring the focused input into view when the owner calls
   * ensureFocusedInputVisible, for example after the keyboard resizes the window.
   */
  private val scroll = FocusedInputAwareScrollView(context).apply {
    isFillViewport = true
    setPadding(0, 0, 0, 0)
  }

  init {
    tag = "recovery.start"
    orientation = VERTICAL
    setBackgroundColor(Color.rgb(240, 246, 255))
    val root = LinearLayout(context).apply {
      orientation = VERTICAL
      // Lets the root take focus at the end of init, so no input starts focused.
      isFocusableInTouchMode = true
    }
    scroll.addView(root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    // Weight 1 with zero height makes the scroll area take all height left over after the action
    // bar.
    addView(scroll, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

    val intro = LinearLayout(context).apply {
      orientation = VERTICAL
      setPadding(dp(22), dp(18), dp(22), dp(14))
    }
    root.addView(intro, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    intro.add(text("●  DELIVERY RECALL", 11, blue))
    intro.add(text("找回遗漏的送货记录", 23, ink, bold = true), 8)
    intro.add(text("核对当前剩余，寻找可能漏记的客户", 12, muted), 6)

    val orbit = RecoveryRadarView(context).apply { preparing = true }
    intro.addView(orbit, LinearLayout.LayoutParams(dp(148), dp(148)).apply {
      gravity = Gravity.CENTER_HORIZONTAL
      topMargin = dp(18)
      bottomMargin = dp(8)
    })

    // With isFillViewport, this weighted spacer pushes the form card to the bottom when the
    // content is shorter than the screen.
    root.addView(View(context), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

    val form = LinearLayout(context).apply {
      orientation = VERTICAL
      setPadding(dp(22), dp(14), dp(22), dp(12))
      background = GradientDrawable().apply {
        setColor(Color.WHITE)
        // Only the top-left and top-right corners are rounded, giving a sheet-like card.
        cornerRadii = floatArrayOf(dp(25).toFloat(), dp(25).toFloat(), dp(25).toFloat(), dp(25).toFloat(), 0f, 0f, 0f, 0f)
      }
    }
    root.addView(form, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    val handle = View(context).apply { background = surface(Color.rgb(220, 229, 241), 2) }
    form.addView(handle, LayoutParams(dp(32), dp(3)).apply {
      gravity = Gravity.CENTER_HORIZONTAL
      bottomMargin = dp(17)
    })
    val heading = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    heading.addView(text("核对当前剩余", 17, ink, bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    heading.addView(text("已带入剩余", 11, blue))
    form.add(heading, 0)
    form.add(text("请将以下数量调整为当前实际剩余", 12, muted), 4)
    field(form, "货物数量", "系统剩余 ${baseline.goods} 箱", "箱", "goods", draft.goods, false)
    field(form, "空箱数量", "系统剩余 ${baseline.empty} 个", "个", "empty", draft.empty, false)
    // The money baseline is formatted through its draft form rather than read directly.
    field(form, "金额数量", "系统剩余 ¥${baseline.draft().money}", "元", "money", draft.money, true)
    form.add(hint, 12)

    val action = LinearLayout(context).apply {
      orientation = VERTICAL
      setPadding(dp(22), dp(4), dp(22), dp(18))
      setBackgroundColor(Color.WHITE)
    }
    addView(action, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    start.tag = "recovery.startAction"
    start.text = "开始智能找回"
    start.textSize = 16f
    start.isAllCaps = false
    start.setTextColor(Color.WHITE)
    start.minHeight = 0
    start.minimumHeight = 0
    start.setPadding(0, 0, 0, 0)
    start.stateListAnimator = null
    start.elevation = 0f
    start.background = surface(Color.rgb(36, 107, 234), 12)
    // If the draft does not parse, values() is null and the click does nothing.
    start.setOnClickListener { current().values()?.let(onStart) }
    action.add(start, heightDp = 48)
    action.add(text("停留位置 · 客户用量 · 记账记录", 11, muted, center = true), 12)
    action.add(text("本次调整仅用于分析，不修改账目", 11, muted, center = true), 7)
    // Sets the initial button state and hint from the draft before any edit happens.
    validate()
    // Moves focus away from the inputs so the form opens without an input already focused.
    root.requestFocus()
  }

  private fun field(parent: LinearLayout, name: String, before: String, unit: String, key: String, value: String, decimal: Boolean) {
    val row = LinearLayout(context).apply {
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(12), dp(10), dp(12), dp(10))
      background = surface(Color.rgb(247, 250, 255), 12).apply {
        setStroke(dp(1), Color.rgb(224, 232, 242))
      }
    }
    val labels = LinearLayout(context).apply { orientation = VERTICAL }
    labels.add(text(name, 13, ink, bold = true), 0)
    labels.add(text(before, 11, muted), 4)
    row.addView(labels, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    val input = EditText(context).apply {
      tag = "recovery.$key"
      contentDescription = name
      setText(value)
      isSingleLine = true
      textSize = 23f
      setTextColor(ink)
      gravity = Gravity.END or Gravity.CENTER_VERTICAL
      background = null
      // Only the money field accepts a decimal point; counts take whole digits.
      inputType = InputType.TYPE_CLASS_NUMBER or if (decimal) InputType.TYPE_NUMBER_FLAG_DECIMAL else 0
      setPadding(dp(4), dp(6), dp(4), dp(6))
      importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
      // Count fields advance to the next input from the keyboard, and money, the last field,
      // closes it.
      imeOptions = if (decimal) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT
    }
    fields += input
    row.addView(input, LayoutParams(dp(if (decimal) 128 else 98), dp(44)))
    row.addView(text(unit, 13, muted), LayoutParams(dp(18), ViewGroup.LayoutParams.WRAP_CONTENT))
    parent.add(row, 9)
    // The listener is attached after setText, so filling in the initial value does not fire
    // onDraft.
    input.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
      override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
      override fun afterTextChanged(value: Editable?) {
        // current() indexes all three fields, so changes before the third field is registered are
        // ignored.
        if (fields.size == 3) {
          onDraft(current())
          validate()
        }
      }
    })
  }

  private fun current() = RecoveryDraft(fields[0].text.toString(), fields[1].text.toString(), fields[2].text.toString())

  private fun validate() {
    val draft = current()
    val valid = draft.values() != null
    start.isEnabled = valid
    start.alpha = if (valid) 1f else .38f
    // The hint text comes from comparing the draft with the baseline, and it turns red while the
    // draft does not parse.
    hint.text = draft.difference(baseline)
    hint.setTextColor(if (valid) muted else Color.rgb(174, 57, 76))
  }

  fun ensureFocusedInputVisible() = scroll.ensureFocusedInputVisible()

  private fun text(value: String, size: Int, color: Int, bold: Boolean = false, center: Boolean = false) = TextView(context).apply {
    text = value
    textSize = size.toFloat()
    setTextColor(color)
    includeFontPadding = false
    if (bold) typeface = Typeface.DEFAULT_BOLD
    if (center) gravity = Gravity.CENTER
  }

  private fun LinearLayout.add(view: View, topDp: Int = 0, heightDp: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
    // Negative sizes such as WRAP_CONTENT pass through unchanged, and only non-negative dp values
    // are scaled.
    addView(view, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (heightDp >= 0) dp(heightDp) else heightDp).apply { topMargin = dp(topDp) })
  }

  private fun surface(color: Int, radius: Int) = GradientDrawable().apply {
    setColor(color)
    cornerRadius = dp(radius).toFloat()
  }

  /**
   * Adds 0.5 before truncating so the result rounds: 25 dp at density 1.5 gives 37.5 + 0.5 = 38
   * px.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()
}

internal fun recoveryCorrectView(
    context: Context,
    baseline: RecoveryRemaining,
    actual: RecoveryRemaining,
    onBack: () -> Unit
): View {
    val density = context.resources.displayMetrics.density

    // Converts dp to pixels, rounding to the nearest pixel: 22 at density 2.75 gives 60.5 + 0.5 =
    // 61.0, which becomes 61.
    fun Int.dp() = (this * density + 0.5f).toInt()

    // Negative heights are layout constants (e.g. WRAP_CONTENT) and are passed through unscaled.
    fun LinearLayout.addRecoveryView(view: View, topMargin: Int = 20, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
        addView(
            view,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (height >= 0) height.dp() else height).apply {
                // The top margin is always scaled, unlike the height, so callers pass plain dp
                // numbers such as the default 20.
                this.topMargin = topMargin.dp()
            }
        )
    }

    val primaryText = Color.rgb(20, 44, 72)
    val secondaryText = Color.rgb(98, 118, 142)
    val accent = Color.rgb(36, 107, 234)
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(22.dp(), 65.dp(), 22.dp(), 30.dp())
        setBackgroundColor(Color.rgb(240, 246, 255))
    }
    val status = recoveryLabel(context, "✓", 38, accent, bold = true)
    status.background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.TRANSPARENT)
        setStroke(2.dp(), accent)
    }
    // A fixed 64dp square keeps the OVAL stroke a true circle rather than an ellipse stretched to
    // the label's width.
    root.addView(status, LinearLayout.LayoutParams(64.dp(), 64.dp()))
    root.addRecoveryView(recoveryLabel(context, "当前记录数据正确", 23, primaryText, bold = true))
    root.addRecoveryView(
        recoveryLabel(
            context,
            "货物、空箱和现金均与系统记录一致\n无需进行智能分析",
            13,
            secondaryText
        )
    )
    val comparison = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(10.dp(), 22.dp(), 10.dp(), 22.dp())
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 14.dp().toFloat()
        }
    }
    // Each pair is a caption and a count; with two entries the row reads column, "=", column.
    listOf(
        "系统剩余" to baseline.goods,
        "实际剩余" to actual.goods
    ).forEachIndexed { index, (title, value) ->
        if (index > 0) {
            comparison.addView(
                recoveryLabel(context, "=", 20, secondaryText),
                LinearLayout.LayoutParams(24.dp(), ViewGroup.LayoutParams.WRAP_CONTENT)
            )
        }
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        column.addView(
            recoveryLabel(context, title, 12, secondaryText),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        column.addView(
            recoveryLabel(context, "$value 箱", 25, primaryText, bold = true),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 8.dp() }
        )
        // Width 0 with weight 1 splits the space left after the fixed 24dp separator equally
        // between the two columns.
        comparison.addView(
            column,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
    }
    root.addRecoveryView(comparison)
    root.addRecoveryView(
        Button(context).apply {
            text = "返回核对"
            textSize = 16f
            setTextColor(Color.WHITE)
            isAllCaps = false
            // Clears the platform button's minimum sizes, shadow, press animation and padding so
            // that the 48dp height and the rounded accent background alone set its look.
            minHeight = 0
            minimumHeight = 0
            stateListAnimator = null
            elevation = 0f
            setPadding(0, 0, 0, 0)
            background = GradientDrawable().apply {
                setColor(accent)
                cornerRadius = 12.dp().toFloat()
            }
            setOnClickListener { onBack() }
        },
        height = 48
    )
    return ScrollView(context).apply {
        // Stretches the column to at least the viewport height so the tinted background fills
        // short screens while long content still scrolls.
        isFillViewport = true
        addView(root)
    }
}

/**
 * Sizes are given in sp because the textSize setter takes scaled pixels; bold swaps the typeface
 * only when requested.
 */
private fun recoveryLabel(
    context: Context,
    text: String,
    size: Int,
    color: Int,
    bold: Boolean = false
) = TextView(context).apply {
    setText(text)
    textSize = size.toFloat()
    gravity = Gravity.CENTER
    setTextColor(color)
    if (bold) typeface = Typeface.DEFAULT_BOLD
}
