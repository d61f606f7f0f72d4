/*
 * Hosts the customer profile editor as a full-screen DetailPageView. The constructor moves three
 * prebuilt views into a vertical column: a customer header, a scroll area filling the leftover
 * height, and an error area. Callers show the page with open, and can later refresh the title and
 * buttons with title and actions. save and back run only from those buttons.
 */
package com.zendalia.deviceinfo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.updatePadding

import com.zendalia.deviceinfo.R

/**
 * Lint is suppressed because the extra constructor arguments rule out XML inflation.
 */
@SuppressLint("ViewConstructor")
internal class ManagedProfileEditorPage(
    context: Context,
    customer: View,
    scroll: View,
    error: View,
    private val save: () -> Unit,
    private val back: () -> Unit
) : FrameLayout(context) {
    private val page = DetailPageView(context).apply {
        setBackgroundColor(context.getColor(R.color.delivery_header_background))
    }
    private val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(context.getColor(R.color.screen_background))
        setPadding(
            context.dp(18),
            context.dp(18),
            context.dp(18),
            context.dp(8)
        )
        // The views are detached first, because addView throws when a child already has a parent.
        listOf(customer, scroll, error).forEach { view ->
            (view.parent as? ViewGroup)?.removeView(view)
        }
        addView(customer, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = context.dp(18) })
        // A height of 0 with weight 1 gives the scroll view whatever height the header and error
        // views leave.
        addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f
        ))
        addView(error, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = context.dp(8) })
    }

    init {
        tag = "customer.profile.editor.page"
        addView(page, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))
        // Insets are applied only as padding on the page, with the vertical and horizontal sides
        // set separately.
        observeAuthSafeInsets(
            page,
            onDetailInsets = { top, bottom -> page.updatePadding(top = top, bottom = bottom) },
            update = { left, _, right, _ ->
                page.updatePadding(left = left, right = right)
            }
        )
    }

    fun open(title: String) {
        page.showPage(
            title = title,
            content = content,
            onBack = back
        )
    }

    fun title(value: String) {
        page.updateTitle(value)
    }

    /**
     * canSave and canBack are captured per call, so they hold until actions runs again. A
     * non-writable page gets no title action, and a disabled save still appears but does nothing.
     */
    fun actions(
        writable: Boolean,
        quick: Boolean,
        canSave: Boolean,
        canBack: Boolean
    ) {
        page.updateTitleActions(
            if (writable) listOf(
                PageTitleAction(
                    0,
                    R.color.card_background,
                    context.getString(
                        if (quick) R.string.action_save else R.string.dialog_button_confirm
                    ),
                    { if (canSave) save() },
                    false
                )
            ) else emptyList()
        )
        page.showBottomActions(
            listOf(
                DetailPageBottomAction(
                    text = context.getString(R.string.action_back),
                    onClick = { if (canBack) back() },
                    secondary = true,
                    enabled = canBack
                )
            )
        )
    }
}
