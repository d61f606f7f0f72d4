/*
 * Shows a dialog with a bottom-anchored sheet: a title, a subtitle, a horizontally scrolling row
 * of icon options, an optional notice and a cancel button, over a translucent full-screen
 * backdrop. showOptions fills the row, stores the selection callback and shows the dialog if it is
 * hidden. After layout, resizeOptions widens the cells to share the available width. Dismissal
 * clears the callback and options and reports the safe area as hidden through
 * onBottomSafeAreaVisibilityChanged.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R

class IconChoiceBottomSheet(
    context: Context,
    titleRes: Int,
    private val tagPrefix: String,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit
) : Dialog(context) {
    private val sheet: LinearLayout
    private val destination: TextView
    private val notice: TextView
    private val options: LinearLayout
    private val horizontalScroll: HorizontalScrollView
    private val verticalScroll: ScrollView
    private val root: FrameLayout
    /**
     * Option click listeners read this at click time, so they always call the latest showOptions
     * callback, and after dismissal they do nothing.
     */
    private var selectApp: (IconChoiceItem) -> Unit = {}
    private var currentApps: List<IconChoiceItem> = emptyList()

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        notice = TextView(context).apply {
            textSize = 13f
            setTextColor(context.getColor(R.color.secondary_text))
            setPadding(0, context.dp(12), 0, 0)
            // A polite live region lets screen readers announce new notice text without
            // interrupting current speech.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            visibility = View.GONE
        }
        destination = TextView(context).apply {
            textSize = 15f
            setTextColor(context.getColor(R.color.secondary_text))
            setPadding(0, context.dp(6), 0, context.dp(18))
        }
        options = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The tag prefix makes the row and each option findable by tag.
            tag = "$tagPrefix-options"
        }
        horizontalScroll = HorizontalScrollView(context).apply {
            isFillViewport = true
            isHorizontalScrollBarEnabled = true
            // 选项数量不固定，水平容器按内容宽度承载全部选项。
            addView(options, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
        sheet = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(20), context.dp(20), context.dp(20), context.dp(12))
            background = GradientDrawable().apply {
                setColor(context.getColor(R.color.card_background))
                val radius = context.dp(22).toFloat()
                // Only the first four values, the top corners, are rounded; the bottom corners
                // stay square because the sheet sits on the bottom edge.
                cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
            }
            // Making the sheet clickable consumes taps inside it, so they do not reach the root's
            // click listener, which cancels the dialog.
            isClickable = true
            addView(TextView(context).apply { setText(titleRes); textSize = 21f; setTypeface(typeface, Typeface.BOLD); setTextColor(context.getColor(R.color.primary_text)) })
            addView(destination, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(horizontalScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(notice, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(
                DialogVisualStyle.createSingleActionButton(context, R.string.action_cancel) { cancel() },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = context.dp(18)
                }
            )
        }
        verticalScroll = ScrollView(context).apply {
            isFillViewport = false
            isVerticalScrollBarEnabled = false
            addView(sheet, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
        root = FrameLayout(context).apply {
            // 点击背景视为用户取消。
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            setOnClickListener { cancel() }
            addView(verticalScroll, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            ))
        }
        setContentView(root)
        setCancelable(true)
        // Runs on cancel as well as dismiss, dropping the stored items and callback so a later
        // showOptions starts clean.
        setOnDismissListener {
            selectApp = {}
            currentApps = emptyList()
            options.removeAllViews()
            onBottomSafeAreaVisibilityChanged(false)
        }
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            configureBottomSheetSafeArea(root, sheet, context.dp(12))
        }
        // Only a width change triggers a resize; height-only changes leave the cells alone.
        horizontalScroll.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            // 宽度变化后重新计算选项列宽。
            if (right - left != oldRight - oldLeft) resizeOptions()
        }
    }

    fun showOptions(
        subtitle: String,
        apps: List<IconChoiceItem>,
        onSelect: (IconChoiceItem) -> Unit
    ) {
        destination.text = subtitle
        notice.visibility = View.GONE
        currentApps = apps
        selectApp = onSelect
        options.removeAllViews()
        apps.forEach { app ->
            options.addView(createOption(app), LinearLayout.LayoutParams(context.dp(80), ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Re-calling while the sheet is showing only refreshes its content; the safe-area callback
        // reports true only when the dialog is actually shown.
        if (!isShowing) {
            show()
            onBottomSafeAreaVisibilityChanged(true)
            // A full-screen window with no decor padding lets the backdrop cover everything and
            // lets bottom gravity place the sheet at the screen edge.
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            window?.decorView?.setPadding(0, 0, 0, 0)
        }
        // Posting defers the resize until the scroll view has a measured width, then returns the
        // row to its first option.
        horizontalScroll.post {
            resizeOptions()
            horizontalScroll.scrollTo(0, 0)
        }
    }

    fun updateSubtitle(message: String) { destination.text = message }

    /**
     * Prominent notices are larger, bold and accent-coloured; ordinary ones use the secondary
     * style, and either kind becomes visible.
     */
    fun showNotice(message: String, prominent: Boolean = false) {
        notice.text = message
        notice.textSize = if (prominent) 15f else 13f
        notice.setTextColor(context.getColor(if (prominent) R.color.accent else R.color.secondary_text))
        notice.setTypeface(Typeface.create(notice.typeface, if (prominent) Typeface.BOLD else Typeface.NORMAL))
        notice.visibility = View.VISIBLE
    }

    /**
     * Each cell takes the larger of a font-scaled minimum and an equal share of the scroll width.
     * With a width of 1000 and 4 items, a share is 250, so a smaller minimum gives cells 250 wide
     * that fill the row. With 20 items, a share is 50, so cells fall back to the minimum and the
     * row scrolls. A font scale below 1 is raised to 1, so the minimum never drops below the 80
     * base. Empty lists return early, which also avoids dividing by zero.
     */
    private fun resizeOptions() {
        if (currentApps.isEmpty()) return
        val fontScale = context.resources.configuration.fontScale.coerceAtLeast(1f)
        val minimumCellWidth = context.dp((80 * fontScale).toInt())
        val visibleSlotWidth = horizontalScroll.width / currentApps.size
        val cellWidth = maxOf(minimumCellWidth, visibleSlotWidth)
        for (index in 0 until options.childCount) {
            options.getChildAt(index).layoutParams =
                LinearLayout.LayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * The cell carries the content description, while its icon and label are hidden from
     * accessibility, so a screen reader reads each option as one item.
     */
    private fun createOption(app: IconChoiceItem): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(context.dp(4), context.dp(8), context.dp(4), context.dp(8))
        isClickable = true
        isFocusable = true
        tag = "$tagPrefix-app:${app.id}"
        contentDescription = app.title
        // Uses the theme's selectable background as a touch-feedback foreground, then recycles the
        // typed array after reading it.
        context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground)).also { styledAttributes ->
            foreground = styledAttributes.getDrawable(0)
            styledAttributes.recycle()
        }
        addView(ImageView(context).apply { setImageDrawable(app.icon); scaleType = ImageView.ScaleType.FIT_CENTER; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(context.dp(48), context.dp(48)))
        addView(TextView(context).apply { text = app.title; textSize = 14f; gravity = Gravity.CENTER; setTextColor(context.getColor(R.color.primary_text)); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = context.dp(8) })
        setOnClickListener { selectApp(app) }
    }

}
