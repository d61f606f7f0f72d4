/*
 * Shows pending store collections in a full-screen dialog with a total, a sort bar and one
 * expandable card per item. Both show and updateCollections feed bindCollections. It stores the
 * list in currentCollections, recomputes the summary and rebuilds every card in sorted order, and
 * the sort bar reruns it on that stored list. Expansion state lives in expandedCollectionKeys,
 * keyed by sourceType and sourceKey, so it survives rebuilds. Copy and share requests go through
 * deliverInformation one job at a time, and every dismissal ends in the dismiss listener, which
 * clears that state.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.InformationClipboard
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StorePendingCollectionData
import com.zendalia.deviceinfo.openCardCustomerProfile

import java.math.BigDecimal

import kotlinx.coroutines.Job

internal class StorePendingCollectionSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onAction: (PendingPaymentCustomerAction, StorePendingCollectionData) -> Unit,
    onMessage: (Int, MessageType) -> Unit,
    private val onRefresh: () -> Unit = {}
) : Dialog(context, R.style.Theme_ZendaLiaMain) {
    private val summaryCount: TextView
    private val summaryAmount: TextView
    private val descriptionView: TextView
    private val listContainer: LinearLayout
    private val listScrollView = FocusedInputAwareScrollView(context)
    private val actionHandler = PendingPaymentActionHandler(context, onMessage)
    // Holds "sourceType:sourceKey" keys of cards whose transactions are open. It is pruned on each
    // bind to keys still present and emptied on dismiss.
    private val expandedCollectionKeys = mutableSetOf<String>()
    // Holds a copy of the last bound list. The sort bar rebinds from it, and the share
    // continuation check looks items up in it.
    private var currentCollections: List<StorePendingCollectionData> = emptyList()
    private val sortBar: StoreCollectionSortBar
    private val page: DetailPageView
    // Set only by dismissPage just before dismiss, so a share in flight can see the sheet is
    // closing. It is reset by the dismiss listener and by show.
    private var isClosing = false
    // At most one active share job. deliverInformation ignores new requests while it runs, and
    // dismissal cancels it.
    private var informationShareJob: Job? = null

    init {
        descriptionView = label(13f)
        summaryCount = label(13f).apply { tag = "store.collection.summary.count"; isSingleLine = true }
        summaryAmount = label(24f).apply {
            tag = "store.collection.summary.amount"
            setTextColor(Color.rgb(22, 140, 133))
            setTypeface(typeface, Typeface.NORMAL)
            isSingleLine = true
            // The amount is single-line, so the text shrinks from 24sp down to 14sp in 1sp steps
            // rather than being cut off.
            setAutoSizeTextTypeUniformWithConfiguration(
                14,
                24,
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
        }
        listContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), 0, dp(8), dp(10))
        }
        listScrollView.apply {
            isFillViewport = true
            clipToPadding = true
            addView(listContainer, LinearLayout.LayoutParams(-1, -2))
        }
        // Reordering rebuilds the cards from currentCollections, so expansion state carries over
        // through expandedCollectionKeys.
        sortBar = StoreCollectionSortBar(context) { bindCollections(currentCollections) }
        page = DetailPageView(context).apply {
            tag = "store.collection.page"
            setBackgroundColor(context.getColor(R.color.delivery_header_background))
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        // Outside taps do nothing, while back presses reach the cancel override and close through
        // dismissPage.
        setCanceledOnTouchOutside(false)
        page.showPage(
            title = context.getString(R.string.store_pending_collection_sheet_title),
            content = createPageBody(),
            titleActions = listOf(PageTitleAction(
                iconRes = R.drawable.ic_action_refresh,
                tintColorRes = R.color.card_background,
                label = context.getString(R.string.action_refresh),
                onClick = onRefresh
            )),
            bottomActions = listOf(DetailPageBottomAction(
                text = context.getString(R.string.action_back),
                onClick = ::dismissPage,
                secondary = true
            )),
            onBack = ::dismissPage
        )
        setContentView(page)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(context.getColor(R.color.delivery_header_background)))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        // Each callback replaces only its own axis of the page padding and keeps the other axis's
        // current values, so vertical and horizontal updates do not overwrite each other.
        page.observeAuthSafeInsets(
            onDetailInsets = { top, bottom -> page.setPadding(
                page.paddingLeft, top, page.paddingRight, bottom
            ) },
            update = { left, _, right, _ -> page.setPadding(
                left, page.paddingTop, right, page.paddingBottom
            ) }
        )
        // Runs for every way the dialog closes, including dismissForNavigation. It clears
        // expansion state, stops any share, and tells the caller the bottom safe area is no longer
        // taken.
        setOnDismissListener {
            expandedCollectionKeys.clear()
            informationShareJob?.cancel()
            informationShareJob = null
            isClosing = false
            onBottomSafeAreaVisibilityChanged(false)
        }
    }
    // The list is rebound even when the sheet is already visible, so a repeat call acts as an
    // update. Window setup and the safe-area callback run only on the first show.
    fun show(collections: List<StorePendingCollectionData>) {
        bindCollections(collections)
        if (isShowing) return
        isClosing = false
        super.show()
        onBottomSafeAreaVisibilityChanged(true)
        window?.apply {
            setLayout(-1, -1)
            @Suppress("DEPRECATION")
            decorView.setPadding(0, 0, 0, 0)
            // The content is laid out behind the status and navigation bars. requestApplyInsets
            // then redispatches insets so the padding callbacks above can push the page back
            // inside them.
            decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
            applyBottomSheetStatusBarStyle()
            applySystemNavigationBarStyle()
            decorView.requestApplyInsets()
        }
    }
    fun updateCollections(collections: List<StorePendingCollectionData>) {
        bindCollections(collections)
    }

    // Routes every cancel, such as the back key, through dismissPage so isClosing is set before
    // closing.
    override fun cancel() {
        dismissPage()
    }

    // Closes without setting isClosing. afterDismiss runs even when the sheet was not showing.
    fun dismissForNavigation(afterDismiss: () -> Unit) {
        if (isShowing) dismiss()
        afterDismiss()
    }

    private fun dismissPage() { isClosing = true; dismiss() }
    private fun bindCollections(collections: List<StorePendingCollectionData>) {
        currentCollections = collections.toList()
        descriptionView.text = context.getString(
            R.string.store_pending_collection_sheet_description,
            collections.size
        )
        summaryCount.text = context.getString(
            R.string.store_pending_collection_page_count,
            collections.size
        )
        // Sums paymentAmount, and an empty list gives zero. setScale(2) pads, so 12.5 plus 3 shows
        // "15.50". With no rounding mode, a sum with more than two decimal places throws
        // ArithmeticException.
        val amount = collections.fold(BigDecimal.ZERO) { total, item ->
            total.add(item.paymentAmount)
        }
        summaryAmount.text = context.getString(
            R.string.store_pending_collection_page_amount,
            amount.setScale(2).toPlainString()
        )
        // Drops expansion keys for items no longer in the list, so a key that returns later starts
        // collapsed.
        expandedCollectionKeys.retainAll(
            collections.map { "${it.sourceType}:${it.sourceKey}" }.toSet()
        )
        // The whole list is rebuilt on every bind, and no card views are reused.
        listContainer.removeAllViews()
        // An empty list shows a placeholder and returns before the sort bar is consulted.
        if (collections.isEmpty()) {
            listContainer.addView(TextView(context).apply {
                setText(R.string.store_pending_collection_empty)
                textSize = 14f
                gravity = Gravity.CENTER
                setTextColor(context.getColor(R.color.secondary_text))
                setPadding(dp(16), dp(30), dp(16), dp(30))
            }, LinearLayout.LayoutParams(-1, -2))
            return
        }
        sortBar.sorted(collections).forEachIndexed { index, item ->
            val customer = item.asPendingPaymentCustomer()
            listContainer.addView(
                StoreReceivableCardItem(context).also { card ->
                    val key = "${item.sourceType}:${item.sourceKey}"
                    // The key ties this card to its entry in expandedCollectionKeys, which decides
                    // whether it starts expanded.
                    card.bind(
                        item = item,
                        onMarkPrepared = { deliverInformation(item, true) },
                        showTransactions = key in expandedCollectionKeys,
                        onTransactionsVisibilityChanged = { visible ->
                            if (visible) expandedCollectionKeys.add(key) else expandedCollectionKeys.remove(key)
                            listContainer.requestLayout()
                        },
                        onCustomerClick = {
                            card.context.openCardCustomerProfile(item.customerId, "DELIVERY", true)
                        },
                        onAction = { action ->
                            if (action == PendingPaymentCustomerAction.COPY_INFO) {
                                deliverInformation(item, false)
                            } else {
                                // Other actions go first to the local handler with the converted
                                // customer, then to the caller with the original item.
                                actionHandler.handle(action, customer)
                                onAction(action, item)
                            }
                        }
                    )
                },
                LinearLayout.LayoutParams(-1, -2).apply {
                    // Only cards after the first get a top margin, so the gap appears between
                    // cards and not above the list.
                    if (index > 0) topMargin = dp(CARD_GAP_DP)
                }
            )
        }
    }

    private fun deliverInformation(
        collection: StorePendingCollectionData,
        shareAlways: Boolean
    ) {
        // A second request while a share is still running is dropped, not queued.
        if (informationShareJob?.isActive == true) return
        informationShareJob = InformationClipboard.pending(
            context = context,
            customer = collection.asPendingPaymentCustomer(),
            share = shareAlways,
            isCurrent = {
                isShowing &&
                    !isClosing &&
                    page.isAttachedToWindow &&
                    currentCollections.any {
                        it.sourceType == collection.sourceType &&
                            it.sourceKey == collection.sourceKey &&
                            it.version == collection.version
                    }
            },
            confirmModifiedAmount = true
        )
    }

    // Stacks the summary row, the sort bar, the details header and the list. The list scroll view
    // has height 0 and weight 1, so it alone takes the remaining height.
    private fun createPageBody(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(context.getColor(R.color.screen_background))
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(56)
            setPadding(dp(8), dp(12), dp(8), dp(12))
            setBackgroundColor(context.getColor(R.color.card_background))
            addView(label(12f).apply {
                tag = "store.collection.summary.caption"
                setText(R.string.store_pending_collection_page_total)
                setTextColor(context.getColor(R.color.secondary_text))
                isSingleLine = true
            }, LinearLayout.LayoutParams(-2, -2))
            // With width 0 and weight 1, the amount takes whatever width the caption and count
            // leave.
            addView(summaryAmount, LinearLayout.LayoutParams(0, -2, 1f).apply {
                marginStart = dp(8)
            })
            addView(summaryCount, LinearLayout.LayoutParams(-2, -2).apply {
                marginStart = dp(8)
            })
        }, LinearLayout.LayoutParams(-1, -2))
        addView(
            sortBar,
            LinearLayout.LayoutParams(-1, -2).apply {
                setMargins(dp(8), dp(10), dp(8), 0)
            }
        )
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), 0, dp(8), 0)
            addView(label(13f).apply {
                tag = "store.collection.details"
                setText(R.string.store_pending_collection_page_details)
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(descriptionView)
        }, LinearLayout.LayoutParams(-1, dp(44)))
        addView(listScrollView, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    // Builds the plain text style shared by the summary, caption and header labels.
    private fun label(size: Float): TextView =
        TextView(context).apply {
            textSize = size
            setTextColor(context.getColor(R.color.primary_text))
        }

    private companion object {
        /**
         * Vertical gap in dp between consecutive cards.
         */
        const val CARD_GAP_DP = 12
    }
}
