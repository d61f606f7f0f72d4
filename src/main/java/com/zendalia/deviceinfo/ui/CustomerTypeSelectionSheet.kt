/*
 * Shows a dialog laid out as a bottom sheet that lists customer business types, with a title and a
 * cancel button. Tapping a row records the type and dismisses the dialog. The dismiss listener
 * then reports the safe area as hidden, calls onDismissed, and only after that passes any recorded
 * type to onSelected. Cancelling through the backdrop, the back key or the cancel button leaves
 * nothing recorded, so onSelected is not called. Callers open it with open() rather than show(),
 * because open() also reports the safe area as visible and stretches the window to full screen.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R

class CustomerTypeSelectionSheet(
    context: Context,
    types: List<CustomerBusinessType>,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onSelected: (CustomerBusinessType) -> Unit,
    onDismissed: () -> Unit
) : Dialog(context) {
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(context, 20), dp(context, 12), dp(context, 20), dp(context, 12))
        // cornerRadii takes four x/y pairs clockwise from the top-left, so only the two top
        // corners are rounded.
        background = GradientDrawable().apply { setColor(context.getColor(R.color.card_background)); cornerRadii = floatArrayOf(dp(context, 22).toFloat(), dp(context, 22).toFloat(), dp(context, 22).toFloat(), dp(context, 22).toFloat(), 0f, 0f, 0f, 0f) }
        // Being clickable makes the panel consume its own taps, so they never reach the root's
        // cancel listener.
        isClickable = true
    }
    /**
     * Full-window translucent backdrop: a tap outside the panel cancels the dialog. The
     * bottom-gravity ScrollView anchors the panel to the bottom and lets it scroll if it is taller
     * than the window.
     */
    private val root = FrameLayout(context).apply {
        tag = "customer-type-sheet"; setBackgroundColor(Color.argb(92, 16, 42, 67)); setOnClickListener { cancel() }
        addView(ScrollView(context).apply { isVerticalScrollBarEnabled = false; addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }
    /**
     * The type to hand to onSelected once dismissal finishes; it stays null on cancel.
     */
    private var selectedType: CustomerBusinessType? = null
    /**
     * Set by the first row tap, so a second tap made before the dialog closes cannot replace the
     * choice.
     */
    private var selected = false

    init {
        // requestWindowFeature has to run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); setContentView(root); setCancelable(true)
        panel.addView(View(context).apply { background = BusinessVisualStyle.createSurface(context, R.color.page_section_divider, 3) }, LinearLayout.LayoutParams(dp(context, 34), dp(context, 4)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(context, 20) })
        panel.addView(TextView(context).apply { setText(R.string.customer_create_title); textSize = 20f; setTypeface(typeface, Typeface.BOLD); setTextColor(context.getColor(R.color.primary_text)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(context, 12) })
        // Rows follow the enum's declaration order rather than the order of types, and a duplicate
        // in types yields one row. An empty list leaves only the title and the cancel button.
        CustomerBusinessType.entries.filter { it in types }.forEachIndexed { index, type ->
            if (index > 0) panel.addView(View(context).apply { setBackgroundColor(context.getColor(R.color.page_section_divider)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1)).apply { marginStart = dp(context, 57) })
            panel.addView(option(type))
        }
        panel.addView(com.zendalia.deviceinfo.ui.DialogVisualStyle.createSingleActionButton(context, R.string.action_cancel) { cancel() }.apply {
            tag = "customer-type-cancel"
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 12) })
        (window)?.apply {
            // The window itself is transparent and undimmed because root paints its own backdrop.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            configureBottomSheetSafeArea(this, root, panel, dp(context, 12))
        }
        // Runs on every dismissal, including cancel, so the safe area is always reported as
        // hidden; the selection is delivered last, after the dialog has gone.
        setOnDismissListener {
            onBottomSafeAreaVisibilityChanged(false)
            onDismissed()
            selectedType?.let(onSelected)
        }
    }

    fun open() {
        // The layout is set after show() so the window fills the screen and root's backdrop covers
        // all of it; the decor padding is cleared so the backdrop reaches the edges.
        show(); onBottomSafeAreaVisibilityChanged(true); window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
    }

    private fun option(type: CustomerBusinessType): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(context, 76); setPadding(0, dp(context, 13), 0, dp(context, 13))
        // Gives tags such as "customer-type-delivery".
        tag = "customer-type-${type.name.lowercase()}"
        // The label is set on the row, and each child opts out of accessibility, so a screen
        // reader announces the row as one item.
        contentDescription = context.getString(if (type == CustomerBusinessType.DELIVERY) R.string.customer_create_delivery_choice else R.string.customer_create_purchase_choice)
        isClickable = true; isFocusable = true
        // Uses the theme's selectable background as the ripple foreground; the typed array must be
        // recycled after it is read.
        context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground)).run { foreground = getDrawable(0); recycle() }
        addView(FrameLayout(context).apply {
            background = BusinessVisualStyle.createSurface(context, R.color.message_info_background, 13)
            addView(ImageView(context).apply { setImageResource(if (type == CustomerBusinessType.DELIVERY) R.drawable.ic_delivery else R.drawable.ic_purchase); setColorFilter(context.getColor(R.color.accent)); importantForAccessibility = ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_NO }, FrameLayout.LayoutParams(dp(context, 23), dp(context, 23), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(context, 44), dp(context, 44)))
        addView(TextView(context).apply { text = context.getString(if (type == CustomerBusinessType.DELIVERY) R.string.customer_create_delivery_choice else R.string.customer_create_purchase_choice); textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(context.getColor(R.color.primary_text)); importantForAccessibility = ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(context, 13) })
        addView(ImageView(context).apply { setImageResource(R.drawable.ic_navigation_chevron_right); setColorFilter(context.getColor(R.color.secondary_text)); importantForAccessibility = ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(dp(context, 16), dp(context, 16)))
        setOnClickListener { if (!selected) { selected = true; selectedType = type; dismiss() } }
    }
}
