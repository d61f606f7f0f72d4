/*
 * The management tab. What it lists follows ManagementAccessPolicy for the access last applied: the
 * owner's service-point card, the quick actions as a row of tiles, the employee's own work records,
 * the settings and the support rows (each with its description), and the account entries. Every
 * tap leaves through onAction; the host decides what opens. applyAccess rebuilds the list for a new
 * access, and refreshOnlinePoints reloads the service-point balance shown on the card. The
 * invitation row wears the reward badge, which leaves through onRewards.
 */
package com.zendalia.deviceinfo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.ServicePointRepository
import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload
import java.util.concurrent.CancellationException

@SuppressLint("ViewConstructor")
internal class ManagementPageView(
    context: Context,
    access: EmployeeAccessPayload?,
    private val servicePointRepository: ServicePointRepository,
    private val accountId: String,
    private val storeId: String,
    private val onAction: (ManagementAction) -> Unit,
    private val onRewards: () -> Unit,
) : ScrollView(context) {
    private val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // The bottom padding keeps the last row clear of the floating bottom navigation.
        setPadding(dp(12), dp(12), dp(12), dp(112))
        setBackgroundColor(context.getColor(R.color.screen_background))
    }
    private var policy = ManagementAccessPolicy(access)
    private var servicePoints: ManagementServicePointSection? = null

    init {
        isFillViewport = true
        tag = "management-page"
        addView(column)
        render()
    }

    fun applyAccess(access: EmployeeAccessPayload?) {
        policy = ManagementAccessPolicy(access)
        render()
    }

    /** Reloads the balance on the service-point card; without the card nothing is read. */
    suspend fun refreshOnlinePoints() {
        val section = servicePoints ?: return
        try {
            section.showAccount(servicePointRepository.account(accountId, storeId))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            section.showUnavailable()
        }
    }

    private fun render() {
        column.removeAllViews()
        servicePoints = null
        if (policy.showsServicePoints) {
            servicePoints = ManagementServicePointSection(context, policy.isOwner) {
                onAction(ManagementAction.SERVICE_POINT_VIEW_RECHARGE)
            }.also { column.addView(it, itemParams(0)) }
        }
        if (policy.quickActions.isNotEmpty()) {
            column.addView(quickActionRow(policy.quickActions), itemParams(12))
        }
        listOf(
            policy.employeeWorkActions,
            policy.settingActions,
            policy.supportActions,
            listOf(
                ManagementAction.EDIT_PROFILE,
                ManagementAction.EMPLOYEE_ACCOUNT,
                ManagementAction.SWITCH_STORE,
            ).filter(policy::allows),
        ).filter { it.isNotEmpty() }.forEach { actions ->
            column.addView(card().apply {
                actions.forEachIndexed { index, action ->
                    if (index > 0) addView(View(context).apply {
                        setBackgroundColor(context.getColor(R.color.page_section_divider))
                    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)))
                    addView(actionRow(action))
                }
            }, itemParams(12))
        }
    }

    private fun quickActionRow(actions: List<ManagementAction>) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(dp(4), dp(14), dp(4), dp(14))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 10, R.color.delivery_card_border)
        actions.forEach { action ->
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                isClickable = true
                isFocusable = true
                val label = context.getString(action.labelRes)
                contentDescription = label
                tag = "management-action-${action.name.lowercase()}"
                setOnClickListener { onAction(action) }
                addView(icon(action), LinearLayout.LayoutParams(dp(28), dp(28)))
                addView(text(label, 13f, R.color.primary_text).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(6) })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    private fun actionRow(action: ManagementAction) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(12), 0, dp(12))
        isClickable = true
        isFocusable = true
        val title = context.getString(action.labelRes)
        contentDescription = title
        tag = "management-action-${action.name.lowercase()}"
        setOnClickListener { onAction(action) }
        addView(icon(action), LinearLayout.LayoutParams(dp(24), dp(24)))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(text(title, 15f, R.color.primary_text, bold = true))
                // The invitation carries a reward; its badge opens the rewards the user earned.
                if (action == ManagementAction.SHARE_INVITATION) {
                    addView(createInvitationActivityBadge(context).apply {
                        tag = "management-referral-rewards"
                        setOnClickListener { onRewards() }
                    }, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { marginStart = dp(8) })
                }
            })
            // EDIT_PROFILE is the one listed action without a description line.
            if (action != ManagementAction.EDIT_PROFILE) {
                addView(text(context.getString(action.descriptionRes()), 12f, R.color.secondary_text), itemParams(3))
            }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dp(12)
            marginEnd = dp(8)
        })
        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_navigation_chevron_right)
            imageTintList = ColorStateList.valueOf(context.getColor(R.color.secondary_text))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(16), dp(16)))
    }

    private fun icon(action: ManagementAction) = ImageView(context).apply {
        setImageResource(action.iconRes)
        imageTintList = ColorStateList.valueOf(context.getColor(action.iconColorRes))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun card() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(2), dp(16), dp(2))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 10, R.color.delivery_card_border)
    }

    private fun text(value: String, sizeSp: Float, colorRes: Int, bold: Boolean = false) = TextView(context).apply {
        text = value
        textSize = sizeSp
        setTextColor(context.getColor(colorRes))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun itemParams(topMarginDp: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(topMarginDp) }
}
