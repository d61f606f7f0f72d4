/*
 * The app's message box. showMessage draws one ActionMessageDialogConfig: the type's icon and
 * colours, a title (the type's own unless the config names one), the message and the buttons of
 * its DialogButtonSet. Every button dismisses the box first and then runs its callback. A long
 * message scrolls when the config asks for it, capped at half the screen height.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/**
 * Each showMessage call builds a fresh card and passes it to setContentView, so a second call on
 * the same dialog replaces the earlier content rather than adding to it.
 */
class ActionMessageDialog(context: Context) : Dialog(context) {
    init {
        // This has to run here, before showMessage sets any content, because the title feature can
        // no longer be dropped once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCanceledOnTouchOutside(false)
    }

    fun showMessage(config: ActionMessageDialogConfig) {
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(22), dp(22), dp(22), dp(20))
            background = DialogVisualStyle.createCardBackground(context)
        }
        val type = config.type
        card.addView(ImageView(context).apply {
            setImageResource(type.iconRes)
            imageTintList = ColorStateList.valueOf(context.getColor(type.iconColorRes))
            setPadding(dp(9), dp(9), dp(9), dp(9))
            background = BusinessVisualStyle.createSurface(context, type.backgroundColorRes, 22, type.borderColorRes)
        }, LinearLayout.LayoutParams(dp(44), dp(44)))
        card.addView(TextView(context).apply {
            text = config.title ?: context.getString(type.titleRes)
            textSize = 18f
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
        }, fullWidth(12))
        val message = TextView(context).apply {
            text = config.message
            textSize = 15f
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.15f)
            setTextColor(context.getColor(R.color.secondary_text))
        }
        if (config.scrollMessage) {
            card.addView(BoundedMessageScroll(context).apply {
                // The cap is in pixels. For example, a screen 2400 px tall lets the message grow
                // to 1200 px before it scrolls.
                maximumHeight = context.resources.displayMetrics.heightPixels / 2
                addView(message)
            }, fullWidth(10))
        } else {
            card.addView(message, fullWidth(10))
        }
        val buttons = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // cancelLabel overrides the text for both the cancel and the back button. Without it, the
        // button shows action_cancel or action_back, and it runs onCancel or onBack. CONFIRM adds
        // nothing here, so confirm stays alone.
        when (config.buttonSet) {
            DialogButtonSet.CONFIRM -> Unit
            DialogButtonSet.CANCEL_CONFIRM ->
                buttons.addView(action(config.cancelLabel, R.string.action_cancel, false, config.onCancel), buttonParams(0))
            DialogButtonSet.BACK_CONFIRM ->
                buttons.addView(action(config.cancelLabel, R.string.action_back, false, config.onBack), buttonParams(0))
        }
        // Confirm is always the last button. Its 12 dp start margin applies only when a cancel or
        // back button is already in the row, so a lone confirm gets no gap.
        buttons.addView(
            action(config.confirmLabel, R.string.dialog_button_confirm, true, config.onConfirm),
            buttonParams(if (buttons.childCount > 0) 12 else 0),
        )
        card.addView(buttons, fullWidth(20))
        setContentView(card)
        // With a transparent window, only the card's own rounded background is visible around the
        // content.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Called after setContentView, because it shows the dialog and then sets the window width.
        showAtApplicationWidth()
    }

    /**
     * A non-null label replaces the text from defaultRes, and that includes an empty string. With
     * null, the resource text stays.
     */
    private fun action(label: String?, defaultRes: Int, primary: Boolean, callback: () -> Unit) =
        DialogVisualStyle.createActionButton(context, defaultRes, R.color.accent, primary) {
            dismiss()
            callback()
        }.apply { if (label != null) text = label }

    /**
     * Width 0 with weight 1 splits the row equally. Two buttons each take half of the row minus
     * the margin.
     */
    private fun buttonParams(startMarginDp: Int) =
        LinearLayout.LayoutParams(0, dp(46), 1f).apply { marginStart = dp(startMarginDp) }

    /**
     * Matches the card's width and wraps the height. The top margin spaces the view from the one
     * above it.
     */
    private fun fullWidth(topMarginDp: Int) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(topMarginDp) }
}
