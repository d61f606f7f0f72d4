/*
 * Builds the customer profile card in code as a tree of LinearLayouts. Two flags pick one of three
 * layouts: whether the profile is restricted and whether it is a creation draft. content() is the
 * only entry point. Each layout method stacks rows made by shared helpers (cell, pair, finance,
 * divider, text, row, column) and reads every value from CustomerEditData once while it builds, so
 * the view is a snapshot and must be rebuilt to show later changes. Taps never edit in place; they
 * hand off to MasterCustomerProfilePanels, ManagedDeliveryProfileLayout or the support callbacks.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.InformationClipboard
import com.zendalia.deviceinfo.R

/**
 * Holds no mutable state of its own: the constructor inputs and three derived flags decide
 * everything, and every call to content() builds a fresh view tree from them. The financeAllowed
 * flag only controls whether ledger rows built by finance() respond to taps; the operational
 * summaries never do.
 */
internal class MasterCustomerProfileLayout(
    private val context: Context,
    private val data: CustomerEditData,
    private val support: ManagedDeliveryProfileSupport,
    private val legacy: ManagedDeliveryProfileLayout,
    private val panels: MasterCustomerProfilePanels,
    private val financeAllowed: Boolean
) {
    /**
     * True for a saved, unrestricted customer. masterContent then uses full-width headings, zero
     * side padding and margins on each child. It also switches finance() and cell() to their row
     * and multi-line forms.
     */
    private val sectionedProfile = !support.restrictedProfile && !data.creationDraft
    /**
     * True for a saved, restricted customer, which routes content() to
     * sectionedOperationalContent(). It also switches cell() to its padded two-part value row.
     */
    private val sectionedOperational = support.restrictedProfile && !data.creationDraft
    /**
     * Set in either sectioned mode. It swaps themed colours for fixed greys in text() and
     * divider(), and drops the rounded surface behind the payment icon in paymentRow().
     */
    private val neutralProfile = sectionedProfile || sectionedOperational

    /**
     * Branch order matters. sectionedOperational is checked before the plain restricted flag, so
     * only a restricted creation draft reaches operationalContent(). Every unrestricted customer
     * goes to masterContent(), sectioned or not depending on creationDraft.
     */
    fun content(): View = when {
        sectionedOperational -> sectionedOperationalContent()
        support.restrictedProfile -> operationalContent()
        else -> masterContent()
    }

    /**
     * Handles both unrestricted cases. When sectionedProfile is false, this is always a creation
     * draft, so the rows guarded by !data.creationDraft (last payment and the action bar) appear
     * only in the sectioned form.
     */
    private fun masterContent(): View = column().apply {
        tag = "customer-master-profile"
        // Sectioned mode starts with 16dp side padding and no top padding, but the block near the
        // end resets it to zero sides. Full-width headings then reach the edges, and the other
        // children get their 16dp from margins instead.
        setPadding(
            context.dp(if (sectionedProfile) 16 else 18),
            context.dp(if (sectionedProfile) 0 else 17),
            context.dp(if (sectionedProfile) 16 else 18),
            context.dp(17)
        )
        setBackgroundColor(context.getColor(R.color.card_background))
        if (sectionedProfile) sectionHeading("基本资料", "basic")
        // The sectioned form uses the shared nameRow(); the draft form builds an inline name plus
        // business-type badge row instead.
        if (sectionedProfile) addView(nameRow())
        else addView(row().apply {
            minimumHeight = context.dp(44)
            val nameGroup = row().apply {
                // A blank name shows the prompt with a required-field star, so the row is never
                // empty in a draft.
                val nameView = text("${data.customerName.ifBlank { "请输入客户名称 *" }}", 20f).apply {
                    setTypeface(typeface, Typeface.BOLD)
                    isSingleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                    // Starting cap before the first layout pass: screen width minus 100dp, never
                    // under 50dp. For example, 360dp gives 260dp and 120dp gives 50dp. The layout
                    // listener below replaces it with the measured space.
                    maxWidth = context.dp(
                        (context.resources.configuration.screenWidthDp - 100)
                            .coerceAtLeast(50)
                    )
                }
                addView(
                    nameView,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
                val categoryView = text(data.businessTypeName, 11f, R.color.secondary_text).apply {
                    val sidePadding = context.dp(5)
                    val verticalPadding = context.dp(3)
                    setPadding(
                        sidePadding,
                        verticalPadding,
                        sidePadding,
                        verticalPadding
                    )
                    // Only reached with sectionedProfile false, since the sectioned form does not
                    // build this row; the badge always gets the rounded page-background surface
                    // here.
                    if (!sectionedProfile) {
                        background = BusinessVisualStyle.createSurface(
                            context,
                            R.color.delivery_page_background,
                            4
                        )
                    }
                }
                addView(
                    categoryView,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { marginStart = context.dp(7) }
                )
                // Keep the name from pushing the category badge out of the row.
                addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
                    val available = (right - left - categoryView.measuredWidth - context.dp(7))
                        .coerceAtLeast(context.dp(40))
                    if (nameView.maxWidth != available) nameView.maxWidth = available
                }
            }
            // This branch only ever runs when sectionedProfile is false. Here the name group is
            // the tap target for renaming; the sectioned form makes nameRow clickable instead.
            if (data.creationDraft) {
                nameGroup.tag = "customer.master.name"
                nameGroup.isFocusable = true
                nameGroup.setOnClickListener { panels.name() }
            }
            addView(nameGroup, weight())
        })
        // The photo row shows the image count, for example three images read as "3 张", or a
        // no-images label when the list is empty. Tapping opens the photos panel.
        row().apply {
            minimumHeight = context.dp(44)
            val inset = if (sectionedProfile) 0 else context.dp(10)
            setPadding(inset, 0, inset, 0)
            if (!sectionedProfile) {
                background = BusinessVisualStyle.createSurface(
                    context,
                    R.color.delivery_page_background,
                    7
                )
            }
            addView(text("客户图片", 12f, R.color.secondary_text), weight())
            addView(
                text(
                    if (data.storeImages.isEmpty()) "暂无图片"
                    else "${data.storeImages.size} 张",
                    12f,
                    R.color.accent
                )
            )
            addView(text(" ›", 18f, R.color.secondary_text))
            tag = "customer.master.photos"
            isFocusable = true
            setOnClickListener { panels.photos() }
        }.also {
            addView(it, full().apply {
                topMargin = context.dp(8)
                bottomMargin = context.dp(if (sectionedProfile) 0 else 10)
            })
        }
        divider()
        addView(pair(
            cell("联系人", data.contactName.ifBlank { "未填写" }, "customer.master.contact") {
                panels.contact(false)
            },
            cell("联系电话", data.phoneNumber.ifBlank { "未填写" }, "customer.master.phone") {
                panels.contact(true)
            }
        ))
        divider()
        // Joins the category name with the delivery rank when there is one. For example, category
        // A with order 3 becomes "A · 第3位", and a null order leaves just "A".
        val group = "${data.categoryName}${
            data.deliveryOrder?.let { " · 第${it}位" }.orEmpty()
        }"
        // Purchase customers show expected daily boxes, which stays null when unset and falls back
        // at the cell. Delivery customers show the next date and the boxes per delivery. Only a
        // 10-character date is trimmed to its last five characters, so a yyyy-MM-dd value shows as
        // MM-dd. Any other length, or null, reads as unset, and missing boxes show as a dash.
        val next = if (data.isPurchaseCustomer) {
            data.dailyExpectedProduction?.let { "$it 箱 / 天" }
        } else {
            (data.nextDeliveryDate?.takeIf { it.length == 10 }?.substring(5)
                ?: "未设置") + " · 预计${data.boxesPerDelivery ?: "—"}箱"
        }
        // Built once here but attached in only one of two places. Non-sectioned mode adds it right
        // after the contact pair; sectioned mode adds it later, under the schedule heading. The
        // two branches exclude each other, so the view gets exactly one parent.
        val groupPlanPair = pair(
            cell(
                if (data.isPurchaseCustomer) "分组 / 进货排名" else "分组 / 送货排名",
                group, "customer-flat-group-order", legacy::showGroup
            ),
            cell(
                if (data.isPurchaseCustomer) "每日预计产量" else "下次送货 / 预计",
                next ?: "未设置", if (data.isPurchaseCustomer) "customer.master.production"
                else "customer-flat-next-delivery"
            ) {
                if (data.isPurchaseCustomer) panels.production() else legacy.showPlan()
            }
        )
        if (!sectionedProfile) {
            addView(groupPlanPair)
            divider()
        }
        // Sectioned mode uses a tinted full-width heading. The draft form uses a bold 15dp title
        // with its own top and bottom margins.
        if (sectionedProfile) sectionHeading("客户账务", "ledger")
        else text("客户账务", 15f).apply {
            setTypeface(typeface, Typeface.BOLD); addView(this, full().apply {
            topMargin = context.dp(11); bottomMargin = context.dp(7)
        })
        }
        // Debt gets the compact, larger-type row. The other four ledger fields follow as two
        // side-by-side pairs.
        addView(finance(MasterCustomerLedgerField.DEBT, compact = true))
        divider()
        listOf(
            MasterCustomerLedgerField.DEPOSIT to MasterCustomerLedgerField.BOXES,
            MasterCustomerLedgerField.PRICE to MasterCustomerLedgerField.LOSS
        ).forEach { (leftField, rightField) ->
            row().apply {
                addView(finance(leftField), weight())
                // The 1dp vertical rule between paired ledger fields is drawn only in the
                // non-sectioned form. The 13dp start padding on the right field keeps it clear of
                // the rule or of the left field.
                if (!sectionedProfile) {
                    addView(
                        View(context).apply {
                            setBackgroundColor(context.getColor(R.color.page_section_divider))
                        },
                        LinearLayout.LayoutParams(context.dp(1), context.dp(68))
                    )
                }
                addView(finance(rightField).apply {
                    setPadding(
                        context.dp(13), 0, 0, 0
                    )
                }, weight())
            }.also { addView(it); divider() }
        }
        // Only the sectioned (saved) form reaches this row. Its value comes from lastPayment() and
        // is ellipsized at the end on one line.
        if (!data.creationDraft) row().apply {
            minimumHeight = context.dp(38)
            addView(text("上次付款", 11f, R.color.secondary_text))
            val payment = lastPayment()
            addView(
                text(payment, 11f, R.color.secondary_text).apply {
                    gravity = Gravity.CENTER_VERTICAL or Gravity.END
                    tag = "customer-flat-last-payment"
                    isSingleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                },
                weight().apply { marginStart = context.dp(8) }
            )
        }.also { addView(it) }
        // The collection-method row is shown for purchase customers only.
        if (data.isPurchaseCustomer) addView(paymentRow(), full())
        // In sectioned mode the group/schedule pair is placed here under its own heading.
        // Otherwise only a divider with an 11dp top gap separates the ledger from the address.
        if (sectionedProfile) {
            sectionHeading(
                if (data.isPurchaseCustomer) "进货信息" else "配送信息",
                "schedule"
            )
            addView(groupPlanPair)
            divider()
        }
        else divider(context.dp(11))
        addView(addressRow())
        divider(); addView(remarkRow()); divider(context.dp(10))
        // The action bar holds delete, copy ledger and history, separated by 18dp rules. Delete is
        // recoloured with the stop colour after action() gives it the accent colour.
        if (!data.creationDraft) row().apply {
            addView(
                action("删除客户", "customer.master.delete", 13f, support.delete)
                    .apply { setTextColor(context.getColor(R.color.action_stop)) },
                weight()
            )
            addView(
                View(context).apply {
                    setBackgroundColor(context.getColor(R.color.page_section_divider))
                },
                LinearLayout.LayoutParams(context.dp(1), context.dp(18))
            )
            addView(
                action("复制账目", "customer.copyLedger", 13f) {
                    // Copies the ledger using only the customer id, not the values shown on this
                    // card.
                    InformationClipboard.ledger(context, data.customerId)
                },
                weight()
            )
            addView(
                View(context).apply {
                    setBackgroundColor(context.getColor(R.color.page_section_divider))
                },
                LinearLayout.LayoutParams(context.dp(1), context.dp(18))
            )
            addView(
                action(
                    "交易记录",
                    "customer.master.history",
                    13f,
                    support.showHistory
                ),
                weight()
            )
        }.also { addView(it) }
        if (sectionedProfile) {
            // Drops the 16dp side padding set earlier so that heading views can span the full card
            // width.
            setPadding(0, 0, 0, context.dp(17))
            // Section headings span the full width; everything else gets side margins.
            repeat(childCount) { index ->
                val child = getChildAt(index)
                // Children are told apart only by tag prefix. Any child whose tag starts with
                // "customer.master.section." (every sectionHeading) gets zero side margin; all
                // others get 16dp. Changing that tag prefix in sectionHeading would break this
                // loop.
                val marginValue = if (child.tag?.toString()
                        ?.startsWith("customer.master.section.") == true
                ) {
                    0
                }
                else context.dp(16)
                (child.layoutParams as LinearLayout.LayoutParams).apply {
                    marginStart = marginValue
                    marginEnd = marginValue
                }
                // Assigning the same params object back is what makes the view pick up the changed
                // margins and request a new layout.
                child.layoutParams = child.layoutParams
            }
        }
    }

    /**
     * Used by both sectioned layouts. Callers pass a different tag for the tappable entry row so
     * each layout keeps its own identifier. The header line pairs the label with the business
     * type, and the whole entry row opens the name panel.
     */
    private fun nameRow(
        entryTag: String = "customer.master.name.edit"
    ): View = column().apply {
        tag = "customer.master.name.row"
        setPadding(0, context.dp(12), 0, context.dp(8))
        row().apply {
            addView(text("客户名称", 11f, R.color.secondary_text), weight())
            addView(text(data.businessTypeName, 11f, R.color.secondary_text))
        }.also { addView(it) }
        row().apply {
            minimumHeight = context.dp(48)
            tag = entryTag
            // The edit icon below is hidden from accessibility, so this description carries both
            // the action and the current name for screen readers.
            contentDescription = "编辑客户名称，${data.customerName}"
            isFocusable = true
            val nameView = text(data.customerName, 20f).apply {
                tag = "customer.master.name.value"
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            }
            addView(
                nameView,
                weight()
            )
            // A 44dp touch-size box with 14dp padding on every side, leaving a 16dp icon in the
            // middle.
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_customer_profile_name_edit)
                    setColorFilter(Color.rgb(92, 92, 92))
                    setPadding(
                        context.dp(14),
                        context.dp(14),
                        context.dp(14),
                        context.dp(14)
                    )
                    importantForAccessibility =
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(context.dp(44), context.dp(44))
            )
            setOnClickListener { panels.name() }
        }.also { addView(it, full()) }
        divider()
    }

    /**
     * Layout for a saved, restricted customer. It has the same sectioned look as the master form,
     * but its ledger shows only debt, deposit and boxes as non-clickable summaries. There is no
     * delete action, and contact edits pass trimPhone = false. The child margins are set by the
     * same tag-based loop as masterContent.
     */
    private fun sectionedOperationalContent(): View = column().apply {
        tag = "customer-operational-profile"
        setPadding(0, 0, 0, context.dp(17))
        setBackgroundColor(context.getColor(R.color.card_background))
        sectionHeading("基本资料", "basic", bottomGap = 0)
        addView(nameRow("customer.operational.name"))
        addView(operationalPhotoRow())
        divider()
        addView(pair(
            cell(
                "联系人",
                data.contactName.ifBlank { "未填写" },
                "customer.master.contact"
            ) { panels.contact(false, trimPhone = false) },
            cell(
                "联系电话",
                data.phoneNumber.ifBlank { "未填写" },
                "customer.master.phone"
            ) { panels.contact(true, trimPhone = false) }
        ))
        sectionHeading("客户账务", "ledger", bottomGap = 0)
        // Summary indices are chosen to match operationalContent's tags: debt 0, boxes 1, deposit
        // 2. That is why deposit, shown on the left, passes 2.
        addView(operationalSummary(MasterCustomerLedgerField.DEBT, 0, true))
        divider()
        addView(pair(
            operationalSummary(MasterCustomerLedgerField.DEPOSIT, 2),
            operationalSummary(MasterCustomerLedgerField.BOXES, 1)
        ))
        divider()
        row().apply {
            minimumHeight = context.dp(40)
            addView(text("上次付款", 11f, R.color.secondary_text))
            addView(
                text(lastPayment(), 11f, R.color.secondary_text).apply {
                    tag = "customer-flat-last-payment"
                    gravity = Gravity.CENTER_VERTICAL or Gravity.END
                    isSingleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                },
                weight().apply { marginStart = context.dp(8) }
            )
        }.also { addView(it) }
        if (data.isPurchaseCustomer) {
            divider()
            addView(paymentRow())
        }
        sectionHeading(
            if (data.isPurchaseCustomer) "进货信息" else "配送信息",
            "schedule",
            bottomGap = 0
        )
        // Top gravity keeps the group cell's title aligned with the schedule cell's title when one
        // of them grows taller.
        val groupPlan = cell(
            if (data.isPurchaseCustomer) "分组 / 进货排名" else "分组 / 送货排名",
            "${data.categoryName}${data.deliveryOrder?.let { " · 第${it}位" }.orEmpty()}",
            "customer-flat-group-order",
            legacy::showGroup
        ).apply { gravity = Gravity.TOP }
        // Purchase customers get the tappable production block; delivery customers get the plan
        // cell with an extra interval line.
        val schedule = if (data.isPurchaseCustomer) {
            productionSetting(sectioned = true)
        } else {
            cell(
                "下次送货 / 预计",
                (data.nextDeliveryDate?.takeIf { it.length == 10 }?.substring(5)
                    ?: "未设置") + " · 预计${data.boxesPerDelivery ?: "—"}箱",
                "customer-flat-next-delivery",
                legacy::showPlan
            ).apply {
                gravity = Gravity.TOP
                addView(
                    text("间隔 ${data.deliveryIntervalDays?.let { "${it}天" } ?: "未设置"}", 11f, R.color.secondary_text).apply {
                        tag = "customer.operational.interval"
                        gravity = Gravity.END
                        isSingleLine = true
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    full().apply {
                        topMargin = context.dp(5)
                        bottomMargin = context.dp(8)
                    }
                )
            }
        }
        // The right cell's weight is set against the left cell's 1. At 1.1739131 the schedule side
        // takes about 54% of the width, and at 1 the two halves are equal.
        val scheduledPair = pair(
            groupPlan,
            schedule,
            weightValue = if (data.isPurchaseCustomer) 1.1739131f else 1f
        ).apply { gravity = Gravity.TOP }
        addView(scheduledPair)
        divider()
        addView(addressRow(stacked = true))
        divider()
        addView(remarkRow())
        divider()
        row().apply {
            addView(
                action("复制账目", "customer.copyLedger", 13f) {
                    InformationClipboard.ledger(context, data.customerId)
                },
                weight()
            )
            addView(
                View(context).apply { setBackgroundColor(Color.rgb(228, 228, 228)) },
                LinearLayout.LayoutParams(context.dp(1), context.dp(18))
            )
            addView(
                action(
                    "交易记录",
                    "customer.master.history",
                    13f,
                    support.showHistory
                ),
                weight()
            )
        }.also { addView(it) }
        // Section headings span the full width; everything else gets side margins.
        repeat(childCount) { index ->
            val child = getChildAt(index)
            val marginValue = if (child.tag?.toString()?.startsWith("customer.master.section.") == true) 0
            else context.dp(16)
            (child.layoutParams as LinearLayout.LayoutParams).apply {
                marginStart = marginValue
                marginEnd = marginValue
            }
            child.layoutParams = child.layoutParams
        }
    }

    /**
     * Shows a 30dp thumbnail of the lowest-slot image before the count. The album icon replaces it
     * when the loader's callback reports failure. With no images, only the empty label is added.
     */
    private fun operationalPhotoRow(): View = row().apply {
        tag = "customer.operational.photos"
        minimumHeight = context.dp(48)
        addView(text("客户图片", 12f, R.color.secondary_text), weight())
        data.storeImages.sortedBy { it.slot }.firstOrNull()?.let { image ->
            val imageView = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                loadPaymentImage(image.thumbnailUri) { loaded ->
                    if (!loaded) setImageResource(R.drawable.ic_image_source_album)
                }
            }
            addView(
                imageView,
                LinearLayout.LayoutParams(context.dp(30), context.dp(30)).apply {
                    marginEnd = context.dp(7)
                }
            )
        }
        addView(
            text(
                if (data.storeImages.isEmpty()) "暂无图片"
                else "${data.storeImages.size} 张",
                12f
            )
        )
        addView(text(" ›", 18f, R.color.secondary_text))
        contentDescription = "客户图片，点击编辑上传图片"
        isFocusable = true
        setOnClickListener { panels.photos() }
    }

    /**
     * Read-only ledger line: title on the left, amount on the right, with no click handler. The
     * anchorBottom flag marks the debt line, which gets a 76dp minimum height and 32sp text
     * instead of 64dp and 20sp. The index only feeds the tag.
     */
    private fun operationalSummary(
        field: MasterCustomerLedgerField,
        index: Int,
        anchorBottom: Boolean = false
    ): View = row().apply {
        minimumHeight = context.dp(if (anchorBottom) 76 else 64)
        addView(text(field.title, 11f, R.color.secondary_text))
        val fullValue = field.display(data)
        addView(
            text("", if (anchorBottom) 32f else 20f).apply {
                tag = "customer.operational.summary.$index"
                gravity = Gravity.CENTER_VERTICAL or Gravity.END
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                isSingleLine = true
                // The value is followed by a space and the unit. Both spans start at the value's
                // length, so they cover " unit". For example, "12.50 元" styles the last two
                // characters at 11dp in grey, and the number keeps its full size.
                text = SpannableString(
                    "$fullValue ${field.unit}"
                ).apply {
                    setSpan(
                        AbsoluteSizeSpan(11, true),
                        fullValue.length,
                        length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    setSpan(
                        ForegroundColorSpan(Color.rgb(92, 92, 92)),
                        fullValue.length,
                        length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                // Uniform auto-size from 11 up to the starting size in 1-step increments; unit 2
                // is TypedValue.COMPLEX_UNIT_SP. Long amounts shrink to fit the single line rather
                // than being cut.
                setAutoSizeTextTypeUniformWithConfiguration(
                    11,
                    if (anchorBottom) 32 else 20,
                    1,
                    2
                )
            },
            weight().apply { marginStart = context.dp(5) }
        )
    }

    /**
     * content() only routes a restricted creation draft here. The card opens with name fields
     * beside an 80dp photo tile, then a three-column ledger strip, contacts, a schedule grid, the
     * payment row for purchase customers, address and remark.
     */
    private fun operationalContent(): View = column().apply {
        tag = "customer-operational-profile"
        setPadding(context.dp(18), context.dp(17), context.dp(18), context.dp(17))
        setBackgroundColor(context.getColor(R.color.card_background))
        row().apply {
            addView(operationalNameFields(), weight())
            addView(
                storePhoto(),
                LinearLayout.LayoutParams(context.dp(80), context.dp(80))
                    .apply { marginStart = context.dp(14) }
            )
        }.also { addView(it, full().apply { bottomMargin = context.dp(16) }) }

        row().apply {
            listOf(
                Triple("欠款", MasterCustomerLedgerField.DEBT.display(data), "元"),
                Triple("空箱", MasterCustomerLedgerField.BOXES.display(data), "个"),
                Triple("押金", MasterCustomerLedgerField.DEPOSIT.display(data), "元")
            ).forEachIndexed { index, (title, amount, unit) ->
                val valueText = if (index == 1) amount else amount.removeSuffix(".00")
                addView(
                    column().apply {
                        setPadding(
                            0,
                            context.dp(7),
                            context.dp(4),
                            context.dp(12)
                        )
                        addView(text(title, 11f, R.color.secondary_text))
                        addView(
                            text(
                                "$valueText $unit",
                                21f,
                                if (index == 0) R.color.accent
                                else R.color.primary_text
                            ).apply {
                                tag = "customer.operational.summary.$index"
                                isSingleLine = true
                                setHorizontallyScrolling(false)
                                minimumHeight = context.dp(35)
                                setAutoSizeTextTypeUniformWithConfiguration(11, 21, 1, 2)
                            },
                            full()
                        )
                    },
                    LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        if (index == 0) 2f else 1f
                    )
                )
            }
        }.also { addView(it) }
        divider()
        if (!data.creationDraft) row().apply {
            minimumHeight = context.dp(38)
            addView(text("上次付款", 11f, R.color.secondary_text))
            addView(
                text(lastPayment(), 11f, R.color.secondary_text).apply {
                    tag = "customer-flat-last-payment"
                    gravity = Gravity.CENTER_VERTICAL or Gravity.END
                    isSingleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                },
                weight().apply { marginStart = context.dp(8) }
            )
        }.also { addView(it) }
        divider()
        addView(pair(
            cell("联系人", data.contactName.ifBlank { "未填写" }, "customer.master.contact") {
                panels.contact(false, trimPhone = false)
            },
            cell("联系电话", data.phoneNumber.ifBlank { "未填写" }, "customer.master.phone") {
                panels.contact(true, trimPhone = false)
            }
        ))
        divider()
        val group = "${data.categoryName}${
            data.deliveryOrder?.let { " · 第${it}位" }.orEmpty()
        }"
        val nextDelivery = if (data.isPurchaseCustomer) {
            data.dailyExpectedProduction?.let { "$it 箱 / 天" }
        } else {
            (data.nextDeliveryDate?.takeIf { it.length == 10 }?.substring(5)
                ?: "未设置") + " · 预计${data.boxesPerDelivery ?: "—"}箱"
        }
        // Named column, but it is the right-hand schedule view. Purchase customers get
        // productionSetting in its compact form; others get the plan cell with the interval line.
        val column = if (data.isPurchaseCustomer) {
            productionSetting()
        } else {
            cell(
                "下次送货 / 预计",
                nextDelivery ?: "未设置", "customer-flat-next-delivery",
                legacy::showPlan
            ).apply {
                gravity = Gravity.TOP
                setPadding(0, context.dp(8), 0, 0)
                addView(
                    text("间隔 ${data.deliveryIntervalDays?.let { "${it}天" } ?: "未设置"}", 11f, R.color.secondary_text).apply {
                        tag = "customer.operational.interval"
                        gravity = Gravity.END
                        isSingleLine = true
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    full().apply {
                        topMargin = context.dp(5)
                        bottomMargin = context.dp(8)
                    }
                )
            }
        }
        val scheduleGrid = pair(
            cell(
                if (data.isPurchaseCustomer) "分组 / 进货排名"
                else "分组 / 送货排名",
                group, "customer-flat-group-order",
                legacy::showGroup
            ).apply {
                gravity = Gravity.TOP
                setPadding(0, context.dp(8), 0, 0)
                if (data.isPurchaseCustomer) {
                    (getChildAt(1) as TextView).apply {
                        setHorizontallyScrolling(false)
                        setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, 2)
                    }
                }
            },
            column,
            weightValue = if (data.isPurchaseCustomer) 1.6666666f else 1f
        )
        scheduleGrid.gravity = Gravity.TOP
        addView(scheduleGrid)
        divider()
        if (data.isPurchaseCustomer) {
            addView(paymentRow())
            divider()
        }
        addView(addressRow())
        divider()
        addView(remarkRow())
        divider(context.dp(10))
        if (!data.creationDraft) row().apply {
            addView(
                action("复制账目", "customer.copyLedger", 13f) {
                    InformationClipboard.ledger(context, data.customerId)
                },
                weight()
            )
            addView(
                View(context).apply {
                    setBackgroundColor(context.getColor(R.color.page_section_divider))
                },
                LinearLayout.LayoutParams(context.dp(1), context.dp(18))
            )
            addView(
                action(
                    "交易记录",
                    "customer.master.history",
                    13f,
                    support.showHistory
                ),
                weight()
            )
        }.also { addView(it) }
    }

    /**
     * Two columns: the editable name with its required-star label, and a fixed 52dp business-type
     * column on the right. Only nameEntry is tappable, and it opens the name panel.
     */
    private fun operationalNameFields(): View = row().apply {
        val accentColor = Color.rgb(53, 111, 186)
        val nameField = text(
            data.customerName.ifBlank { "请输入客户名称 *" },
            20f
        ).apply {
            setTypeface(typeface, Typeface.BOLD)
            maxLines = 2
            // Initial 80dp cap until the layout listener below measures the real row width.
            maxWidth = context.dp(80)
            ellipsize = TextUtils.TruncateAt.END
            // Both the name text and the indicator are hidden from accessibility; nameEntry's
            // contentDescription speaks for them.
            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val editIndicator = row().apply {
            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_customer_profile_name_edit)
                    imageTintList = ColorStateList.valueOf(accentColor)
                },
                LinearLayout.LayoutParams(context.dp(16), context.dp(16))
            )
            addView(
                text("编辑", 12f).apply {
                    setTextColor(accentColor)
                    isSingleLine = true
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = context.dp(4) }
            )
        }
        val nameEntry = row().apply {
            tag = "customer.operational.name"
            minimumHeight = context.dp(48)
            isFocusable = true
            contentDescription = "修改客户名称，${data.customerName}"
            addView(
                nameField,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            addView(
                editIndicator,
                LinearLayout.LayoutParams(
                    context.dp(44),
                    context.dp(24)
                ).apply { marginStart = context.dp(7) }
            )
            // Zero-size weighted spacer that absorbs leftover width, so the name and the indicator
            // stay packed at the start.
            addView(
                View(context),
                LinearLayout.LayoutParams(0, 0, 1f)
            )
            setOnClickListener { panels.name() }
            // Leave room for the edit indicator next to the name.
            addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
                val available = (right - left - context.dp(51)).coerceAtLeast(context.dp(1))
                if (nameField.maxWidth != available) nameField.maxWidth = available
            }
        }
        addView(column().apply {
            addView(
                text("客户名称*", 11f, R.color.secondary_text).apply {
                    // Recolours only the star character with the stop colour; the label text has
                    // one star, at its end.
                    val markerIndex = text.indexOf('*')
                    if (markerIndex >= 0) {
                        text = SpannableString(text).apply {
                            setSpan(
                                ForegroundColorSpan(
                                    context.getColor(
                                        R.color.action_stop
                                    )
                                ),
                                markerIndex,
                                markerIndex + 1,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                }
            )
            addView(nameEntry, full().apply { topMargin = context.dp(5) })
        }, weight())
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(text("客户类别", 11f, R.color.secondary_text))
            addView(
                text(data.businessTypeName, 13f).apply {
                    minimumHeight = context.dp(48)
                    isSingleLine = true
                },
                full().apply { topMargin = context.dp(5) }
            )
        }, LinearLayout.LayoutParams(context.dp(52), ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { marginStart = context.dp(7) })
    }

    /**
     * Tappable block showing expected daily boxes and the last purchase date; it opens the
     * production panel. The sectioned form puts the value and arrow on their own line with the
     * date right-aligned below. The compact form puts date, value and arrow on one line. For
     * example, 40 reads "40 箱 / 天" sectioned and "40箱/天" compact.
     */
    private fun productionSetting(
        sectioned: Boolean = false
    ): LinearLayout = column().apply {
        minimumHeight = context.dp(if (sectioned) 68 else 60)
        setPadding(0, context.dp(if (sectioned) 14 else 8), 0, context.dp(if (sectioned) 14 else 8))
        tag = "customer.master.production"
        isFocusable = true
        addView(text("每日预计产量", 11f, R.color.secondary_text), full())
        // A null or blank date shows as no record.
        val dateText = data.lastPurchaseDate?.takeIf(String::isNotBlank) ?: "暂无记录"
        val lastPurchase = "上次进货 $dateText"
        val production = data.dailyExpectedProduction
            ?.let { if (sectioned) "$it 箱 / 天" else "${it}箱/天" }
            ?: "未设置"
        if (sectioned) {
            row().apply {
                addView(
                    text(production, 13f).apply {
                        tag = "customer.operational.production.value"
                        isSingleLine = true
                    },
                    weight()
                )
                addView(text(" ›", 18f, R.color.secondary_text))
            }.also { addView(it, full().apply { topMargin = context.dp(5) }) }
            addView(
                text(lastPurchase, 11f, R.color.secondary_text).apply {
                    tag = "customer.operational.lastPurchase"
                    gravity = Gravity.END
                    isSingleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                },
                full().apply { topMargin = context.dp(6) }
            )
        } else row().apply {
            addView(
                text(lastPurchase, 10f, R.color.secondary_text).apply {
                    tag = "customer.operational.lastPurchase"
                    isSingleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                },
                weight()
            )
            addView(
                text(production, 13f).apply {
                    tag = "customer.operational.production.value"
                    isSingleLine = true
                    gravity = Gravity.END
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = context.dp(4) }
            )
            addView(text(" ›", 18f, R.color.secondary_text))
        }.also { addView(it, full().apply { topMargin = context.dp(5) }) }
        // The container speaks the production value and the last purchase together, because the
        // inner text views carry no descriptions of their own.
        contentDescription = "每日预计产量，$production，$lastPurchase"
        setOnClickListener { panels.production() }
    }

    /**
     * Uses the lowest-slot image when its URI does not carry the unavailable scheme. It then draws
     * a rounded, clipped 10dp-corner tile with the album icon as the load-failure fallback.
     * Otherwise it draws a dashed placeholder whose label separates no image at all from an image
     * that cannot be shown.
     */
    private fun storePhoto(): View {
        val image = data.storeImages.minByOrNull { it.slot }
        if (image != null && !image.thumbnailUri.startsWith("customer-image-unavailable://")) {
            return FrameLayout(context).apply {
                // Clips the photo to the rounded outline of the surface background, so a
                // centre-cropped image does not spill past the corners.
                clipToOutline = true
                background = BusinessVisualStyle.createSurface(
                    context,
                    R.color.delivery_page_background,
                    10
                )
                addView(
                    ImageView(context).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        loadPaymentImage(image.thumbnailUri) { loaded ->
                            if (!loaded) setImageResource(R.drawable.ic_image_source_album)
                        }
                    },
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                tag = "customer.operational.photos"
                contentDescription = "客户图片，点击编辑"
                isFocusable = true
                setOnClickListener { panels.photos() }
            }
        }
        return column().apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(context.getColor(R.color.delivery_page_background))
                cornerRadius = context.dp(10).toFloat()
                // Dashed 1dp accent border: 4dp dashes separated by 3dp gaps.
                setStroke(
                    context.dp(1),
                    context.getColor(R.color.accent),
                    context.dp(4).toFloat(),
                    context.dp(3).toFloat()
                )
            }
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_image_source_album)
                    setColorFilter(context.getColor(R.color.accent))
                },
                LinearLayout.LayoutParams(context.dp(25), context.dp(25))
            )
            addView(
                text(
                    if (image == null) "添加图片" else "图片暂不可用",
                    11f,
                    R.color.accent
                ),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = context.dp(6) }
            )
            tag = "customer.operational.photos"
            contentDescription = "客户图片，点击编辑上传图片"
            isFocusable = true
            setOnClickListener { panels.photos() }
        }
    }

    /**
     * Collection-method row for purchase customers. The label names the default method, or unset
     * when it is null. The thumbnail is the matching QR code when its URI is usable; otherwise a
     * tinted method icon is shown. Tapping opens the payments panel.
     */
    private fun paymentRow(): View = row().apply {
        minimumHeight = context.dp(68)
        tag = "customer.master.payments"
        val method = when (data.purchasePaymentMethod) {
            null -> "未设置"
            PurchaseCustomerPaymentMethod.WECHAT -> "微信"
            PurchaseCustomerPaymentMethod.ALIPAY -> "支付宝"
            PurchaseCustomerPaymentMethod.OTHER -> "其他"
        }
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(text("收款方式", 13f))
                addView(
                    text(
                        "当前默认支付方式：$method，点击修改",
                        11f,
                        R.color.secondary_text
                    ),
                    full().apply { topMargin = context.dp(5) }
                )
            },
            weight()
        )
        // Maps the chosen method to its own QR code URI. A null method yields an empty string,
        // which sends it to the icon branch below.
        val uri = when (data.purchasePaymentMethod) {
            PurchaseCustomerPaymentMethod.WECHAT -> data.purchaseWechatQrCodeUri
            PurchaseCustomerPaymentMethod.ALIPAY -> data.purchaseAlipayQrCodeUri
            PurchaseCustomerPaymentMethod.OTHER -> data.purchaseOtherQrCodeUri
            null -> ""
        }
        // A blank URI or one using the unavailable scheme falls back to the icon, which also
        // covers a missing or unset code.
        if (uri.isNotBlank() && !uri.startsWith("customer-image-unavailable://")) addView(
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                loadPaymentImage(uri)
                contentDescription = "$method 收款码缩略图"
            },
            LinearLayout.LayoutParams(context.dp(36), context.dp(36))
        ) else {
            addView(
                ImageView(context).apply {
                    setImageResource(
                        when (data.purchasePaymentMethod) {
                            PurchaseCustomerPaymentMethod.WECHAT ->
                                R.drawable.ic_collection_wechat
                            PurchaseCustomerPaymentMethod.ALIPAY ->
                                R.drawable.ic_collection_alipay
                            else -> R.drawable.ic_collection_other
                        }
                    )
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    setPadding(
                        context.dp(7),
                        context.dp(7),
                        context.dp(7),
                        context.dp(7)
                    )
                    setColorFilter(context.getColor(R.color.accent))
                    if (!neutralProfile) {
                        background = BusinessVisualStyle.createSurface(
                            context,
                            R.color.delivery_page_background,
                            7
                        )
                    }
                    contentDescription = "$method 收款方式图标"
                },
                LinearLayout.LayoutParams(context.dp(36), context.dp(36))
            )
        }
        addView(text(" ›", 18f, R.color.secondary_text))
        isFocusable = true
        setOnClickListener { panels.payments() }
    }

    /**
     * The stacked form, used by sectionedOperational, puts the label above a two-line address with
     * its location status and an arrow. The inline form puts the label left and the right-aligned
     * address right, and colours the location status with the accent only when a location is
     * saved. Both forms open the address editor on ManagedDeliveryProfileLayout.
     */
    private fun addressRow(stacked: Boolean = false): View = (if (stacked) column() else row()).apply {
        minimumHeight = context.dp(56)
        if (stacked) {
            setPadding(0, context.dp(14), 0, context.dp(14))
            addView(text("地址 / 定位", 11f, R.color.secondary_text))
            row().apply {
                addView(column().apply {
                    addView(
                        text(data.address.ifBlank { "未填写客户地址" }, 13f)
                            .apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END },
                        full()
                    )
                    addView(
                        text(if (data.hasLocation) "已保存客户定位" else "尚未保存客户定位", 11f, R.color.secondary_text),
                        full().apply { topMargin = context.dp(5) }
                    )
                }, weight())
                addView(text(" ›", 18f, R.color.secondary_text))
            }.also { addView(it, full().apply { topMargin = context.dp(7) }) }
        } else {
            addView(text("地址 / 定位", 11f, R.color.secondary_text))
            addView(column().apply {
                addView(text(data.address.ifBlank { "未填写客户地址" }, 13f)
                    .apply {
                        gravity = Gravity.END
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    full())
                addView(text(if (data.hasLocation) "已保存客户定位" else "尚未保存客户定位", 11f,
                    if (data.hasLocation) R.color.accent else R.color.secondary_text)
                        .apply { gravity = Gravity.END }, full())
            }, weight().apply { marginStart = context.dp(8) })
            addView(text(" ›", 18f, R.color.secondary_text))
        }
        tag = "customer-flat-address"
        isFocusable = true
        setOnClickListener { legacy.showAddress() }
    }

    /**
     * A blank remark shows a placeholder; tapping opens the remark panel.
     */
    private fun remarkRow(): View = column().apply {
        minimumHeight = context.dp(68)
        setPadding(0, context.dp(8), 0, context.dp(8))
        addView(text("用户备注", 11f, R.color.secondary_text))
        addView(
            text(data.otherRemark.ifBlank { "未填写备注" }, 13f),
            full().apply { topMargin = context.dp(6) }
        )
        tag = "customer.master.remark"
        isFocusable = true
        setOnClickListener { panels.remark() }
    }

    /**
     * One ledger field as title plus amount. Compact (debt) and every sectioned field use a row,
     * with the title at weight 1 and the amount at weight 2 so the amount gets two thirds of the
     * width. Non-sectioned, non-compact fields stack the amount under the title. Tapping opens the
     * finance panel for that field only when financeAllowed is true.
     */
    private fun finance(
        field: MasterCustomerLedgerField,
        compact: Boolean = false
    ): View = (if (compact || sectionedProfile) row() else column()).apply {
        // Minimum heights: 58dp for compact, 44dp for sectioned rows, 68dp for stacked cells.
        minimumHeight = context.dp(if (compact) 58 else if (sectionedProfile) 44 else 68)
        if (!compact) {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, context.dp(8), context.dp(8), context.dp(8))
        }
        addView(
            text(
                field.title,
                11f,
                if (sectionedProfile && !compact) R.color.secondary_text
                else R.color.primary_text
            ),
            if (compact || sectionedProfile) weight() else full()
        )
        // Compact in sectioned mode starts at 32sp and compact otherwise at 25sp; the rest start
        // at 18sp. This start size is also the auto-size upper bound below.
        val amountSize = when {
            compact && sectionedProfile -> 32f
            compact -> 25f
            else -> 18f
        }
        val fullValue = field.display(data)
        // The arrow is part of the text. For example, "80.00 元 ›": everything after the value's
        // length, " 元 ›", is set to 11dp in the secondary colour.
        val amountText = "$fullValue ${field.unit} ›"
        addView(text("", amountSize).apply {
            gravity = if (sectionedProfile) Gravity.CENTER_VERTICAL or Gravity.END else Gravity.END
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            isSingleLine = true
            // Unit and arrow are rendered smaller and muted after the amount.
            text = SpannableString(amountText).apply {
                setSpan(
                    AbsoluteSizeSpan(11, true),
                    fullValue.length,
                    length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                setSpan(
                    ForegroundColorSpan(
                        context.getColor(R.color.secondary_text)
                    ),
                    fullValue.length,
                    length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            setAutoSizeTextTypeUniformWithConfiguration(
                11,
                amountSize.toInt(),
                1,
                2
            )
        }, if (compact || sectionedProfile) {
            // In row form the amount has a fixed height, 40dp for compact and 28dp otherwise,
            // which gives auto-size a box to fit into. The stacked form sits 4dp below the title
            // instead.
            LinearLayout.LayoutParams(
                0,
                context.dp(if (compact) 40 else 28),
                2f
            )
        } else {
            full().apply { topMargin = context.dp(4) }
        })
        // Tag uses the enum constant name, for example customer.master.ledger.DEBT.
        tag = "customer.master.ledger.${field.name}"
        contentDescription = "${field.title} ${field.display(data)}${field.unit}"
        isFocusable = financeAllowed
        if (financeAllowed) setOnClickListener { panels.finance(field) }
    }

    /**
     * Tappable title-over-value block with three shapes. sectionedOperational gets 14dp vertical
     * padding and a row holding a two-line value plus a separate arrow. sectionedProfile gets a
     * start-aligned text of up to two lines with the arrow appended. Otherwise the text is
     * end-aligned on one line. The returned value view is a TextView only in the last two shapes.
     */
    private fun cell(
        title: String,
        value: String,
        id: String,
        click: () -> Unit
    ): LinearLayout = column().apply {
        minimumHeight = context.dp(if (sectionedOperational) 68 else 60)
        gravity = Gravity.CENTER_VERTICAL
        if (sectionedOperational) setPadding(0, context.dp(14), 0, context.dp(14))
        addView(text(title, 11f, R.color.secondary_text), full())
        val valueView = if (sectionedOperational) {
            row().apply {
                addView(text(value, 13f).apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                }, weight())
                addView(text(" ›", 18f, R.color.secondary_text))
            }
        } else {
            text("$value  ›", 13f).apply {
                gravity = if (sectionedProfile) Gravity.START else Gravity.END
                maxLines = if (sectionedProfile) 2 else 1
                ellipsize = TextUtils.TruncateAt.END
            }
        }
        addView(valueView, full().apply { topMargin = context.dp(5) })
        tag = id
        isFocusable = true
        setOnClickListener { click() }
        // Spoken as title then value, including any placeholder such as the unfilled label.
        contentDescription = "$title，$value"
    }

    /**
     * Side-by-side pair with a 14dp gap. The left view always has weight 1 and the right view gets
     * weightValue, so the split is weightValue / (1 + weightValue) for the right side.
     */
    private fun pair(
        left: View,
        right: View,
        weightValue: Float = 1f
    ): LinearLayout = row().apply {
        addView(left, weight())
        addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weightValue).apply {
            marginStart = context.dp(14)
        })
    }

    /**
     * A null date gives the no-record text. A date plus a non-blank method and an amount above
     * zero gives, for example, date, two spaces, the method name, then "¥150.5" for an amount of
     * 150.50. stripTrailingZeros with toPlainString avoids both trailing zeros and exponent form.
     * A zero, negative or missing amount, or a blank method, leaves just the date.
     */
    private fun lastPayment(): String = data.lastPaymentDate
        ?.let { date ->
            if (!data.lastPaymentMethodName.isNullOrBlank() && data.lastPaymentAmount?.signum() == 1) {
                "$date  ${data.lastPaymentMethodName} ¥${data.lastPaymentAmount?.stripTrailingZeros()?.toPlainString()}"
            } else {
                date
            }
        }
        ?: "暂无付款记录"

    /**
     * Passes closing straight through to the panels object.
     */
    fun close() = panels.close()

    /**
     * Accent-coloured text button at least 48dp tall. The click lambda is captured as given and
     * invoked on each tap.
     */
    private fun action(value: String, id: String, size: Float, click: () -> Unit): TextView =
        text(value, size, R.color.accent).apply {
            tag = id
            minimumHeight = context.dp(48)
            gravity = Gravity.CENTER
            isFocusable = true
            setOnClickListener { click() }
        }

    /**
     * Adds a 1dp full-width line. The top argument is a pixel margin, so callers convert with dp
     * first. Neutral profiles use a fixed light grey instead of the themed divider colour.
     */
    private fun LinearLayout.divider(top: Int = 0) {
        val line = View(context).apply {
            setBackgroundColor(
                if (neutralProfile) Color.rgb(228, 228, 228)
                else context.getColor(R.color.page_section_divider)
            )
        }
        addView(line, full().apply {
            height = context.dp(1)
            topMargin = top
        })
    }

    /**
     * Every label goes through here. The color argument is a resource id, not a colour value, and
     * in neutral profiles it is matched by id. Secondary text becomes mid grey, primary and accent
     * both become near-black, and any other id still resolves from resources.
     */
    private fun text(value: String, size: Float, color: Int = R.color.primary_text): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            // Neutral profiles replace the themed text colors with fixed greys.
            setTextColor(
                if (neutralProfile) {
                    when (color) {
                        R.color.secondary_text -> Color.rgb(92, 92, 92)
                        R.color.primary_text, R.color.accent -> Color.rgb(32, 32, 32)
                        else -> context.getColor(color)
                    }
                } else {
                    context.getColor(color)
                }
            )
            gravity = Gravity.CENTER_VERTICAL
        }

    /**
     * Adds a full-width tinted heading. Its tag starts with "customer.master.section.", which is
     * what the margin loops in both sectioned layouts rely on to leave it at full width. A
     * non-null hint wraps the title in a row with the hint at the end. bottomGap is given in dp
     * and defaults to 10.
     */
    private fun LinearLayout.sectionHeading(
        title: String,
        identifier: String,
        hint: String? = null,
        bottomGap: Int = 10
    ) {
        val titleView = text(title, 14f).apply {
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.rgb(48, 75, 99))
        }
        val heading: View = if (hint == null) {
            titleView
        } else {
            row().apply {
                addView(titleView, weight())
                addView(text(hint, 11f, R.color.secondary_text))
            }
        }
        heading.tag = "customer.master.section.$identifier"
        heading.setBackgroundColor(Color.rgb(233, 240, 247))
        heading.minimumHeight = heading.dp(36)
        heading.setPadding(heading.dp(16), heading.dp(7), heading.dp(16), heading.dp(7))
        addView(heading, full().apply { bottomMargin = this@sectionHeading.dp(bottomGap) })
    }

    private fun column(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }

    /**
     * Rows centre their children vertically by default, so mixed text sizes and icons line up.
     */
    private fun row(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Zero width with weight 1: the child shares leftover space with other weighted siblings.
     */
    private fun weight(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

    private fun full(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}
