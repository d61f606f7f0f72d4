/*
 * Shows a full-screen dialog listing pending store payments, with a total amount, a count, a sort
 * bar and expandable cards. show() and updatePayments() both go through bindPayments, which stores
 * a copy of the list, drops stale expansion state, recomputes the summary and rebuilds every card.
 * The sort bar calls back into bindPayments with that stored copy. Card actions and profile taps
 * go to callbacks, and every dismissal reports the bottom safe area as hidden before calling
 * onClosed.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StorePurchaseEmptyBoxReleaseWorkItem
import com.zendalia.deviceinfo.openCardCustomerProfile
import java.math.BigDecimal

class StorePendingPaymentSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onPaymentAction: (action: StorePendingPaymentAction, payment: StorePurchaseEmptyBoxReleaseWorkItem) -> Unit,
    private val onClosed: () -> Unit = {},
    private val onRefresh: () -> Unit = {},
) : Dialog(context, R.style.Theme_ZendaLiaMain) {
    private val descriptionView = label(13f)
    // Both summary labels are single-line, so they must fit beside each other in one row.
    private val summaryCount = label(13f).apply {
        tag = "store.payment.summary.count"
        isSingleLine = true
    }
    private val summaryAmount = label(24f).apply {
        tag = "store.payment.summary.amount"
        setTextColor(context.getColor(R.color.accent))
        isSingleLine = true
        // Shrinks the amount from 24sp down to 14sp in 1sp steps, so large totals still fit on one
        // line.
        setAutoSizeTextTypeUniformWithConfiguration(
            14,
            24,
            1,
            TypedValue.COMPLEX_UNIT_SP,
        )
    }
    private val listContainer = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(8), 0, dp(8), dp(10))
    }
    private val listScrollView = FocusedInputAwareScrollView(context).apply {
        isFillViewport = true
        clipToPadding = true
        addView(listContainer, matchWidthWrapHeightParams())
    }
    // This copy is what re-sorting uses, so a sort change redraws the same items even if the
    // caller's list changes.
    private var currentPayments: List<StorePurchaseEmptyBoxReleaseWorkItem> = emptyList()
    // Holds the identities of cards whose details are expanded, because cards are recreated on
    // every bind and would otherwise reopen collapsed.
    private val expandedPaymentKeys = linkedSetOf<String>()
    private val sortBar = StoreCollectionSortBar(
        context = context,
        amountTitleRes = R.string.store_payment_sort_amount,
        namespace = "store.payment",
        onChanged = { bindPayments(currentPayments) },
    )
    private val page = DetailPageView(context).apply {
        tag = "store.payment.page"
        setBackgroundColor(context.getColor(R.color.delivery_header_background))
    }

    init {
        // Android requires window features before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        // The back key still cancels, and cancel() is routed to dismissPage. Taps outside are
        // ignored.
        setCanceledOnTouchOutside(false)
        page.showPage(
            title = context.getString(R.string.store_pending_payment_sheet_title),
            content = createPageBody(),
            titleActions = listOf(
                PageTitleAction(
                    iconRes = R.drawable.ic_action_refresh,
                    tintColorRes = R.color.card_background,
                    label = context.getString(R.string.action_refresh),
                    onClick = onRefresh,
                ),
            ),
            bottomActions = listOf(
                DetailPageBottomAction(
                    text = context.getString(R.string.action_back),
                    onClick = ::dismissPage,
                    secondary = true,
                ),
            ),
            onBack = ::dismissPage,
        )
        setContentView(page)
        // Drops the dim and gives the window the header color, since the page covers the whole
        // screen.
        window?.apply {
            setBackgroundDrawable(ColorDrawable(context.getColor(R.color.delivery_header_background)))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        observeAuthSafeInsets(
            view = page,
            onDetailInsets = { top, bottom ->
                page.setPadding(page.paddingLeft, top, page.paddingRight, bottom)
            },
            update = { left, _, right, _ ->
                page.setPadding(left, page.paddingTop, right, page.paddingBottom)
            },
        )
        // Runs on every close path (back key, back action, bottom button), so the safe-area flag
        // is always reset.
        setOnDismissListener {
            onBottomSafeAreaVisibilityChanged(false)
            onClosed()
        }
    }

    // Binds first, so content is current even when already showing. A second call only rebinds and
    // skips the window setup and the visibility callback.
    fun show(payments: List<StorePurchaseEmptyBoxReleaseWorkItem>) {
        bindPayments(payments)
        if (!isShowing) {
            super.show()
            // This is paired with the false sent from the dismiss listener.
            onBottomSafeAreaVisibilityChanged(true)
            window?.let { itWindow ->
                itWindow.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                )
                itWindow.decorView.setPadding(0, 0, 0, 0)
                // Lays the content out behind the status and navigation bars. The page padding
                // from observeAuthSafeInsets keeps it clear of them, and requestApplyInsets
                // delivers fresh insets after the flag change.
                itWindow.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                applyBottomSheetStatusBarStyle(itWindow)
                applySystemNavigationBarStyle(itWindow)
                itWindow.decorView.requestApplyInsets()
            }
        }
    }

    private fun dismissPage() {
        dismiss()
    }

    fun updatePayments(payments: List<StorePurchaseEmptyBoxReleaseWorkItem>) {
        bindPayments(payments)
    }

    private fun bindPayments(payments: List<StorePurchaseEmptyBoxReleaseWorkItem>) {
        currentPayments = payments.toList()
        // Keep expansion state only for payments that are still listed.
        val currentIdentities = payments.map { payment -> paymentIdentity(payment) }.toSet()
        // Example: expanded {"A:1","B:2"} with a new list holding only B:2 leaves {"B:2"}.
        expandedPaymentKeys.retainAll(currentIdentities)
        descriptionView.text = context.getString(R.string.store_pending_payment_sheet_description, payments.size)
        summaryCount.text = context.getString(R.string.store_pending_payment_page_count, payments.size)
        // Sums prepaymentAmount. setScale(2) with no rounding mode pads the sum, so 12.5 becomes
        // 12.50, and throws ArithmeticException if more than two non-zero decimals remain.
        // toPlainString avoids exponent form.
        summaryAmount.text = context.getString(
            R.string.store_pending_collection_page_amount,
            payments.fold(BigDecimal.ZERO) { total, payment -> total + payment.prepaymentAmount }
                .setScale(2)
                .toPlainString(),
        )
        // The whole list is rebuilt on each bind. There is no per-item update.
        listContainer.removeAllViews()
        // With an empty list the summary still shows a count of 0 and an amount of 0.00, and the
        // sort bar is not consulted.
        if (payments.isEmpty()) {
            listContainer.addView(createEmptyView(), matchWidthWrapHeightParams())
            return
        }
        // The first card gets no top margin and later ones get CARD_GAP_DP, so the gap only
        // appears between cards.
        sortBar.sortedPayments(payments).forEachIndexed { index, payment ->
            listContainer.addView(
                createPaymentCard(payment),
                matchWidthWrapHeightParams(topMarginDp = if (index == 0) 0 else CARD_GAP_DP),
            )
        }
    }

    // Routes back presses and cancel() into dismiss, so the dismiss listener is the single close
    // path.
    override fun cancel() {
        dismissPage()
    }

    // Toggling details only edits expandedPaymentKeys. No rebind is triggered, and the state is
    // read again the next time cards are built.
    private fun createPaymentCard(payment: StorePurchaseEmptyBoxReleaseWorkItem): StorePayableSummaryCardView {
        val identity = paymentIdentity(payment)
        return StorePayableSummaryCardView(
            context = context,
            payable = payment,
            onOpenProfile = { context.openCardCustomerProfile(payment.customerId, "PURCHASE", true) },
            onActionClick = { action -> onPaymentAction(action, payment) },
            detailsExpanded = identity in expandedPaymentKeys,
            onDetailsExpandedChanged = { expanded ->
                if (expanded) {
                    expandedPaymentKeys += identity
                } else {
                    expandedPaymentKeys -= identity
                }
            },
        )
    }

    // Combines paymentReason and id, e.g. reason X and id 5 give "X:5". Items that share an id but
    // differ in reason keep separate expansion state.
    private fun paymentIdentity(payment: StorePurchaseEmptyBoxReleaseWorkItem): String {
        return "${payment.paymentReason}:${payment.id}"
    }

    private fun createEmptyView(): TextView {
        return TextView(context).apply {
            setText(R.string.store_pending_payment_empty)
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.secondary_text))
            setPadding(dp(16), dp(48), dp(16), dp(48))
        }
    }

    // Stacks the summary row, sort bar, details header and list. The list has height 0 and weight
    // 1, so it fills the remaining height and scrolls.
    private fun createPageBody(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(context.getColor(R.color.screen_background))
            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(56)
                    setPadding(dp(8), dp(12), dp(8), dp(12))
                    setBackgroundColor(context.getColor(R.color.card_background))
                    addView(
                        label(12f).apply {
                            tag = "store.payment.summary.caption"
                            setText(R.string.store_pending_payment_page_total)
                            setTextColor(context.getColor(R.color.secondary_text))
                            isSingleLine = true
                        },
                    )
                    // Width 0 with weight 1 lets the amount take the space between the caption and
                    // the count.
                    addView(
                        summaryAmount,
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                            marginStart = dp(8)
                        },
                    )
                    addView(summaryCount, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        marginStart = dp(8)
                    })
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
            )
            addView(
                sortBar,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(dp(8), dp(10), dp(8), 0)
                },
            )
            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(8), 0, dp(8), 0)
                    addView(
                        label(13f).apply {
                            tag = "store.payment.details"
                            setText(R.string.store_pending_payment_page_details)
                            setTypeface(typeface, android.graphics.Typeface.BOLD)
                        },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                    )
                    addView(descriptionView)
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)),
            )
            // Only this region scrolls. The summary, sort bar and header stay fixed above it.
            addView(
                listScrollView,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f),
            )
        }
    }

    private fun label(textSizeSp: Float): TextView {
        return TextView(context).apply {
            textSize = textSizeSp
            setTextColor(context.getColor(R.color.primary_text))
        }
    }

    // The top margin is given in dp and converted here. The default of 0 adds no gap.
    private fun matchWidthWrapHeightParams(topMarginDp: Int = 0): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(topMarginDp)
        }
    }

    private companion object {
        const val CARD_GAP_DP = 8
    }
}
