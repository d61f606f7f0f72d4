/*
 * Builds a scrolling detail screen for one help request from a HelpRequestDetail, plus a reply box
 * unless the request is closed. The constructor assembles one vertical column, once, in this
 * order: the summary card, the conversation title, an optional recharge-appeal block with evidence
 * images, one card per message, and then either the reply input or a closed notice. The only
 * mutable state is the reply EditText. Callers read it through collectReply before sending, and
 * through replyDraft and restoreReplyDraft to save and put back unsent text. For a closed request
 * there is no input, so all three reply methods act on nothing.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.HelpRequestDetail
import com.zendalia.deviceinfo.data.network.servicePointOrderLabel

internal class HelpRequestDetailContentView(
    context: Context,
    val detail: HelpRequestDetail,
) : FocusedInputAwareScrollView(context) {

    /**
     * The closed check runs once at construction, so a later status change does not add or remove
     * the box. This property must stay declared above the init block. Kotlin runs initializers in
     * source order, so if it were declared below, init would read null and always show the closed
     * notice.
     */
    private val replyInput: EditText? =
        if (detail.summary.status == "CLOSED") null else createReplyInput()

    init {
        // Stretches the column to the viewport height when the content is shorter than the screen,
        // so the background colour fills the whole view.
        isFillViewport = true
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(8), context.dp(12), context.dp(8), context.dp(28))
            setBackgroundColor(context.getColor(R.color.screen_background))
            addView(createSummaryCard())
            addView(createSectionTitle(R.string.help_feedback_conversation_title))
            // 充值申诉：展示订单信息及凭证图片。
            detail.rechargeAppeal?.let { appeal ->
                val providerLabel = when (appeal.provider) {
                    in setOf("APPLE", "APPLE_IAP") -> "Apple App内购买"
                    in setOf("DUOLABAO", "DUO") -> "多啦宝支付"
                    else -> "原支付通道"
                }
                addView(TextView(context).apply {
                    text =
                        "实际付款：¥${appeal.amountYuan}\n原充值：${appeal.points}服务点 · ${servicePointOrderLabel(appeal.orderState)}\n充值渠道：${providerLabel}\n订单编号：${appeal.orderId}\n${appeal.description}"
                    setTextSize(15f)
                    setTextColor(context.getColor(R.color.primary_text))
                    setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(12))
                })
                // index + 1 numbers the evidence images from 1; for example, three files are
                // labelled 1, 2 and 3.
                appeal.files.forEachIndexed { index, file ->
                    addView(RechargeEvidenceImageView(context, file.url, index + 1))
                }
            }
            // Messages appear in list order. Each card supplies its own layout params with a
            // bottom margin, so the plain addView here keeps the gaps between cards.
            detail.messages.forEach { message ->
                addView(createMessageCard(
                    authorType = message.authorType,
                    authorName = message.authorName,
                    content = message.content,
                    createdAt = message.createdAt,
                ))
            }
            // addView returns Unit, which is non-null, so the elvis branch runs only when
            // replyInput is null, that is, for a closed request. The input gets a fixed height of
            // 122dp at full width.
            replyInput?.let { input ->
                addView(createSectionTitle(R.string.help_feedback_reply_label))
                addView(
                    input,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        context.dp(122),
                    ),
                )
            } ?: addView(createClosedNotice())
        }
        addView(content)
    }

    /**
     * Returns the trimmed reply, or null when nothing but whitespace remains. For example, "  ok
     * \n" yields "ok", while "   " puts the required-field error on the input, moves focus there
     * and returns null. For a closed request the input is null, so this always returns null
     * without showing any error.
     */
    fun collectReply(): String? {
        val reply = replyInput?.text?.toString()?.trim().orEmpty()
        if (reply.isEmpty()) {
            replyInput?.error = context.getString(R.string.help_feedback_reply_required)
            replyInput?.requestFocus()
            return null
        }
        return reply
    }

    /**
     * Unlike collectReply, this returns the raw untrimmed text, and an empty string when the
     * request is closed.
     */
    fun replyDraft(): String = replyInput?.text?.toString().orEmpty()

    /**
     * Does nothing for a closed request. The restored text still passes through the input's
     * 4000-character length filter, so a longer draft is cut.
     */
    fun restoreReplyDraft(value: String) {
        replyInput?.setText(value)
    }

    /**
     * The header card shows the request type and status on one row, then the title, then the store
     * name and creation time. The phone contact block is added only for PHONE_HELP requests.
     */
    private fun createSummaryCard(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(16), context.dp(14), context.dp(16), context.dp(15))
            background = BusinessVisualStyle.createSurface(
                context,
                fillColorRes = R.color.card_background,
                cornerRadiusDp = 9,
                strokeColorRes = R.color.delivery_card_border,
            )
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Zero width with weight 1 gives the type label all the leftover width, which
                // pushes the status label to the right edge.
                addView(TextView(context).apply {
                    text = helpTypeLabel(context, detail.summary.requestType)
                    textSize = 12f
                    setTextColor(context.getColor(R.color.accent))
                    setTypeface(typeface, Typeface.BOLD)
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(TextView(context).apply {
                    text = helpStatusLabel(context, detail.summary.status)
                    textSize = 12f
                    // A closed status is drawn in the secondary colour; every other status uses
                    // the accent colour.
                    setTextColor(
                        context.getColor(
                            if (detail.summary.status == "CLOSED") {
                                R.color.secondary_text
                            } else {
                                R.color.accent
                            },
                        ),
                    )
                    setTypeface(typeface, Typeface.BOLD)
                })
            })
            addView(
                TextView(context).apply {
                    text = detail.summary.title
                    textSize = 18f
                    setTextColor(context.getColor(R.color.primary_text))
                    setTypeface(typeface, Typeface.BOLD)
                }.withTopMargin(context.dp(8))
            )
            addView(
                TextView(context).apply {
                    text = "${detail.summary.storeName}  ·  ${formatHelpTime(detail.summary.createdAt)}"
                    textSize = 12f
                    setTextColor(context.getColor(R.color.secondary_text))
                }.withTopMargin(context.dp(6))
            )
            if (detail.summary.requestType == "PHONE_HELP") {
                addView(createPhoneContactCard().withTopMargin(context.dp(13)))
            }
        }
    }

    /**
     * Missing contact name or phone is shown as an empty value rather than hiding the row. The
     * preferred contact time is formatted only when present and is otherwise blank.
     */
    private fun createPhoneContactCard(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(13), context.dp(10), context.dp(13), context.dp(10))
            background = BusinessVisualStyle.createSurface(
                context,
                fillColorRes = R.color.screen_background,
                cornerRadiusDp = 7,
                strokeColorRes = R.color.page_section_divider,
            )
            addView(createPhoneContactRow(
                R.string.help_feedback_contact_name_plain,
                detail.summary.contactName ?: "",
            ))
            addView(createPhoneContactRow(
                R.string.help_feedback_contact_phone_plain,
                detail.summary.contactPhone ?: "",
            ).withTopMargin(context.dp(7)))
            addView(createPhoneContactRow(
                R.string.help_feedback_contact_time_plain,
                detail.summary.preferredContactAt?.let(::formatHelpTime).orEmpty(),
            ).withTopMargin(context.dp(7)))
        }
    }

    /**
     * The label takes the weighted leftover width on the left, so the bold value sits at the right
     * end of the row.
     */
    private fun createPhoneContactRow(
        labelRes: Int,
        value: String,
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                setText(labelRes)
                textSize = 12f
                setTextColor(context.getColor(R.color.secondary_text))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply {
                text = value
                textSize = 13f
                setTextColor(context.getColor(R.color.primary_text))
                setTypeface(typeface, Typeface.BOLD)
            })
        }
    }

    private fun createSectionTitle(textRes: Int): TextView {
        return TextView(context).apply {
            setText(textRes)
            textSize = 15f
            setTextColor(context.getColor(R.color.primary_text))
            setTypeface(typeface, Typeface.BOLD)
            setPadding(context.dp(3), context.dp(19), 0, context.dp(9))
        }
    }

    /**
     * Only authorType "ADMIN" counts as the platform side. Those cards use the card surface, the
     * accent colour and a fixed platform-service name in place of authorName. Every other author
     * type gets the lighter screen background and its own authorName.
     */
    private fun createMessageCard(
        authorType: String,
        authorName: String,
        content: String,
        createdAt: String,
    ): LinearLayout {
        val admin = authorType == "ADMIN"
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(14), context.dp(12), context.dp(14), context.dp(13))
            background = BusinessVisualStyle.createSurface(
                context,
                fillColorRes = if (admin) R.color.card_background else R.color.screen_background,
                cornerRadiusDp = 8,
                strokeColorRes = if (admin) R.color.delivery_card_border else R.color.page_section_divider,
            )
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(TextView(context).apply {
                    text = if (admin) context.getString(R.string.help_feedback_platform_service) else authorName
                    textSize = 12f
                    setTextColor(context.getColor(if (admin) R.color.accent else R.color.primary_text))
                    setTypeface(typeface, Typeface.BOLD)
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(TextView(context).apply {
                    text = formatHelpTime(createdAt)
                    textSize = 11f
                    setTextColor(context.getColor(R.color.secondary_text))
                })
            })
            addView(TextView(context).apply {
                text = content
                textSize = 14f
                setTextColor(context.getColor(R.color.primary_text))
                setLineSpacing(0f, 1.25f)
            }.withTopMargin(context.dp(8)))
            // These params are set here because the caller adds the card without params. The 8dp
            // bottom margin is what spaces consecutive message cards.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = context.dp(8) }
        }
    }

    /**
     * The input is multi-line with top-start gravity, so text begins at the top-left of the
     * fixed-height box instead of centred. It capitalizes sentences and caps input at 4000
     * characters through a length filter, which applies to typed and pasted text alike.
     */
    private fun createReplyInput(): EditText {
        return EditText(context).apply {
            hint = context.getString(R.string.help_feedback_reply_hint)
            textSize = 14f
            gravity = Gravity.TOP or Gravity.START
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            filters = arrayOf(InputFilter.LengthFilter(4_000))
            setPadding(
                context.dp(13),
                context.dp(11),
                context.dp(13),
                context.dp(11),
            )
            setTextColor(context.getColor(R.color.primary_text))
            setHintTextColor(context.getColor(R.color.secondary_text))
            background = BusinessVisualStyle.createSurface(
                context,
                fillColorRes = R.color.card_background,
                cornerRadiusDp = 7,
                strokeColorRes = R.color.delivery_card_border,
            )
        }
    }

    /**
     * This notice takes the reply section's place when the request is closed. It carries its own
     * 12dp top margin because it is added without params.
     */
    private fun createClosedNotice(): TextView {
        return TextView(context).apply {
            text = context.getString(R.string.help_feedback_closed_notice)
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.secondary_text))
            setPadding(context.dp(14), context.dp(16), context.dp(14), context.dp(16))
            background = BusinessVisualStyle.createSurface(
                context,
                fillColorRes = R.color.card_background,
                cornerRadiusDp = 8,
                strokeColorRes = R.color.page_section_divider,
            )
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = context.dp(12) }
        }
    }

}
