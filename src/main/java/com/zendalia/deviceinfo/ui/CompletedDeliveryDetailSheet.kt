/*
 * Shows a finished delivery as a bottom sheet dialog: a drag handle, a title bar and a scrolling
 * body with the customer and total, box counts, a timeline of delivery and payment events, an
 * audit table and optional revision views, then a footer with buttons. The constructor builds the
 * fixed frame once: a full-screen scrim `root` holds `panel`, which stacks handle, header,
 * `scroll` (wrapping `body`) and `actions`. `showSheet` clears and refills `body` and `actions`
 * from the model, shows the dialog, sizes the window, restyles the navigation bars and posts
 * `resize`. `resize` runs again whenever the root changes size. `dismiss` restores the host
 * window's navigation style, so it can be called more than once.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.DeliveryReviewRevisionPayload
import java.math.BigDecimal

class CompletedDeliveryDetailSheet(
    context: Context
) : Dialog(context) {
    /**
     * Null when the context is not an Activity; the host-window styling in `showSheet` and
     * `dismiss` is then skipped.
     */
    private val host = context as? Activity
    private val root = FrameLayout(context)
    private val panel = column()
    private val body = column().apply { setPadding(dp(18), 0, dp(18), dp(12)) }
    /**
     * Only `body` scrolls; the header above and the `actions` footer below stay fixed inside
     * `panel`. With fill-viewport off, `body` keeps its natural height instead of stretching to
     * the scroll view.
     */
    private val scroll = FocusedInputAwareScrollView(context).apply {
        tag = "delivery.detail.scroll"
        isFillViewport = false
        setPadding(0, 0, 0, 0)
        addView(body, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
    }
    /**
     * Emptied and rebuilt on each `showSheet` call, because the review button depends on the
     * model.
     */
    private val actions = column()

    init {
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of `setContentView`.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        panel.tag = "delivery.detail.panel"
        panel.background = GradientDrawable().apply {
            setColor(context.getColor(R.color.card_background))
            // The radii come as four corner pairs: top-left, top-right, bottom-right, bottom-left.
            // Only the first two pairs are 20dp, so the sheet is rounded on top and square where
            // it meets the screen bottom.
            cornerRadii = floatArrayOf(
                dp(20).toFloat(),
                dp(20).toFloat(),
                dp(20).toFloat(),
                dp(20).toFloat(),
                0f,
                0f,
                0f,
                0f
            )
        }
        // Makes the panel take its own taps, so a tap inside the sheet never reaches the root's
        // dismiss listener.
        panel.isClickable = true
        val handle = View(context).apply {
            background = surface(R.color.completed_detail_handle, radius = 3)
        }
        panel.addView(
            handle,
            LinearLayout.LayoutParams(dp(32), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(9)
                bottomMargin = dp(2)
            }
        )
        panel.addView(header(), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(44)
        ))
        panel.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        panel.addView(actions, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        // The root paints its own scrim and closes the dialog when tapped outside the panel. That
        // is why the window background is made transparent and the system dim is cleared below.
        root.setBackgroundColor(context.getColor(R.color.completed_detail_scrim))
        root.setOnClickListener { dismiss() }
        // Full width, content height, pinned to the bottom of the full-screen root.
        root.addView(panel, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        ))
        // Re-fit the panel whenever the root changes size.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                // Posting defers the refit until the current layout pass ends. The size check
                // ignores layouts where the root only moved.
                root.post(::resize)
            }
        }
        setContentView(root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            configureBottomSheetSafeArea(rootView = root, sheetView = panel, baseBottomPadding = dp(18))
        }
    }

    fun showSheet(
        model: CompletedDeliveryDetailModel,
        revisions: List<DeliveryReviewRevisionPayload> = emptyList(),
        onReview: (() -> Unit)? = null
    ) {
        // `takeIf` passes the handler on only when the model allows a review revision. Otherwise
        // the footer gets null and shows the back button alone.
        actions.removeAllViews()
        actions.addView(footer(onReview.takeIf { model.canReviewRevise }))
        body.removeAllViews()
        body.addView(
            identity(model),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(14) }
        )
        body.addView(
            facts(model),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(17) }
        )
        // The delivery entry always heads the timeline. Its meta drops blank parts, so with no
        // operator and no delivered time it reads only the not-recorded fallback. `continued`
        // draws a connector down to the first collection event, if there is one.
        body.addView(
            event(
                title = "送货送达",
                amount = null,
                meta = listOf(model.facts.deliveryOperator, model.facts.deliveredAt.ifBlank { "送达时间未记录" })
                    .filter(String::isNotBlank)
                    .joinToString(" · "),
                tone = CompletedCollectionTone.RECEIVED,
                icon = R.drawable.ic_completed_detail_truck,
                continued = model.events.isNotEmpty()
            ),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        // Pending events show only the method. Other tones always show operator, method and time,
        // each blank operator or time replaced by a fallback. Ledger events get their own
        // missing-time wording. For a LEDGER item with blank operator and time and method "M", the
        // meta becomes the operator fallback, "M" and the ledger-time fallback, joined by " · ".
        model.events.forEachIndexed { index, item ->
                val pending = item.tone == CompletedCollectionTone.PENDING
                body.addView(
                    event(
                        title = item.title,
                        amount = item.amount,
                        meta = if (pending) {
                            item.method
                        } else {
                            listOf(
                                item.operator.ifBlank { "操作人未记录" },
                                item.method,
                                item.time.ifBlank {
                                    if (item.tone == CompletedCollectionTone.LEDGER) "记账时间未记录" else "收款时间未记录"
                                }
                            ).joinToString(" · ")
                        },
                        tone = item.tone,
                        icon = when (item.tone) {
                            CompletedCollectionTone.RECEIVED -> R.drawable.ic_completed_collection_paid
                            CompletedCollectionTone.LEDGER -> R.drawable.ic_completed_collection_ledger
                            else -> R.drawable.ic_completed_collection_pending
                        },
                        continued = index < model.events.lastIndex
                    ),
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
        }
        if (model.events.isEmpty()) {
            body.addView(text("本次无需收款", size = 12f, color = R.color.completed_collection_muted))
        }
        body.addView(audit(model), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        // Each revision gets a 1dp separator before it, so even the first revision is set apart
        // from the audit table.
        revisions.forEach { revision ->
            body.addView(
                View(context).apply {
                    setBackgroundColor(context.getColor(R.color.completed_detail_separator))
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply {
                    topMargin = dp(12)
                    bottomMargin = dp(10)
                }
            )
            body.addView(
                DeliveryReviewRevisionView(context, revision),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
        // Resets the position when a reused dialog is shown again, so a sheet reopened with new
        // content starts at the top.
        scroll.scrollTo(0, 0)
        show()
        window?.apply {
            // The window covers the whole screen, so the root's scrim fills it and the panel can
            // rest at the bottom. The decor padding is zeroed to leave no inset around the root.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            decorView.setPadding(0, 0, 0, 0)
            applyCollectionNavigationStyle(this)
        }
        // The host window is restyled as well; `dismiss` puts its system style back.
        host?.window?.let(::applyCollectionNavigationStyle)
        // At this point the root has usually not been measured yet, so the fit runs after the
        // first layout, when `resize` can read a real size.
        root.post(::resize)
    }

    override fun dismiss() {
        // The restore runs only while the dialog is showing, so a second `dismiss` does not
        // restyle the host again.
        if (isShowing) host?.window?.let(::applySystemNavigationBarStyle)
        super.dismiss()
    }

    private fun resize() {
        // Before the first layout, or after the dialog is hidden, there is nothing to measure, so
        // the call is skipped.
        if (!isShowing || root.width == 0 || root.height == 0) return
        applyAdaptiveInputBottomSheetLayout(
            rootView = root,
            sheetView = panel,
            formScrollView = scroll,
            topClearance = maxOf(dp(56), root.height - dp(650)),
            inputMethodBottomInset = 0
        )
    }

    /**
     * The left column has weight 1 and takes whatever width the right-hand total does not need.
     * The total column only wraps its content, plus a 10dp gap.
     */
    private fun identity(model: CompletedDeliveryDetailModel): LinearLayout {
        val row = row()
        row.addView(
            column().apply {
                addView(
                    text(model.customer, size = 18f).apply { typeface = medium() }
                )
                // Only an exact match with the store-collection literal gets the store colours.
                // Any other recipient text, including an empty one, uses the employee colours.
                val tone = if (model.recipient == "店铺收款") {
                    R.color.completed_collection_store to R.color.completed_collection_store_background
                } else {
                    R.color.completed_collection_employee to R.color.completed_collection_employee_background
                }
                addView(
                    text(model.recipient, size = 11f, color = tone.first).apply {
                        background = surface(tone.second, radius = 4)
                        setPadding(dp(6), dp(3), dp(6), dp(3))
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(5) }
                )
            },
            LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        )
        row.addView(
            column().apply {
                gravity = Gravity.END
                addView(
                    text(model.amountLabel, size = 11f, color = R.color.completed_collection_muted)
                )
                addView(
                    text(model.amount.money(), size = 25f, color = R.color.delivery_customer_empty_value).apply {
                        tag = "delivery.detail.total"
                        // One line in a fixed 31dp height, auto-sized from 25sp down to 14sp in
                        // 1sp steps. A long total shrinks instead of wrapping or being cut off
                        // vertically.
                        setSingleLine()
                        setAutoSizeTextTypeUniformWithConfiguration(14, 25, 1, TypedValue.COMPLEX_UNIT_SP)
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        dp(31)
                    )
                )
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = dp(10) }
        )
        return row
    }

    /**
     * Three equal-weight columns: boxes delivered, empty boxes returned and unit price. A null
     * original unit price shows the not-recorded text. Each value's tag embeds its label, so each
     * fact can be found by label.
     */
    private fun facts(model: CompletedDeliveryDetailModel): LinearLayout =
        row().apply {
            setPadding(dp(10), dp(12), dp(10), dp(12))
            background = surface(R.color.completed_detail_facts_background, radius = 8)
            listOf(
                "${model.boxes} 箱" to "送货箱数",
                "${model.emptyBoxes} 个" to "回收空箱",
                (model.facts.originalUnitPrice?.money() ?: "未记录") to "单价 / 箱"
            ).forEach { (value, label) ->
                addView(
                    column().apply {
                        gravity = Gravity.CENTER
                        addView(
                            text(value, size = 17f).apply {
                                typeface = medium()
                                gravity = Gravity.CENTER
                                tag = "delivery.detail.fact.$label"
                            }
                        )
                        addView(
                            text(label, size = 11f, color = R.color.completed_collection_muted),
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            ).apply { topMargin = dp(3) }
                        )
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
            }
        }

    /**
     * Builds one timeline entry. The optional connector line is added to the FrameLayout first, so
     * it lies underneath the row. At 1dp wide with a 14dp start margin, it runs down the middle of
     * the 30dp icon circle. It starts at 29dp, just under the circle, and reaches through the
     * row's 19dp bottom padding toward the next entry.
     */
    private fun event(
        title: String,
        amount: BigDecimal?,
        meta: String,
        tone: CompletedCollectionTone,
        icon: Int,
        continued: Boolean
    ): FrameLayout =
        FrameLayout(context).apply {
            if (continued) {
                addView(
                    View(context).apply {
                        setBackgroundColor(context.getColor(R.color.completed_collection_border))
                    },
                    FrameLayout.LayoutParams(dp(1), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                        marginStart = dp(14)
                        topMargin = dp(29)
                        bottomMargin = dp(1)
                    }
                )
            }
            // Maps the tone to an (icon tint, circle fill) pair. RECEIVED and any tone not listed
            // fall to the received colours.
            val tone = when (tone) {
                CompletedCollectionTone.LEDGER -> R.color.completed_collection_employee to R.color.completed_collection_employee_background
                CompletedCollectionTone.UNKNOWN -> R.color.completed_collection_muted to R.color.completed_collection_unknown_background
                CompletedCollectionTone.PENDING -> R.color.completed_collection_unpaid to R.color.completed_collection_unpaid_background
                else -> R.color.completed_collection_received to R.color.completed_collection_received_background
            }
            val row = row()
            row.gravity = Gravity.TOP
            // Bottom padding only on connected entries leaves the vertical space the connector
            // line spans between icons.
            row.setPadding(0, 0, 0, if (continued) dp(19) else 0)
            row.addView(
                FrameLayout(context).apply {
                    // A radius of 15 on a 30dp box turns the icon background into a circle.
                    background = surface(tone.second, radius = 15)
                    addView(
                        image(icon, tone.first),
                        FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER)
                    )
                },
                LinearLayout.LayoutParams(dp(30), dp(30))
            )
            row.addView(
                column().apply {
                    val titleView = text(title, size = 14f).apply {
                        typeface = medium()
                        // The 25dp minimum height keeps the title line level with the 30dp icon,
                        // with or without an amount.
                        minimumHeight = dp(25)
                    }
                    // Entries without an amount, such as the delivery row, show the plain title.
                    // Otherwise the title and the formatted amount go together into a
                    // `CustomerCardAdaptiveRow`.
                    if (amount == null) {
                        addView(titleView)
                    } else {
                        addView(
                            CustomerCardAdaptiveRow(
                                context = context,
                                first = titleView,
                                second = text(amount.money(), size = 18f).apply {
                                    typeface = medium()
                                    tag = "delivery.detail.event.amount"
                                },
                                endAligned = true
                            ),
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        )
                    }
                    addView(
                        text(meta, size = 11f, color = R.color.completed_collection_muted).apply {
                            setLineSpacing(dp(3).toFloat(), 1f)
                        }
                    )
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginStart = dp(10) }
            )
            addView(
                row,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }

    /**
     * Each audit pair becomes a row: a muted label that keeps its natural width and a
     * right-aligned value that fills the rest, 16dp away. Rows are tagged by label, so a repeated
     * label gives a repeated tag.
     */
    private fun audit(model: CompletedDeliveryDetailModel): LinearLayout =
        column().apply {
            tag = "delivery.detail.audit"
            setPadding(0, dp(8), 0, 0)
            model.audit.forEach { (label, value) ->
                addView(row().apply {
                    tag = "delivery.detail.audit.$label"
                    gravity = Gravity.TOP
                    setPadding(0, dp(4), 0, dp(4))
                    addView(
                        text(label, size = 12f, color = R.color.completed_collection_muted)
                    )
                    addView(
                        text(value, size = 12f).apply { gravity = Gravity.END },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                            .apply { marginStart = dp(16) }
                    )
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
            }
        }

    /**
     * Header bar: the title takes all spare width, and the close control sits at the end.
     */
    private fun header(): LinearLayout =
        row().apply {
            setPadding(dp(18), 0, dp(10), 0)
            addView(
                text("送货详情", size = 16f).apply { typeface = medium() },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            addView(
                FrameLayout(context).apply {
                    contentDescription = "关闭送货详情"
                    isFocusable = true
                    tag = "delivery.detail.close.top"
                    addView(
                        image(R.drawable.ic_completed_detail_close, R.color.completed_collection_muted),
                        FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER)
                    )
                    setOnClickListener { dismiss() }
                },
                LinearLayout.LayoutParams(dp(44), dp(44))
            )
        }

    /**
     * Footer: a 1dp separator, then one or two equal-weight 50dp buttons. The `textRes` strings
     * are overwritten right after each button is created.
     */
    private fun footer(onReview: (() -> Unit)?): LinearLayout =
        column().apply {
            addView(
                View(context).apply {
                    setBackgroundColor(context.getColor(R.color.completed_detail_separator))
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))
            )
            addView(
                row().apply {
                    setPadding(dp(18), dp(10), dp(18), 0)
                    // The review button appears only when a handler survived the `canReviewRevise`
                    // check in `showSheet`.
                    onReview?.let { handler ->
                        addView(
                            DialogVisualStyle.createActionButton(
                                context = context,
                                textRes = R.string.dialog_button_confirm,
                                colorRes = R.color.accent,
                                primary = false
                            ) {
                                // The sheet is closed first, so the host's navigation style is
                                // restored before the handler runs.
                                dismiss()
                                handler()
                            }.apply {
                                text = "审核修改"
                                tag = "delivery.detail.review"
                            },
                            LinearLayout.LayoutParams(0, dp(50), 1f)
                        )
                    }
                    addView(
                        DialogVisualStyle.createActionButton(
                            context = context,
                            textRes = R.string.action_cancel,
                            colorRes = R.color.accent,
                            primary = onReview != null
                        ) { dismiss() }.apply {
                            text = "返回"
                            tag = "delivery.detail.close"
                        },
                        LinearLayout.LayoutParams(0, dp(50), 1f).apply {
                            if (onReview != null) marginStart = dp(12)
                        }
                    )
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }

    private fun column(): LinearLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Rows centre their children vertically by default. The event rows and audit rows override
     * this with TOP.
     */
    private fun row(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Font padding is turned off so the dp heights and margins used around these labels match the
     * visible text.
     */
    private fun text(
        value: String,
        size: Float,
        color: Int = R.color.completed_collection_ink
    ): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(color))
        includeFontPadding = false
    }

    private fun medium(): Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    /**
     * Icons are tinted with the given colour resource and kept out of accessibility, leaving
     * descriptions to their containers.
     */
    private fun image(resource: Int, ink: Int): ImageView = ImageView(context).apply {
        setImageResource(resource)
        setColorFilter(context.getColor(ink))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun surface(fill: Int, radius: Int): GradientDrawable =
        BusinessVisualStyle.createSurface(context, fill, radius)

    /**
     * `setScale(2)` without a rounding mode only adds or removes zeros. 12.5 gives "¥12.50" and 3
     * gives "¥3.00", but a value with nonzero digits past the second decimal throws
     * ArithmeticException. `toPlainString` avoids exponent notation.
     */
    private fun BigDecimal.money(): String =
        "¥${setScale(2).toPlainString()}"

    private fun dp(value: Int): Int = context.dp(value)
}
