/*
 * Fills a caller-supplied LinearLayout with one completed-delivery collection card. bind() sets
 * the card's size, background, click handler and spoken description, then stacks a header, a
 * quantities row, an optional difference notice, a footer and an optional review-revision divider
 * with its footer. Two weighted Space views share out any height left over by the minimum height.
 * The payment status is resolved once at construction and feeds both the status badge and the
 * description. Child views carry tags built from record.taskKey, and bind only appends views,
 * leaving any existing children of the card in place.
 */
@file:JvmName("CompletedDeliveryCollectionCardLayoutKt")

package com.zendalia.deviceinfo.ui

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import com.zendalia.deviceinfo.R
import android.widget.LinearLayout.HORIZONTAL

/**
 * 已送达回款卡片的专用布局。
 */
internal class CompletedDeliveryCollectionCardLayout(
    private val card: LinearLayout,
    private val record: DeliveryCollectionCard,
    private val details: () -> Unit,
    pendingText: String,
    private val highlightUnpaid: Boolean,
    private val customerProfile: (() -> Unit)?,
) {
    private val context = card.context
    /**
     * Resolved once here so the status badge and the content description always show the same
     * status.
     */
    private val status = record.completedCollectionStatus(pendingText)
    private val mainAmount = record.amountText

    fun bind() {
        card.orientation = LinearLayout.VERTICAL
        val hasDifference = record.difference.hasContent
        val hasReviewRevision = record.reviewRevision != null
        // 空箱差额和审核时修改属于附加行；出现时相应增加卡片最小高度。
        card.minimumHeight = dp(124 + (if (hasDifference) 16 else 0) + (if (hasReviewRevision) 32 else 0))
        card.setPadding(dp(13), dp(13), dp(13), dp(13))
        // Emphasis needs both the caller's opt-in and a status of exactly "PENDING"; any other
        // status keeps the normal surface and border.
        val unpaidEmphasis = highlightUnpaid && record.status == "PENDING"
        card.background = BusinessVisualStyle.createSurface(
            context,
            if (unpaidEmphasis) R.color.completed_delivery_unpaid_card_background
            else R.color.card_background,
            cornerRadiusDp = 4,
            strokeColorRes = if (unpaidEmphasis) R.color.completed_delivery_unpaid_card_border
            else R.color.completed_collection_border,
        )
        // The whole card is the focus and click target, so details() runs wherever the card is
        // tapped.
        card.isFocusable = true
        card.setOnClickListener { details() }
        // The description follows the visual row order, and the difference and revision branches
        // below append to it so a screen reader hears one continuous sentence.
        card.contentDescription = buildString {
            append(record.customerName).append("，")
                .append(record.recipientLabel).append("，")
                .append(record.amountLabel).append(record.amountText).append("，")
                .append("送货").append(record.deliveredBoxes).append("箱，")
                .append("回空箱").append(record.returnedEmptyBoxes).append("个，")
                .append(record.deliveredAt).append("已送达，")
                .append(status.description).append("，查看送货明细")
        }
        card.addView(header(), rowParams())
        // With the weighted Space further down, this splits any height above the content between
        // the gap under the header and the gap under the quantities or difference rows.
        card.addView(Space(context), LinearLayout.LayoutParams(0, 0, 1f))
        card.addView(quantities(), rowParams())
        if (hasDifference) {
            card.addView(
                CompletedCollectionNoticeRow(context, record.difference),
                rowParams().apply { topMargin = dp(2) },
            )
            // Only the presence of a remark is announced, not its text.
            card.contentDescription = card.contentDescription.toString() +
                "，空箱差额${record.difference.emptyText}，收款差额${record.difference.amountText}" +
                if (record.difference.remark.isNotBlank()) "，有备注信息" else ""
        }
        card.addView(Space(context), LinearLayout.LayoutParams(0, 0, 1f))
        card.addView(footer(), rowParams())
        // The divider and review footer appear only when a revision exists; the revision time is
        // formatted separately for the view and for the description.
        record.reviewRevision?.let { revision ->
            card.addView(
                View(context).apply {
                    setBackgroundColor(context.getColor(R.color.completed_detail_separator))
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(1),
                ).apply {
                    topMargin = dp(10)
                    bottomMargin = dp(8)
                },
            )
            card.addView(
                reviewFooter(
                    actorName = revision.actorName,
                    modifiedAt = reviewRevisionTime(revision.modifiedAt),
                ),
                rowParams(),
            )
            card.contentDescription = "${card.contentDescription}，${revision.actorName}" +
                "审核时修改，修改时间${reviewRevisionTime(revision.modifiedAt)}"
        }
    }

    private fun header(): LinearLayout = row().apply {
        minimumHeight = dp(28)
        // Wrapping the name in a weighted FrameLayout lets the name keep its content width, so the
        // chevron follows the text directly, while a long name still ellipsizes inside the slot.
        val nameSlot = FrameLayout(context)
        val name = text(record.customerName, 16f, R.color.completed_collection_ink).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        name.bindCustomerProfileName(
            customerId = record.customerId,
            name = record.customerName,
            open = customerProfile,
        )
        // mutate() keeps the tint and bounds from reaching other users of the same drawable
        // resource.
        val chevron = context.getDrawable(R.drawable.ic_completed_collection_chevron)!!.mutate().apply {
            setTint(context.getColor(R.color.completed_collection_muted))
            setBounds(0, 0, dp(13), dp(13))
        }
        name.setCompoundDrawablesRelative(null, null, chevron, null)
        name.compoundDrawablePadding = dp(2)
        nameSlot.addView(name, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.START,
        ))
        addView(nameSlot, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        // The label overrides the single-line, ellipsized defaults from text() so it can wrap to
        // two full lines.
        addView(
            text(record.amountLabel, 11f, R.color.completed_collection_muted).apply {
                tag = "collection.amount.label.${record.taskKey}"
                maxLines = 2
                ellipsize = null
                gravity = Gravity.CENTER_VERTICAL or Gravity.END
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dp(8) },
        )
    }

    private fun quantities(): LinearLayout = row().apply {
        minimumHeight = dp(28)
        addView(
            text(
                "送货 ${record.deliveredBoxes} 箱 · 回空箱 ${record.returnedEmptyBoxes} 个",
                12f,
                R.color.completed_collection_quantity,
            ),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        // Auto-sizing shrinks the amount uniformly from 24 sp down to 16 sp in 1 sp steps when it
        // does not fit.
        val amount = text(mainAmount, 24f, R.color.delivery_customer_empty_value).apply {
            tag = "collection.amount.${record.taskKey}"
            minimumHeight = dp(28)
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            letterSpacing = -0.020833334f
            setAutoSizeTextTypeUniformWithConfiguration(16, 24, 1, 2)
        }
        addView(
            amount,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dp(8) },
        )
        // Caps the amount at half the row width after its 8 dp margin; for example, a 300 px row
        // at density 2 gives (300 − 16) / 2 = 142 px. coerceAtLeast(1) keeps the cap positive when
        // the row is laid out with zero width, and the equality check avoids another layout
        // request when the cap has not changed.
        addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val maxAmountWidth = ((right - left - dp(8)) / 2).coerceAtLeast(1)
            if (amount.maxWidth != maxAmountWidth) {
                amount.maxWidth = maxAmountWidth
            }
        }
    }

    private fun footer(): LinearLayout = row().apply {
        // Only the "STORE" scene gets store colours; every other value, including unexpected ones,
        // uses employee colours.
        val (roleInk, roleSurface) =
            if (record.collectionScene == "STORE") {
                R.color.completed_collection_store to R.color.completed_collection_store_background
            } else {
                R.color.completed_collection_employee to R.color.completed_collection_employee_background
            }
        addView(
            row().apply {
                addView(
                    text(record.recipientLabel, 11f, roleInk).apply {
                        tag = "collection.role.${record.taskKey}"
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        minimumHeight = dp(19)
                        setPadding(dp(5), dp(2), dp(5), dp(2))
                        background = BusinessVisualStyle.createSurface(
                            context,
                            roleSurface,
                            cornerRadiusDp = 4,
                        )
                    },
                )
                addView(
                    text(
                        record.deliveredAt.substringAfterLast(' '),
                        11f,
                        R.color.completed_collection_muted,
                    ).apply {
                        tag = "collection.time.${record.taskKey}"
                    },
                    LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f,
                    ).apply { marginStart = dp(7) },
                )
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        // A null customerHasLocation does not count as missing. When location is missing and
        // offset at once, the missing badge and tag win.
        if (record.customerHasLocation == false || record.gpsOffset) {
            val missingLocation = record.customerHasLocation == false
            addView(
                completedCustomerLocationBadge(
                    context = context,
                    missing = missingLocation,
                    key = "collection.gps.${if (missingLocation) "missing" else "offset"}.${record.taskKey}",
                ),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginStart = dp(5) },
            )
        }
        addView(
            statusBadge(),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dp(8) },
        )
    }

    // 操作时间稳定落在卡片最右侧；人名可截断，操作时间优先完整显示。
    private fun reviewFooter(actorName: String, modifiedAt: String): View {
        // A blank actor name falls back to the "未记录" placeholder in the view.
        val actor = text(actorName.ifBlank { "未记录" }, 11f, R.color.completed_collection_muted).apply {
            tag = "collection.review.actor.${record.taskKey}"
        }
        val action = text("审核时修改", 11f, R.color.completed_collection_unpaid).apply {
            tag = "collection.review.action.${record.taskKey}"
        }
        val time = text(modifiedAt, 11f, R.color.completed_collection_muted).apply {
            tag = "collection.review.time.${record.taskKey}"
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
        }
        // Before the normal measure pass, the action and time are measured without constraints,
        // and the actor is capped to whatever width remains after them and the 6 dp and 8 dp
        // margins. For example, a width of 300 px with action 60 px, time 80 px and dp(14) = 28 at
        // density 2 leaves 132 px for the actor.
        return object : LinearLayout(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val exactly = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                action.measure(exactly, exactly)
                time.measure(exactly, exactly)
                actor.maxWidth = (
                    View.MeasureSpec.getSize(widthMeasureSpec) - action.measuredWidth -
                        time.measuredWidth - dp(14)
                    ).coerceAtLeast(0)
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }.apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            tag = "collection.review.footer.${record.taskKey}"
            addView(actor, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ))
            addView(action, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dp(6) })
            // The weighted Space absorbs slack so the time is pushed to the right edge even when
            // the actor name is short.
            addView(Space(context), LinearLayout.LayoutParams(0, 0, 1f))
            addView(time, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dp(8) })
        }
    }

    /**
     * Each tone maps to a colour, surface and icon. UNKNOWN reuses the pending icon with muted
     * colours, so it differs from PENDING only in colour.
     */
    private fun statusBadge(): LinearLayout = row().apply {
        tag = "collection.status.${record.taskKey}"
        val (ink, surface, icon) = when (status.tone) {
            CompletedCollectionTone.RECEIVED ->
                Triple(R.color.completed_collection_received, R.color.completed_collection_received_background, R.drawable.ic_completed_collection_paid)
            CompletedCollectionTone.LEDGER ->
                Triple(R.color.completed_collection_employee, R.color.completed_collection_employee_background, R.drawable.ic_completed_collection_ledger)
            CompletedCollectionTone.PENDING ->
                Triple(R.color.completed_collection_unpaid, R.color.completed_collection_unpaid_background, R.drawable.ic_completed_collection_pending)
            CompletedCollectionTone.UNKNOWN ->
                Triple(R.color.completed_collection_muted, R.color.completed_collection_unknown_background, R.drawable.ic_completed_collection_pending)
        }
        setPadding(dp(5), dp(3), dp(5), dp(3))
        background = BusinessVisualStyle.createSurface(context, surface, cornerRadiusDp = 4)
        addView(
            ImageView(context).apply {
                tag = "collection.status.icon.${record.taskKey}"
                setImageResource(icon)
                imageTintList = android.content.res.ColorStateList.valueOf(context.getColor(ink))
                // The icon is hidden from accessibility because the status text beside it and the
                // card description already carry its meaning.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(dp(13), dp(13)),
        )
        addView(
            text(status.primary, 11f, ink).apply { minimumHeight = dp(15) },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dp(4) },
        )
    }

    private fun row(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Creates a single-line text view that ellipsizes at the end with no extra font padding.
     * Callers override maxLines or ellipsize where they need wrapping.
     */
    private fun text(
        value: String,
        size: Float,
        ink: Int,
    ): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(ink))
        includeFontPadding = false
        maxLines = 1
        // Disabling horizontal scrolling lets the text wrap when a caller raises maxLines, as the
        // amount label does.
        setHorizontallyScrolling(false)
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun rowParams(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    )

    /**
     * Rounds to the nearest pixel; for example, 13 dp at density 2.75 gives 35.75 + 0.5 = 36.25,
     * which truncates to 36 px.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
}

/*
 * Binds one completed collection card by building the layout and calling bind(). The defaults give
 * "待收款" as pending text, no unpaid highlight and no profile link.
 */
fun bindCompletedDeliveryCollectionCard(
    card: LinearLayout,
    record: DeliveryCollectionCard,
    details: () -> Unit,
    pendingText: String = "待收款",
    highlightUnpaid: Boolean = false,
    customerProfile: (() -> Unit)? = null,
) {
    CompletedDeliveryCollectionCardLayout(
        card = card,
        record = record,
        details = details,
        pendingText = pendingText,
        highlightUnpaid = highlightUnpaid,
        customerProfile = customerProfile,
    ).bind()
}
