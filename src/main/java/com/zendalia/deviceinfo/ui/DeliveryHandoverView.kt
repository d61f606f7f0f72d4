/*
 * Builds the delivery handover section of the closing page from one DeliveryClosingData snapshot.
 * The section shows the total payable, three box and customer metrics, and customer variance. It
 * also shows employee collections, a received grand total when employee receipts exist, and
 * receipt lists split by trip state. Loading history comes last. Everything is built once in init,
 * and the order of addView calls is the display order. Each collapsible part goes through
 * disclosure, which pairs an icon, title and note header with a detail view inside
 * DeliveryHandoverDisclosureView under a string key.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.DeliveryClosingData
import com.zendalia.deviceinfo.data.DeliveryPreparationHistoryData
import java.math.BigDecimal

internal class DeliveryHandoverView(
    context: Context,
    data: DeliveryClosingData,
) : LinearLayout(context) {
    private val ui = DeliveryHandoverUi(context)

    init {
        orientation = VERTICAL
        // The tag lets other code find this view with findViewWithTag.
        tag = "delivery.handover"
        // All content goes into the section that iconSection returns, so that section is this
        // layout's only direct child.
        val section = ClosingPageComponents(context)
            .iconSection(R.string.delivery_closing_delivery_data, R.drawable.ic_delivery)
        addView(section, ui.full())

        section.addView(total(data), ui.full(13))
        section.addView(metrics(data), ui.full(12))
        section.addView(DeliveryClosingVarianceView(context, data.customers), ui.full(14))
        section.addView(employee(data), ui.full(12))

        val receipts = data.employeeReceipts
        if (receipts.isNotEmpty()) {
            // Sums the employee receipts, starting from zero; amounts 20 and 35.5 give 55.5.
            val employeeReceived = receipts.fold(BigDecimal.ZERO) { sum, receipt ->
                sum.add(BigDecimal(receipt.amount))
            }
            // Adds the employee receipts to data.receivedAmount. The grand-total line appears only
            // when at least one employee receipt exists.
            val totalReceived = data.receivedAmount.add(employeeReceived)
            section.addView(
                ui.text(
                    "全部实收　${ui.money(totalReceived)}",
                    14f,
                    true,
                    R.color.primary_text,
                ),
                ui.full(12),
            )
        }

        // Goes through false then true, so the off-trip list always comes before the during-trip
        // list; a group with no receipts adds nothing.
        listOf(false, true).forEach { duringDelivery ->
            val items = receipts.filter { it.duringTrip == duringDelivery }
            if (items.isEmpty()) return@forEach
            val listView = DeliveryReceiptListView(context, items, data.timezone)
            // The key names the disclosure: "extra" for receipts taken during the trip and
            // "offTrip" for the others.
            val key = if (duringDelivery) "extra" else "offTrip"
            val title = if (duringDelivery) "本趟额外收款" else "非送货期间收款"
            // Sums this group for the note; three receipts totalling 90 show as "3 笔 · " followed
            // by the formatted 90.00.
            val total = items.fold(BigDecimal.ZERO) { sum, receipt ->
                sum.add(BigDecimal(receipt.amount))
            }
            section.addView(
                disclosure(
                    key = key,
                    icon = R.drawable.ic_receivable_wallet_cards,
                    title = title,
                    note = "${items.size} 笔 · ${ui.money(total)}",
                    content = listView,
                ),
                ui.full(8),
            )
        }
        // The loading disclosure is always added last.
        section.addView(loading(data), ui.full())
    }

    /**
     * The left column has weight 1 and the amount has weight 1.25, so the amount gets about 56%
     * (1.25 / 2.25) of the row width.
     */
    private fun total(data: DeliveryClosingData): View = ui.row().apply {
        setPadding(ui.dp(13), ui.dp(12), ui.dp(13), ui.dp(12))
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.delivery_remark_info_background,
            cornerRadiusDp = 10,
        )
        addView(
            ui.column().apply {
                addView(ui.text(context.getString(R.string.delivery_closing_total_payable), 12f))
                addView(ui.text(context.getString(R.string.delivery_handover_employee_caption), 11f), ui.full(3))
            },
            LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
        )
        addView(
            ui.text(data.employeeHandover?.totalAmount?.let(ui::money) ?: "--", 30f, true, R.color.accent).apply {
                isSingleLine = true
                // Shrinks the amount from 30 sp down to 18 sp in 1 sp steps so that long totals
                // stay on one line.
                setAutoSizeTextTypeUniformWithConfiguration(18, 30, 1, TypedValue.COMPLEX_UNIT_SP)
                gravity = Gravity.END
                tag = "delivery.handover.total"
            },
            LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.25f),
        )
    }

    private fun metrics(data: DeliveryClosingData): View = ui.row().apply {
        // Lays out three cells of equal weight. index > 0 puts a 1 by 45 dp divider only between
        // cells, so three cells get two dividers.
        listOf(
            R.string.delivery_closing_goods_remaining to context.getString(
                R.string.delivery_closing_boxes,
                data.task.carriedGoodsBoxes,
            ),
            R.string.delivery_closing_empty_remaining to context.getString(
                R.string.delivery_closing_empty_boxes,
                data.task.carriedEmptyBoxes,
            ),
            R.string.delivery_closing_delivered_customers to context.getString(
                R.string.delivery_closing_customer_count,
                data.completedCustomers,
            ),
        ).forEachIndexed { index, (labelRes, value) ->
            if (index > 0) addView(ui.verticalLine(), LayoutParams(ui.dp(1), ui.dp(45)))
            addView(
                ui.column().apply {
                    gravity = Gravity.CENTER
                    addView(ui.text(context.getString(labelRes), 12f))
                    addView(
                        ui.text(value, 21f, true, R.color.primary_text).apply {
                            gravity = Gravity.CENTER
                            isSingleLine = true
                            // Values shrink from 21 sp to 13 sp so that each stays on one line.
                            setAutoSizeTextTypeUniformWithConfiguration(13, 21, 1, TypedValue.COMPLEX_UNIT_SP)
                        },
                        ui.full(4),
                    )
                },
                LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
            )
        }
    }

    private fun employee(data: DeliveryClosingData): View {
        val handover = data.employeeHandover
        val note = handover?.let {
            // Only method type "CASH" counts as cash, and every other type goes into the transfer
            // sum. For example, cash 100 and another type 50 give cash 100 and transfer 50.
            val cash = it.methods.filter { item -> item.methodType == "CASH" }
                .fold(BigDecimal.ZERO) { sum, item -> sum.add(item.amount) }
            val transfer = it.methods.filter { item -> item.methodType != "CASH" }
                .fold(BigDecimal.ZERO) { sum, item -> sum.add(item.amount) }
            context.getString(R.string.delivery_handover_receipt_summary, ui.money(cash), ui.money(transfer))
        } ?: context.getString(R.string.delivery_closing_employee_collections_unavailable)
        return disclosure(
            "employee",
            R.drawable.ic_receivable_wallet_cards,
            context.getString(R.string.delivery_handover_receipts_title),
            note,
            DeliveryEmployeeCollectionsView(context, handover),
        )
    }

    private fun loading(data: DeliveryClosingData): View {
        // No replenishments shows fixed text; otherwise the text shows the count.
        val replenishment = if (data.replenishments.isEmpty()) {
            context.getString(R.string.delivery_handover_no_replenishment)
        } else {
            context.getString(R.string.delivery_handover_replenishment_count, data.replenishments.size)
        }
        val note = context.getString(
            R.string.delivery_handover_loading_summary,
            data.initialLoading.goodsBoxes,
            ui.money(data.initialLoading.cashAmount),
            replenishment,
        )
        return disclosure(
            "loading",
            R.drawable.ic_delivery,
            context.getString(R.string.delivery_handover_loading_title),
            note,
            DeliveryPreparationHistoryView(
                context,
                DeliveryPreparationHistoryData(
                    data.initialLoading,
                    data.replenishments,
                    data.timezone,
                ),
            ),
        )
    }

    /**
     * Builds a collapsible block: a divider, then a header made of a 30 dp icon and a title and
     * note column, handed with the content to DeliveryHandoverDisclosureView.
     */
    private fun disclosure(
        key: String,
        icon: Int,
        title: String,
        note: String,
        content: View,
    ): View = ui.column().apply {
        // The divider above each header separates stacked disclosures.
        addView(ui.line(), ui.full())
        val header = ui.row().apply {
            minimumHeight = ui.dp(66)
            setPadding(0, ui.dp(10), 0, ui.dp(10))
            addView(
                ui.icon(icon, R.color.accent, R.color.delivery_remark_info_background),
                LayoutParams(ui.dp(30), ui.dp(30)),
            )
            addView(
                ui.column().apply {
                    addView(ui.text(title, 14f, true, R.color.primary_text))
                    addView(ui.text(note, 11f), ui.full(3))
                },
                LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                    // Spaces the text column 9 dp from the icon and 8 dp from the end.
                    marginStart = ui.dp(9)
                    marginEnd = ui.dp(8)
                },
            )
        }
        // The key and title go with the header and content; how they are shown and toggled is
        // decided by DeliveryHandoverDisclosureView.
        addView(
            DeliveryHandoverDisclosureView(context, key, title, header, content),
            ui.full(),
        )
    }

}
