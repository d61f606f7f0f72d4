/*
 * Builds a scrolling help-and-feedback screen entirely in code: a fixed welcome card with tutorial
 * and create-request actions sits above a history title and a list area that the owner refills.
 * The owner drives the list by calling showLoading, showRequests or showError, and each of these
 * first clears requestContainer, so only the state from the latest call is visible. User taps
 * leave the view only through the constructor callbacks: onCreate receives a request type string,
 * onOpen the tapped summary, and onRetry and onTutorials receive nothing. BusinessVisualStyle and
 * DialogVisualStyle supply the surfaces and buttons, and label and time text comes from
 * helpStatusLabel, helpTypeLabel and formatHelpTime.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.ColorRes
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.HelpRequestSummary

/**
 * The view never loads data itself; every action is handed to a callback. Because onTutorials
 * defaults to an empty lambda, the tutorial button does nothing unless the caller supplies a
 * handler.
 */
internal class HelpFeedbackContentView(
    context: Context,
    private val onCreate: (String) -> Unit,
    private val onOpen: (HelpRequestSummary) -> Unit,
    private val onRetry: () -> Unit,
    private val onTutorials: () -> Unit = {},
) : ScrollView(context) {
    // This is the only part of the layout rebuilt after construction, and the three public show
    // methods own all of its children.
    private val requestContainer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        // Stretches the inner layout to the scroll view's height, so a short list still leaves the
        // rest of the screen painted with screen_background.
        isFillViewport = true
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The bottom padding is larger than the other sides, which leaves extra space below
            // the last card when scrolled to the end.
            setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 28))
            setBackgroundColor(context.getColor(R.color.screen_background))
            addView(createWelcomeCard())
            addView(createText(context.getString(R.string.help_feedback_history_title), 16f, true).apply {
                setPadding(dp(context, 3), dp(context, 20), 0, dp(context, 10))
            })
            // The container is added after the history title, so loading, empty, error and list
            // states all appear under that heading.
            addView(requestContainer)
        })
    }

    fun showLoading() {
        requestContainer.removeAllViews()
        requestContainer.addView(createStateText(R.string.help_feedback_loading))
    }

    fun showRequests(items: List<HelpRequestSummary>) {
        requestContainer.removeAllViews()
        // An empty list shows a placeholder card instead of leaving the area blank.
        if (items.isEmpty()) {
            requestContainer.addView(createStateText(R.string.help_feedback_empty))
            return
        }
        items.forEachIndexed { index, item ->
            requestContainer.addView(createRequestCard(item), matchWidthWrapHeightParams().apply {
                // Only cards after the first get a top margin, so three items produce two 9-unit
                // gaps and no gap above the first card.
                if (index > 0) topMargin = dp(context, 9)
            })
        }
    }

    // The retry button only calls onRetry and does not reload anything itself, so the owner must
    // follow up with showLoading or showRequests to replace this error card.
    fun showError() {
        requestContainer.removeAllViews()
        requestContainer.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(context, 16), dp(context, 28), dp(context, 16), dp(context, 28))
            background = cardSurface()
            addView(createText(context.getString(R.string.help_feedback_load_failed), 14f, color = R.color.secondary_text))
            addView(DialogVisualStyle.createActionButton(context, R.string.software_version_retry, R.color.accent, false) { onRetry() }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(context, 44)
            ).apply { topMargin = dp(context, 14) })
        })
    }

    // Children are stacked in this order: tutorials button, welcome title, description, a
    // two-column row with the FEEDBACK and HELP actions, then a full-width PHONE_HELP action.
    private fun createWelcomeCard(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16))
            background = BusinessVisualStyle.createSurface(context, R.color.card_background, 10, R.color.delivery_card_border)
            elevation = dp(context, 1).toFloat()
            addView(DialogVisualStyle.createActionButton(
                context,
                R.string.store_help_title,
                R.color.accent,
                false
            ) { onTutorials() }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(context, 48)
            ).apply { bottomMargin = dp(context, 14) })
            addView(createText(context.getString(R.string.help_feedback_welcome_title), 18f, true))
            addView(createText(
                context.getString(R.string.help_feedback_welcome_description),
                13f,
                color = R.color.secondary_text
            ).withTopMargin(dp(context, 5)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // Both children have width 0 and weight 1 against a weightSum of 2, so they split
                // the row evenly; the 5-unit margins on their inner edges add up to a 10-unit gap
                // between them.
                weightSum = 2f
                addView(createCreateAction("FEEDBACK", R.string.help_feedback_opinion, R.string.help_feedback_opinion_description), LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply { marginEnd = dp(context, 5) })
                addView(createCreateAction("HELP", R.string.help_feedback_help, R.string.help_feedback_help_description), LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply { marginStart = dp(context, 5) })
            }.withTopMargin(dp(context, 15)))
            // Only the phone action passes its own icon; the other two use the default icon
            // parameter.
            addView(createCreateAction(
                "PHONE_HELP",
                R.string.help_feedback_phone,
                R.string.help_feedback_phone_description,
                R.drawable.ic_help_phone
            ), LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(context, 10) })
        }
    }

    // The type string is passed unchanged to onCreate, and the same literal "PHONE_HELP" is
    // compared in createRequestCard, so both places must use the same strings.
    private fun createCreateAction(
        type: String,
        titleRes: Int,
        descriptionRes: Int,
        iconRes: Int = R.drawable.ic_management_help
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(context, 10), dp(context, 13), dp(context, 10), dp(context, 12))
            background = BusinessVisualStyle.createSurface(context, R.color.screen_background, 8, R.color.delivery_card_border)
            isClickable = true
            isFocusable = true
            // Uses the title as the description, so accessibility services announce the action by
            // its title rather than reading the title and description texts.
            contentDescription = context.getString(titleRes)
            setOnClickListener { onCreate(type) }
            addView(ImageView(context).apply {
                setImageResource(iconRes)
                imageTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
            }, LinearLayout.LayoutParams(dp(context, 25), dp(context, 25)))
            addView(createText(context.getString(titleRes), 14f, true).apply {
                gravity = Gravity.CENTER
            }.withTopMargin(dp(context, 7)))
            addView(createText(context.getString(descriptionRes), 11f, color = R.color.secondary_text).apply {
                gravity = Gravity.CENTER
            }.withTopMargin(dp(context, 3)))
        }
    }

    private fun createRequestCard(item: HelpRequestSummary): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 15), dp(context, 13), dp(context, 15), dp(context, 13))
            background = cardSurface()
            elevation = dp(context, 1).toFloat()
            isClickable = true
            isFocusable = true
            // Joins the title and the status label with a full-width comma, so the whole card is
            // announced as a single item.
            contentDescription = item.title + "，" + helpStatusLabel(context, item.status)
            setOnClickListener { onOpen(item) }
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The title takes all remaining width through weight 1, which keeps the status
                // badge at its natural width on the right; titles longer than two lines are cut
                // with an ellipsis.
                addView(createText(item.title, 15f, true).apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginEnd = dp(context, 10)
                })
                addView(createStatusBadge(item.status))
            })
            addView(createText(
                helpTypeLabel(context, item.requestType) + "  ·  " + item.storeName,
                12f,
                color = R.color.secondary_text
            ).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }.withTopMargin(dp(context, 5)))
            // Phone requests show the contact details instead of the last message
            val summary = if (item.requestType == "PHONE_HELP") {
                // Null fields are dropped before joining, so a missing name with a phone and a
                // preferred time gives "phone  ·  time", and all three null gives an empty line.
                // formatHelpTime is called only when preferredContactAt is present.
                listOfNotNull(
                    item.contactName,
                    item.contactPhone,
                    item.preferredContactAt?.let(::formatHelpTime)
                ).joinToString("  ·  ")
            } else item.lastMessage
            addView(createText(summary, 13f, color = R.color.secondary_text).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }.withTopMargin(dp(context, 11)))
            // A 1-unit divider separates the request body from the footer row with the author and
            // time.
            addView(View(context).apply { setBackgroundColor(context.getColor(R.color.page_section_divider)) }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(context, 1)
            ).apply {
                topMargin = dp(context, 11)
                bottomMargin = dp(context, 9)
            })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(createText(
                    context.getString(if (item.lastAuthorType == "ADMIN") R.string.help_feedback_platform_service else R.string.help_feedback_me),
                    11f,
                    color = R.color.secondary_text
                ), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(createText(formatHelpTime(item.lastMessageAt), 11f, color = R.color.secondary_text))
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_navigation_chevron_right)
                    imageTintList = ColorStateList.valueOf(context.getColor(R.color.secondary_text))
                    // The chevron is hidden from accessibility because the card's own
                    // contentDescription already describes the tap target.
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(dp(context, 16), dp(context, 16)).apply {
                    marginStart = dp(context, 9)
                })
            })
        }
    }

    // Loading and empty placeholders use the same card surface as request cards, so state changes
    // do not change the look of the list area.
    private fun createStateText(textRes: Int): TextView =
        createText(context.getString(textRes), 14f, color = R.color.secondary_text).apply {
            gravity = Gravity.CENTER
            setPadding(dp(context, 16), dp(context, 36), dp(context, 16), dp(context, 36))
            background = cardSurface()
        }

    // Status decides both text color and background: "REPLIED" uses the income colors,
    // "IN_PROGRESS" the warning colors, and any other status the muted colors. The two when blocks
    // must stay in step when a status is added.
    private fun createStatusBadge(status: String): TextView = createText(
        helpStatusLabel(context, status),
        11f,
        true,
        color = when (status) {
            "REPLIED" -> R.color.store_balance_income_accent
            "IN_PROGRESS" -> R.color.message_warning
            else -> R.color.secondary_text
        }
    ).apply {
        gravity = Gravity.CENTER
        // A single line keeps the badge from wrapping when the title beside it takes most of the
        // row.
        isSingleLine = true
        setPadding(dp(context, 9), dp(context, 4), dp(context, 9), dp(context, 4))
        background = BusinessVisualStyle.createSurface(
            context,
            when (status) {
                "REPLIED" -> R.color.store_balance_income_background
                "IN_PROGRESS" -> R.color.message_warning_background
                else -> R.color.detail_muted_action_background
            },
            6
        )
    }

    // Every text in the screen goes through this helper; color is a resource id resolved with
    // getColor, and the 1.18 line-spacing multiplier keeps multi-line texts evenly spaced.
    private fun createText(
        value: String,
        size: Float,
        bold: Boolean = false,
        @ColorRes color: Int = R.color.primary_text
    ): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(color))
        setLineSpacing(0f, 1.18f)
        // Passes the current typeface with BOLD, so only the style changes and the font family
        // stays the same.
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
    }

    // Uses the same surface arguments as the welcome card, so request cards, placeholders and the
    // error card match it visually.
    private fun cardSurface(): GradientDrawable =
        BusinessVisualStyle.createSurface(context, R.color.card_background, 10, R.color.delivery_card_border)
}
