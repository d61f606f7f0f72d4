/*
 * Builds a scrollable, code-only page for one notification's consent request or poll, with every
 * row stacked in a single vertical column in the order the helper calls run. The caller's
 * `selected` set is shared state: it seeds the initial check marks, the option listeners edit it
 * in place, and the vote button reads it when sending. Consent answers and votes both leave
 * through `onSubmit` as a `NotificationAnswerPayload`. When a response exists or the interaction
 * is closed, no inputs are built and only the saved answer, any visible results and the save time
 * are shown.
 */
@file:JvmName("NotificationInteractionContentViewKt")

package com.zendalia.deviceinfo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.NotificationInteractionData
import com.zendalia.deviceinfo.data.PlatformNotificationData
import com.zendalia.deviceinfo.data.network.NotificationAnswerPayload

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@SuppressLint("ViewConstructor")
class NotificationInteractionContentView(
    context: Context,
    notice: PlatformNotificationData,
    selected: MutableSet<String>,
    interactive: Boolean,
    loading: Boolean,
    onSubmit: (NotificationAnswerPayload) -> Unit,
) : ScrollView(context) {
    /**
     * Holds every row; the 104 bottom padding leaves empty space below the last item when scrolled
     * to the end.
     */
    private val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(18), dp(18), dp(104))
    }

    init {
        // Stretches the column to the viewport height when the content is shorter than the screen.
        isFillViewport = true
        setBackgroundColor(context.getColor(R.color.notification_detail_page_background))
        addView(column, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))

        label(context.notificationInteractionLabel(notice.interaction), 13f)
        label(notice.title, 22f, bold = true)
        label(notice.content, 16f)
        notice.interaction.closesAt?.let { label(context.getString(R.string.notification_deadline, notificationTime(it)), 13f) }
        if (loading) label(context.getString(R.string.notification_loading), 13f)

        val interaction = notice.interaction
        if (interaction.type == "CONSENT") {
            label(context.getString(R.string.notification_consent_rule), 14f)
            // Answer buttons appear only while unanswered and open; `interactive` only greys them
            // out, it never hides them.
            if (interaction.response == null && !interaction.isClosed) {
                action(
                    context.getString(R.string.notification_disagree_action),
                    enabled = interactive,
                ) { onSubmit(NotificationAnswerPayload(decision = "DISAGREE")) }
                action(
                    context.getString(R.string.notification_agree_action),
                    enabled = interactive,
                ) { onSubmit(NotificationAnswerPayload(decision = "AGREE")) }
            }
        } else {
            // The resource receives `maxChoices` as its format argument in both single and multi
            // mode.
            label(
                context.getString(
                    if (interaction.pollMode == "SINGLE") R.string.notification_single_rule
                    else R.string.notification_multi_rule,
                    interaction.maxChoices,
                ),
                14f,
            )
            label(
                context.getString(
                    if (interaction.resultVisibility == "PUBLIC") R.string.notification_public_rule
                    else R.string.notification_private_rule,
                ),
                13f,
            )

            // Declared before the option listeners, which capture it, but assigned only after
            // every option exists. Until then, listener calls skip the enable update through `?.`.
            var submit: Button? = null
            if (interaction.response == null && !interaction.isClosed) {
                if (interaction.pollMode == "SINGLE") {
                    val group = RadioGroup(context)
                    interaction.options.forEach { option ->
                        group.addView(
                            RadioButton(context).apply {
                                id = View.generateViewId()
                                text = option.label
                                tag = option.optionKey
                                minHeight = dp(48)
                                isEnabled = interactive
                                // Set before the group's listener is attached, so restoring a
                                // saved choice fires no callback.
                                isChecked = selected.contains(option.optionKey)
                                setTextColor(context.getColor(R.color.primary_text))
                            },
                        )
                    }
                    // The option key comes back through the button's tag. Clearing first keeps
                    // `selected` to at most one key in single mode.
                    group.setOnCheckedChangeListener { _, checkedId ->
                        val key = group.findViewById<RadioButton>(checkedId)?.tag as? String
                        selected.clear()
                        key?.let { selected.add(it) }
                        submit?.isEnabled = interactive && interaction.canSubmit(selected)
                    }
                    column.addView(group)
                } else {
                    // Collected so that each checkbox listener can recompute the enabled state of
                    // all its siblings.
                    val checkBoxes = mutableListOf<CheckBox>()
                    interaction.options.forEach { option ->
                        CheckBox(context).apply {
                            text = option.label
                            minHeight = dp(48)
                            isChecked = selected.contains(option.optionKey)
                            // A checked box always stays enabled so it can be cleared; unchecked
                            // boxes lock once the limit is reached. For example, with `maxChoices`
                            // 2 and {a, b} chosen, c is disabled, and clearing b enables c again.
                            isEnabled = interactive && (isChecked || selected.size < interaction.maxChoices)
                            setTextColor(context.getColor(R.color.primary_text))
                            checkBoxes.add(this)
                            // Attached after `isChecked` was set from `selected`, so building the
                            // view does not change the set.
                            setOnCheckedChangeListener { _, checked ->
                                if (checked) selected.add(option.optionKey) else selected.remove(option.optionKey)
                                checkBoxes.forEach {
                                    it.isEnabled = interactive && (it.isChecked || selected.size < interaction.maxChoices)
                                }
                                submit?.isEnabled = interactive && interaction.canSubmit(selected)
                            }
                        }.also(column::addView)
                    }
                }
                submit = action(
                    context.getString(R.string.notification_vote_action),
                    enabled = interactive && interaction.canSubmit(selected),
                ) { onSubmit(NotificationAnswerPayload(optionKeys = selected.sorted())) }
            }

            interaction.response?.let { response ->
                label(context.getString(R.string.notification_private_success), 17f, bold = true)
                // Keeps the options' own order and skips keys that match no option; labels are
                // joined with the ideographic comma.
                val labels = interaction.options
                    .filter { it.optionKey in response.optionKeys }
                    .joinToString("、") { it.label }
                label(context.getString(R.string.notification_my_selection, labels), 14f)
            }

            interaction.visibleResults?.let { results ->
                results.options.forEach { option ->
                    val selectedMark = option.optionKey in (interaction.response?.optionKeys ?: emptyList())
                    label(
                        if (selectedMark) {
                            context.getString(R.string.notification_result_selected, option.label)
                        } else {
                            option.label
                        },
                        16f,
                        bold = true,
                    )
                    // `Locale.ROOT` always gives one decimal with a dot, e.g. 37.46 becomes "37.5"
                    // whatever the device language.
                    label(context.getString(R.string.notification_vote_result, option.votes, "%.1f".format(Locale.ROOT, option.percentage)), 14f)
                    ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                        // Uses tenths of a percent so that fractional results still move the bar.
                        max = 1000
                        // 37.5% becomes 375 of 1000; values outside 0–100% are clamped to the
                        // bar's ends.
                        progress = (option.percentage * 10).toInt().coerceIn(0, 1000)
                        progressTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
                        contentDescription = "${option.label} ${option.percentage}%"
                    }.also {
                        column.addView(it, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dp(10),
                        ))
                    }
                }
                label(context.getString(R.string.notification_results_basis, results.respondentCount, results.totalSelections), 13f)
            }
        }
        // Runs for consent and poll alike, after all other rows, so the save time is always the
        // last line.
        interaction.response?.let {
            label(context.getString(R.string.notification_saved_at, notificationTime(it.submittedAt)), 13f)
        }
    }

    /**
     * Creates a text row and appends it to the column at once; callers use it only for that side
     * effect.
     */
    private fun label(value: String, size: Float, bold: Boolean = false): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(context.getColor(R.color.primary_text))
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, dp(10), 0, dp(8))
            column.addView(this)
        }

    /**
     * Appends a full-width button with a top margin; the returned reference lets the poll code
     * toggle it later.
     */
    private fun action(value: String, enabled: Boolean, click: () -> Unit): Button =
        Button(context).apply {
            text = value
            isAllCaps = false
            minHeight = dp(48)
            isEnabled = enabled
            setOnClickListener { click() }
            column.addView(this, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(10) })
        }
}

/*
 * Shared helpers for notification UI text: one builds the short status header for an interaction,
 * the other formats timestamps for display.
 */
fun Context.notificationInteractionLabel(data: NotificationInteractionData): String {
    val base = getString(if (data.type == "CONSENT") R.string.notification_consent else R.string.notification_poll)
    // A decision of AGREE or DISAGREE names the answer; any other decision yields null and falls
    // through to the checks below.
    val status = data.response?.let {
        when (it.decision) {
            "AGREE" -> getString(R.string.notification_agreed)
            "DISAGREE" -> getString(R.string.notification_disagreed)
            else -> null
        }
    } ?: if (data.response != null) {
        getString(R.string.notification_voted)
    } else if (data.isClosed) {
        getString(R.string.notification_ended)
    } else if (data.type == "CONSENT") {
        getString(R.string.notification_waiting_consent)
    } else {
        getString(R.string.notification_waiting_vote)
    }
    // Adds the ended marker only next to an answer status. An unanswered closed interaction
    // already reads ended, so it is not repeated.
    val closed = if (data.isClosed && data.response != null) " · ${getString(R.string.notification_ended)}" else ""
    return "$base · $status$closed"
}

/**
 * Parses an ISO-8601 instant and shows it in the device's zone; input that cannot be parsed is
 * returned unchanged.
 */
fun notificationTime(value: String): String =
    runCatching {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(value))
    }.getOrDefault(value)
