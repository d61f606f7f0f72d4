/*
 * Draws a tappable horizontal card showing the store's service-point balance: a tinted balance
 * icon, a title over a fixed description, and a chevron. The owner calls showAccount once data
 * arrives, or showUnavailable when it cannot be loaded. Both store the account and re-run
 * updateBalance, which rewrites the title and the spoken contentDescription together. Tapping
 * anywhere on the card runs onOpen.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.ServicePointAccount
import com.zendalia.deviceinfo.data.network.servicePointValue

class ManagementServicePointSection(
    context: Context,
    private val isOwner: Boolean,
    private val onOpen: () -> Unit
) : LinearLayout(context) {
    /**
     * Created with empty text and filled by updateBalance at the end of init, so it shows a dash
     * before any account arrives.
     */
    private val balanceTitle =
        context.createAuthText("", 16f, R.color.primary_text, true)
    /**
     * Null until showAccount runs, and null again after showUnavailable; updateBalance treats null
     * as an unknown balance.
     */
    private var account: ServicePointAccount? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        tag = "management-service-point-section"
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                context.getColor(R.color.management_service_point_gradient_start),
                context.getColor(R.color.management_service_point_gradient_end)
            )
        ).apply { cornerRadius = dp(6).toFloat() }
        addView(
            icon(R.drawable.ic_action_store_balance, R.color.accent),
            LayoutParams(dp(38), dp(38))
        )
        // A zero width with weight 1 lets the text column take all the room left between the 38dp
        // icon and the 20dp chevron.
        addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                addView(balanceTitle)
                addView(
                    context.createAuthText(
                        context.getString(R.string.management_service_point_description),
                        11f,
                        R.color.secondary_text
                    ),
                    LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(3) }
                )
            },
            LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(10)
            }
        )
        addView(
            icon(R.drawable.ic_navigation_chevron_right, R.color.secondary_text),
            LayoutParams(dp(20), dp(28))
        )
        isFocusable = true
        setOnClickListener { onOpen() }
        updateBalance()
    }

    fun showAccount(value: ServicePointAccount) {
        account = value
        updateBalance()
    }

    fun showUnavailable() {
        account = null
        updateBalance()
    }

    private fun updateBalance() {
        // Falls back to a dash when there is no account or no balancePoints, so the balance
        // template is filled with — instead of a number.
        val balance = account?.balancePoints?.let { servicePointValue(it) } ?: "—"
        balanceTitle.text = context.getString(
            R.string.management_service_point_balance_value,
            balance
        )
        // The spoken label also says what a tap does. When an account is known, its canRecharge
        // decides; with no account, isOwner decides, so an owner hears 查看与充值 and others hear 查看明细.
        contentDescription = context.getString(
            R.string.management_service_point_balance_value,
            balance
        ) + "，" + if (account?.canRecharge ?: isOwner) "查看与充值" else "查看明细"
    }

    private fun icon(@DrawableRes iconRes: Int, @ColorRes colorRes: Int): ImageView {
        return ImageView(context).apply {
            setImageResource(iconRes)
            setColorFilter(context.getColor(colorRes))
            // The icons are decorative; the card's own contentDescription already covers them.
            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

}
