/*
 * Builds the dialog shown after an employee is created. Its init block assembles a badge, a title,
 * a password box, a hint, an optional warning, a question and a Cancel/Confirm row into a vertical
 * root, then wraps the root in a ScrollView. The tri-state initialPasswordSet picks the password
 * title, value, text size and hint. Callers construct the dialog and then call showSuccess.
 * Confirm dismisses the dialog before running onConfirm, while Cancel only dismisses.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R

/**
 * initialPasswordSet is a nullable Boolean: true, false and null each select their own value and
 * hint strings below, so null is a distinct case and not treated as false.
 */
class EmployeeCreationSuccessDialog(
    context: Context,
    initialPasswordSet: Boolean?,
    warning: String?,
    onConfirm: () -> Unit,
) : Dialog(context) {
    init {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(22), dp(24), dp(22), dp(22))
            background = DialogVisualStyle.createCardBackground(context)
            tag = "employee-create-success"
        }
        // The 21 passed to createSurface is half of the 42dp square that the badge gets when it is
        // added below.
        val badge = label("✓", 24f, true).apply {
            setTextColor(context.getColor(R.color.accent))
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.card_background,
                21,
                R.color.accent,
                2,
            )
        }
        root.addView(
            badge,
            LinearLayout.LayoutParams(dp(42), dp(42)),
        )
        root.addView(
            label(context.getString(R.string.employee_create_success_title), 21f, true),
            full(topMargin = 8),
        )
        val passwordBox = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(13), dp(14), dp(13))
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.message_info_background,
                12,
            )
        }
        // Only true gets the password label, while false and null share the login-password title,
        // so the title has two cases even though the value and hint have three.
        val passwordTitle = context.getString(
            if (initialPasswordSet == true) {
                R.string.employee_create_password_label
            } else {
                R.string.employee_create_login_password
            },
        )
        passwordBox.addView(label(passwordTitle, 13f, false))
        val passwordValue = context.getString(
            when (initialPasswordSet) {
                true -> R.string.employee_create_password_default
                false -> R.string.employee_create_password_existing
                null -> R.string.employee_create_password_unknown
            },
        )
        // Only the true case gets the large 29f text with extra letter spacing; the false and null
        // messages use 17f. For example, null shows the unknown-password string at 17f with
        // default spacing.
        passwordBox.addView(
            label(
                passwordValue,
                if (initialPasswordSet == true) 29f else 17f,
                true,
            ).apply {
                tag = "employee-create-password"
                if (initialPasswordSet == true) {
                    letterSpacing = 0.10f
                }
            },
        )
        root.addView(passwordBox, full(topMargin = 22))
        val passwordHint = context.getString(
            when (initialPasswordSet) {
                true -> R.string.employee_create_password_hint
                false -> R.string.employee_create_password_existing_hint
                null -> R.string.employee_create_password_unknown_hint
            },
        )
        root.addView(label(passwordHint, 13f, false), full(topMargin = 12))
        // isNullOrBlank skips null, empty and whitespace-only warnings, and it smart-casts warning
        // to String for the label call.
        if (!warning.isNullOrBlank()) {
            root.addView(label(warning, 13f, false), full(topMargin = 12))
        }
        root.addView(
            label(context.getString(R.string.employee_create_return_question), 14f, false),
            full(topMargin = 19),
        )
        val buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        // Width 0 with weight 1f on both buttons splits the row evenly, and the confirm button's
        // 12dp marginStart keeps a gap between them.
        buttons.addView(
            DialogVisualStyle.createActionButton(
                context,
                R.string.action_cancel,
                R.color.accent,
                false,
            ) { dismiss() },
            LinearLayout.LayoutParams(0, buttons.dp(46), 1f),
        )
        buttons.addView(
            DialogVisualStyle.createActionButton(
                context,
                R.string.dialog_button_confirm,
                R.color.accent,
                true,
            ) {
                // Dismissing first means onConfirm runs after the dialog has started closing, and
                // the dialog is closed even if onConfirm throws.
                dismiss()
                onConfirm()
            },
            LinearLayout.LayoutParams(0, buttons.dp(46), 1f).apply {
                marginStart = buttons.dp(12)
            },
        )
        root.addView(buttons, full(topMargin = 20))
        // The ScrollView lets content taller than the window scroll. isFillViewport is false, so
        // the root keeps its own wrapped height.
        configureApplicationDialog(
            ScrollView(context).apply {
                isFillViewport = false
                addView(root)
            },
            true,
        )
    }

    /**
     * All views are already built in init, so this only displays the dialog.
     */
    fun showSuccess() {
        showAtApplicationWidth()
    }

    /**
     * Every label is centered. Bold labels use the primary text color and a bold typeface; others
     * use the secondary color.
     */
    private fun label(value: String, size: Float, bold: Boolean): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            gravity = Gravity.CENTER
            setTextColor(
                context.getColor(
                    if (bold) R.color.primary_text else R.color.secondary_text,
                ),
            )
            if (bold) {
                setTypeface(typeface, Typeface.BOLD)
            }
        }

    /**
     * Gives a full-width, wrap-height layout whose topMargin is converted with dp, so
     * full(topMargin = 22) sets a margin of dp(22); the default is 0.
     */
    private fun full(topMargin: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            this.topMargin = dp(topMargin)
        }
}
