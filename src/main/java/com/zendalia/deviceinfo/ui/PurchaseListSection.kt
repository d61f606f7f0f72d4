/*
 * Renders a tabbed purchase list in which one group at a time (pending purchase, pending receipt,
 * pending payment or completed) is built into cards under a row of tabs with a sliding indicator.
 * Each group's data lives in private lists that the public replace, add, move and cancel methods
 * update. Every one of those methods ends by calling showGroup, which discards the current page
 * and rebuilds it from the stored lists. Pending-purchase order is derived on each read from the
 * added customers, a set of cancelled ids and an optional explicit id order. The tab row can
 * switch between an inset pill style and a flat sticky-header style, and a refresh strip above the
 * list is sized by the caller during pull-to-refresh. PurchasePendingPaymentCustomerItem, the card
 * of the pending-payment group, is at the end of the file.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.PurchaseHomePageData
import com.zendalia.deviceinfo.data.StorePurchaseCancellation
import com.zendalia.deviceinfo.data.StorePurchaseReceipt
import com.zendalia.deviceinfo.data.network.PurchasePendingCard
import com.zendalia.deviceinfo.data.network.PurchaseReceiptCard
import com.zendalia.deviceinfo.nearby.NearbyCardHost
import com.zendalia.deviceinfo.nearby.NearbyInteraction
import java.math.BigDecimal
import kotlin.math.max

internal class PurchaseListSection @JvmOverloads constructor(
    context: Context,
    private val initialGroup: PurchaseListGroup = PurchaseListGroup.PENDING_PURCHASE,
    private val onGroupSelected: (PurchaseListGroup) -> Unit = {},
    private val onCustomerAction: (PurchasePendingCustomerAction, PurchasePendingCustomer) -> Unit = { _, _ -> },
    private val onPaymentMessage: (messageRes: Int, type: MessageType) -> Unit = { _, _ -> },
    private val onPaymentAction: (PurchasePendingPaymentCustomerAction, PurchasePendingPaymentCustomer) -> Unit = { _, _ -> },
    private val onCompletedReceiptDetail: (StorePurchaseReceipt) -> Unit = {},
    visibleGroups: List<PurchaseListGroup> = PurchaseListGroup.values().toList(),
    private val pendingCardsReadOnly: Boolean = false,
    private val completedLeadingView: View? = null,
    private val homePageFooter: View? = null,
    private val onReceiptSummaryDetail: (PurchaseReceiptCard) -> Unit = {},
    private val onCompletedCustomerProfile: ((String) -> Unit)? = null,
) : LinearLayout(context) {
    // Duplicates are dropped before the checks, so the tab count and the indicator math use unique
    // groups. Construction fails with IllegalArgumentException if nothing is visible or if the
    // initial group is not among the visible ones.
    private val groups = visibleGroups.distinct().also { visibleGroups ->
        require(visibleGroups.isNotEmpty()) { "进货列表至少需要一个分组" }
        require(visibleGroups.contains(initialGroup)) { "初始进货分组必须可见" }
    }
    // Filled by createGroupTab while groupTabsContainer is being built, so it must be declared
    // before that property or it would still be null when the tabs register themselves.
    private val groupTabViews: MutableMap<PurchaseListGroup, PurchaseGroupTabViews> =
        mutableMapOf()
    private val groupIndicatorInterpolator = AccelerateDecelerateInterpolator()
    // The divider and indicator are created before groupTabsContainer because createGroupTabs adds
    // these already-built views as its children.
    private val groupDividerView: View = createGroupDivider()
    private val groupIndicatorView: View = createGroupIndicator()
    private val groupTabsContainer: FrameLayout = createGroupTabs()
    // Exposes the tab container itself, not a copy, so a host that shows it as a sticky header is
    // working with the same views this section updates.
    val stickyHeaderView: View
        get() = groupTabsContainer
    private val refreshStateView: LinearLayout = createRefreshStateView()
    // The labels are read back by position, so they depend on createRefreshStateView adding the
    // state label first and the time label second.
    private val refreshStateLabel = refreshStateView.getChildAt(0) as TextView
    private val refreshTimeLabel = refreshStateView.getChildAt(1) as TextView
    // Holds exactly one child, which is the page for the selected group, and showGroup replaces it
    // on every render.
    private val listHost = FrameLayout(context)
    internal val nearbyCards = NearbyCardHost(context)
    private val paymentActionHandler = PurchasePendingPaymentActionHandler(context, onPaymentMessage)
    private var addedPendingCustomers: List<PurchasePendingCustomer> = emptyList()
    // Ids in this set are hidden from the pending-purchase list even if they are still in
    // addedPendingCustomers. replacePendingCustomers, addPendingCustomer and applyHomePage remove
    // ids from the set when those customers arrive again.
    private val cancelledPendingCustomerIds = mutableSetOf<String>()
    // Explicit customer-id order for the pending-purchase page. An empty list means the insertion
    // order of addedPendingCustomers is used as it stands.
    private var pendingPurchaseOrder: List<String> = emptyList()
    private var pendingReceipts: List<PurchasePendingCustomer> = emptyList()
    private var pendingPayments: List<PurchasePendingPaymentCustomer> = emptyList()
    private var completedTemporaryBalances: List<CompletedTemporaryBalanceRecord> = emptyList()
    private var completedReceipts: List<StorePurchaseReceipt> = emptyList()
    private var completedCancellations: List<StorePurchaseCancellation> = emptyList()
    private var homeCompletedPage: PurchaseHomePageData? = null
    private var selectedGroup = initialGroup
    // Read by updateGroupTabStates and updateGroupIndicator to choose label colours and indicator
    // width, so it must be set before either of them runs.
    private var isStickyHeaderMode = false
    // The receipt release shown highlighted. getPreferredReceiptTop only answers for this id.
    private var preferredReceiptReleaseId: String? = null
    // 最近一次为附近页面创建的待采购卡片对应的客户。
    private var nearbyExtraCustomer: PurchasePendingCustomer? = null
    /** 附近卡片的手动排序处理；设置后优先于本地排序，返回 null 时仍按本地排序。 */
    internal var nearbyManualMove: ((String, Int) -> Boolean?)? = null
    internal val currentGroup: PurchaseListGroup
        get() = selectedGroup

    init {
        orientation = VERTICAL
        setPadding(0, dp(4), 0, 0)
        // Fields are initialised before this block runs, so the tab container, refresh view and
        // list host already exist when they are added here.
        setBackgroundColor(context.getColor(R.color.delivery_page_background))

        addView(
            groupTabsContainer,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                dp(GROUP_TABS_HEIGHT_DP)
            ).apply {
                marginStart = dp(GROUP_TABS_HORIZONTAL_MARGIN_DP)
                marginEnd = dp(GROUP_TABS_HORIZONTAL_MARGIN_DP)
            }
        )
        // Starts at zero height, so the refresh strip takes no space until updateRefreshIndicator
        // gives it a height.
        addView(
            refreshStateView,
            LayoutParams(LayoutParams.MATCH_PARENT, 0)
        )
        addView(
            listHost,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                .withTopMargin(dp(LIST_CONTENT_TOP_GAP_DP))
        )
        // The list host is at least the taller of the fixed minimum and the screen height minus
        // the reserve. For example, at density 2 the minimum is 1040 px, and on a 2400 px screen
        // with a zero reserve the host gets 2400 px.
        listHost.minimumHeight = max(
            dp(MINIMUM_LIST_HEIGHT_DP),
            resources.displayMetrics.heightPixels - dp(LIST_VIEWPORT_RESERVE_DP)
        )

        // Renders the first page without animation. Because animateIndicator is false,
        // onGroupSelected is not fired for the initial group.
        showGroup(initialGroup, animateIndicator = false)
    }

    private fun createRefreshStateView(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(6), dp(16), dp(6))
            setBackgroundColor(context.getColor(R.color.delivery_page_background))
            // Needed because the strip's height is driven below its content height while the user
            // pulls.
            clipChildren = true // 高度不足时裁剪子视图。
            addView(
                TextView(context).apply {
                    gravity = Gravity.CENTER
                    textSize = 14f
                    setTextColor(context.getColor(R.color.delivery_control_navy))
                    setTypeface(typeface, Typeface.BOLD)
                },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            )
            addView(
                TextView(context).apply {
                    gravity = Gravity.CENTER
                    textSize = 12f
                    setTextColor(context.getColor(R.color.secondary_text))
                },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(2)
                }
            )
        }
    }

    private fun createGroupTabs(): FrameLayout {
        return FrameLayout(context).apply {
            setPadding(dp(GROUP_TABS_INNER_PADDING_DP), dp(GROUP_TABS_INNER_PADDING_DP), dp(GROUP_TABS_INNER_PADDING_DP), dp(GROUP_TABS_INNER_PADDING_DP))
            background = BusinessVisualStyle.createSurface(
                context,
                fillColorRes = R.color.delivery_tabs_background,
                cornerRadiusDp = GROUP_TABS_CORNER_RADIUS_DP
            )
            // Child order sets drawing order: the divider and indicator are drawn first, so the
            // tab labels added last sit on top of the indicator.
            addView(
                groupDividerView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    dp(STICKY_DIVIDER_HEIGHT_DP),
                    Gravity.BOTTOM
                )
            )
            // Zero width at first. updateGroupIndicator sets the real width once the container has
            // been measured.
            addView(
                groupIndicatorView,
                FrameLayout.LayoutParams(
                    0,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            addView(
                LinearLayout(context).apply {
                    orientation = HORIZONTAL
                    // Each tab gets weight 1 with zero width, so all tabs share the row equally.
                    // This matches the equal segment width that updateGroupIndicator assumes.
                    groups.forEach { group ->
                        addView(
                            createGroupTab(group),
                            LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                        )
                    }
                },
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            )
            // Only a change in width moves the indicator, since segment width depends on it. A
            // height-only relayout leaves the indicator where it is.
            addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
                if (right - left != oldRight - oldLeft) {
                    updateGroupIndicator(animated = false)
                }
            }
        }
    }

    private fun createGroupDivider(): View {
        return View(context).apply {
            setBackgroundColor(context.getColor(R.color.page_section_divider))
            visibility = View.GONE
        }
    }

    private fun createGroupIndicator(): View {
        return View(context).apply {
            background = BusinessVisualStyle.createSurface(
                context,
                fillColorRes = R.color.card_background,
                cornerRadiusDp = GROUP_TAB_CORNER_RADIUS_DP
            )
        }
    }

    // Builds one tab and registers its label and container in groupTabViews, which is where
    // updateGroupTabStates finds them. Clicking a tab takes the animated path, so onGroupSelected
    // fires for user taps.
    private fun createGroupTab(group: PurchaseListGroup): LinearLayout {
        val labelView = TextView(context).apply {
            gravity = Gravity.CENTER
            text = context.getString(group.labelRes)
            textSize = 15f
        }
        val container = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            contentDescription = context.getString(group.labelRes)
            setOnClickListener { showGroup(group, animateIndicator = true) }
            addView(
                labelView,
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            )
        }
        groupTabViews[group] = PurchaseGroupTabViews(
            containerView = container,
            labelView = labelView
        )
        return container
    }

    /** 切换到待采购分组。 */
    internal fun revealPendingTasks() {
        showGroup(PurchaseListGroup.PENDING_PURCHASE, animateIndicator = true)
    }

    /** 切换到待付款分组。 */
    internal fun revealPendingPayments() {
        showGroup(PurchaseListGroup.PENDING_PAYMENT, animateIndicator = true)
    }

    // Central render step. It records the selection, restyles the tabs, then throws away the
    // previous page and builds a fresh one from the stored lists. onGroupSelected is called only
    // when animateIndicator is true, so data refreshes that re-render silently do not notify the
    // host.
    private fun showGroup(
        group: PurchaseListGroup,
        animateIndicator: Boolean
    ) {
        selectedGroup = group
        updateGroupTabStates(animateIndicator)
        listHost.removeAllViews()
        listHost.addView(
            createListPage(group),
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        )
        if (animateIndicator) onGroupSelected(group)
    }

    /** 重新渲染当前分组。 */
    fun refreshCurrentGroup() {
        // Rebuilds the selected page from stored data without moving or animating the indicator
        // and without calling onGroupSelected.
        showGroup(selectedGroup, animateIndicator = false)
    }

    /** 应用分组首页数据；只替换当前分组的数据。 */
    internal fun applyHomePage(page: PurchaseHomePageData) {
        // The page must belong to the selected tab, compared by enum name. A mismatch throws
        // IllegalArgumentException before any list is touched.
        require(page.tab == selectedGroup.name)
        when (selectedGroup) {
            PurchaseListGroup.PENDING_PURCHASE -> {
                val pageCustomers = page.pending.map { it.toHomePendingCustomer(context) }
                addedPendingCustomers = pageCustomers
                // Customers delivered by the page are taken out of the cancelled set so they show
                // again. The explicit order is then cleared, so the page's own order is used.
                cancelledPendingCustomerIds -= pageCustomers.map { it.customerId }.toSet()
                pendingPurchaseOrder = emptyList()
            }
            PurchaseListGroup.PENDING_RECEIPT -> pendingReceipts = page.pending.map { it.toHomePendingCustomer(context) }
            PurchaseListGroup.PENDING_PAYMENT -> pendingPayments = page.payments.map { it.toHomePaymentCustomer(context) }
            // For the completed tab the whole page is stored. Once it is non-null,
            // createCompletedRecordsPage and getCardCount use it instead of the separate completed
            // lists.
            PurchaseListGroup.COMPLETED -> homeCompletedPage = page
        }
        showGroup(selectedGroup, animateIndicator = false)
    }

    fun addPendingCustomer(customer: PurchasePendingCustomer) {
        // The customer is also un-cancelled, so re-adding a customer that was cancelled brings it
        // back.
        addedPendingCustomers = prependUniqueCustomer(addedPendingCustomers, customer, PurchasePendingCustomer::customerId)
        cancelledPendingCustomerIds.remove(customer.customerId)
        // The new customer is placed first in the explicit order and all other visible customers
        // keep their current relative order. For example, if the current order is B, C and A is
        // added, it becomes A, B, C. This is read after the list and cancelled set are updated, so
        // A is included and has to be filtered out of the tail.
        pendingPurchaseOrder = listOf(customer.customerId) + pendingPurchaseCustomers()
            .map { it.customerId }
            .filterNot { it == customer.customerId }
        showGroup(PurchaseListGroup.PENDING_PURCHASE, animateIndicator = true)
    }

    fun replacePendingCustomers(customers: List<PurchasePendingCustomer>) {
        // Incoming customers are removed from the cancelled set, duplicates by id keep the first
        // occurrence, and explicit order entries for customers that are gone are dropped.
        cancelledPendingCustomerIds.removeAll(customers.map { it.customerId }.toSet())
        addedPendingCustomers = customers.distinctBy { it.customerId }
        pendingPurchaseOrder = pendingPurchaseOrder.filter { customerId ->
            addedPendingCustomers.any { it.customerId == customerId }
        }
        showGroup(selectedGroup, animateIndicator = false)
    }

    fun replacePendingReceipts(receipts: List<PurchasePendingCustomer>) {
        // Dedup key is the release id, falling back to a customer-based key when the release id is
        // blank. Two blank-release rows for the same customer collapse to one, while rows with
        // distinct release ids are all kept.
        pendingReceipts = receipts.distinctBy { it.releaseId.ifBlank { "customer:${it.customerId}" } }
        showGroup(selectedGroup, animateIndicator = false)
    }

    fun replacePendingPayments(payments: List<PurchasePendingPaymentCustomer>) {
        pendingPayments = payments.distinctBy { it.customerId }
        showGroup(selectedGroup, animateIndicator = false)
    }

    fun replaceCompletedTemporaryBalances(records: List<CompletedTemporaryBalanceRecord>) {
        // The first record per id survives, and then the list is sorted newest first by completion
        // time.
        completedTemporaryBalances = records.distinctBy { it.recordId }
            .sortedByDescending { it.completedAtEpochMillis }
        showGroup(selectedGroup, animateIndicator = false)
    }

    internal fun replaceCompletedReceipts(records: List<StorePurchaseReceipt>) {
        completedReceipts = records.distinctBy { it.id }
            .sortedByDescending { it.createdAt }
        showGroup(selectedGroup, animateIndicator = false)
    }

    internal fun replaceCompletedCancellations(records: List<StorePurchaseCancellation>) {
        completedCancellations = records.distinctBy { it.id }
            .sortedByDescending { it.createdAt }
        showGroup(selectedGroup, animateIndicator = false)
    }

    fun addCompletedTemporaryBalance(record: CompletedTemporaryBalanceRecord) {
        // The record goes to the front even if it is older than others, replacing any earlier copy
        // with the same id. The completed tab is then shown with animation.
        completedTemporaryBalances = listOf(record) + completedTemporaryBalances
            .filterNot { it.recordId == record.recordId }
        showGroup(PurchaseListGroup.COMPLETED, animateIndicator = true)
    }

    // Moves a customer out of pending purchase into receipt and/or payment after release. At least
    // one of receipt and payment must be given, or IllegalArgumentException is thrown.
    fun movePendingCustomerAfterRelease(
        customerId: String,
        receipt: PurchasePendingCustomer?,
        payment: PurchasePendingPaymentCustomer?
    ) {
        require(receipt != null || payment != null)
        // Marked cancelled as well as removed, so a later replacePendingCustomers call that omits
        // this id cannot bring it back through addedPendingCustomers.
        cancelledPendingCustomerIds += customerId
        addedPendingCustomers = addedPendingCustomers.filterNot { it.customerId == customerId }
        pendingPurchaseOrder = pendingPurchaseOrder.filterNot { it == customerId }
        // A given receipt replaces any existing receipt for the same customer and moves to the
        // front. With no receipt, the customer's existing receipts are removed. Payments follow
        // the same rule on the next line.
        pendingReceipts = receipt?.let { listOf(it) + pendingReceipts.filterNot { current -> current.customerId == it.customerId } }
            ?: pendingReceipts.filterNot { it.customerId == customerId }
        pendingPayments = payment?.let { listOf(it) + pendingPayments.filterNot { current -> current.customerId == it.customerId } }
            ?: pendingPayments.filterNot { it.customerId == customerId }
        // A payment whose prepayment payer is CARRIER always opens the payment tab, even when a
        // receipt was given. Otherwise the receipt tab wins if a receipt exists. For example,
        // receipt plus a CARRIER payment goes to pending payment, while receipt plus any other
        // payment goes to pending receipt.
        val nextGroup = if (payment?.prepaymentPayer == "CARRIER") {
            PurchaseListGroup.PENDING_PAYMENT
        } else {
            if (receipt != null) PurchaseListGroup.PENDING_RECEIPT else PurchaseListGroup.PENDING_PAYMENT
        }
        showGroup(nextGroup, animateIndicator = true)
    }

    fun cancelPendingCustomer(customerId: String): Boolean {
        // Only customers currently visible in the pending-purchase list can be cancelled. Unknown
        // or already-cancelled ids return false and leave the state unchanged.
        if (pendingPurchaseCustomers().none { it.customerId == customerId }) return false
        cancelledPendingCustomerIds += customerId
        addedPendingCustomers = addedPendingCustomers.filterNot { it.customerId == customerId }
        pendingPurchaseOrder = pendingPurchaseOrder.filterNot { it == customerId }
        showGroup(PurchaseListGroup.PENDING_PURCHASE, animateIndicator = false)
        return true
    }

    /** 将指定收货单设为优先展示的收货单。 */
    internal fun prioritizePendingReceipt(releaseId: String): Boolean {
        // Refused unless the receipt tab is showing, cards are editable and the id is non-blank.
        // No state changes on refusal.
        if (
            selectedGroup != PurchaseListGroup.PENDING_RECEIPT ||
            pendingCardsReadOnly ||
            releaseId.isBlank()
        ) {
            return false
        }
        // 只处理普通优先级的收货单。
        if (pendingReceipts.none { it.releaseId == releaseId && it.priority == PurchaseCustomerPriority.NORMAL }) {
            return false
        }
        // The stored list is reordered using the previously preferred id before the new id takes
        // its place. The page itself is built from orderPendingReceipts with the new preference.
        pendingReceipts = orderPendingReceipts(pendingReceipts, preferredReceiptReleaseId)
        preferredReceiptReleaseId = releaseId
        showGroup(selectedGroup, animateIndicator = false)
        return true
    }

    fun movePendingCustomer(customerId: String, direction: Int): Boolean {
        // Only single steps are allowed: -1 means up and 1 means down. Anything else throws
        // IllegalArgumentException.
        require(direction == -1 || direction == 1)
        if (selectedGroup != PurchaseListGroup.PENDING_PURCHASE) return false
        // 设置了附近排序处理时，交给它移动该客户。
        val moving = addedPendingCustomers.firstOrNull { it.customerId == customerId }
            ?: nearbyExtraCustomer?.takeIf { it.customerId == customerId }
        if (moving != null) {
            val manualMove = nearbyManualMove
            if (manualMove != null) manualMove(moving.taskKey, direction)?.let { return it }
        }
        val current = pendingPurchaseCustomers()
        val reordered = movePurchasePendingCustomer(
            customers = current,
            customerId = customerId,
            direction = if (direction < 0) {
                PurchasePendingMoveDirection.UP
            } else {
                PurchasePendingMoveDirection.DOWN
            }
        )
        // If the reorder returns an equal list the move had no effect, so false is returned and
        // nothing re-renders.
        if (reordered == current) return false
        // After any successful local move the full visible order becomes explicit, so later reads
        // keep it.
        pendingPurchaseOrder = reordered.map { it.customerId }
        showGroup(selectedGroup, animateIndicator = false)
        return true
    }

    fun applyPendingCustomerLocation(
        customerId: String,
        latitude: BigDecimal,
        longitude: BigDecimal
    ) {
        // Only customers in addedPendingCustomers are updated, and a customer with an unknown id
        // is silently ignored. The copy also sets hasLocation, so the card sees the new
        // coordinates on the re-render below.
        addedPendingCustomers = addedPendingCustomers.map { customer ->
            if (customer.customerId == customerId) {
                customer.copy(navigationAvailable = true, latitude = latitude, longitude = longitude)
            } else {
                customer
            }
        }
        showGroup(selectedGroup, animateIndicator = false)
    }

    fun selectAdjacentGroup(next: Boolean): Boolean {
        // Steps through groups in visible order without wrapping. For example, with four groups
        // and index 0 selected, asking for the previous tab gives -1, which is outside the range,
        // so it returns false.
        val targetIndex = groups.indexOf(selectedGroup) + if (next) 1 else -1
        if (targetIndex !in groups.indices) return false
        showGroup(groups[targetIndex], animateIndicator = true)
        return true
    }

    fun getCardCount(group: PurchaseListGroup): Int {
        return when (group) {
            // Counts the derived list, so cancelled customers are excluded and nearby-page cards
            // are not counted.
            PurchaseListGroup.PENDING_PURCHASE -> pendingPurchaseCustomers().size
            PurchaseListGroup.PENDING_RECEIPT -> pendingReceipts.size
            PurchaseListGroup.PENDING_PAYMENT -> pendingPayments.size
            // With a home page loaded, the count is its key count. Otherwise it is the sum of the
            // three completed lists. The optional leading view is not counted in either case.
            PurchaseListGroup.COMPLETED ->
                homeCompletedPage?.keys?.size ?: (
                completedTemporaryBalances.size + completedReceipts.size +
                    completedCancellations.size
            )
        }
    }

    fun getCurrentFirstCardTop(): Int? = getCurrentCardTop(0)

    /** 返回优先收货单卡片在当前列表中的顶部位置。 */
    internal fun getPreferredReceiptTop(releaseId: String): Int? {
        if (
            selectedGroup != PurchaseListGroup.PENDING_RECEIPT ||
            releaseId != preferredReceiptReleaseId
        ) {
            return null
        }
        // Uses the same ordering as createPendingReceiptPage, so the index found here is the
        // card's child index on the rendered page.
        val index = orderPendingReceipts(
            pendingReceipts,
            preferredReceiptReleaseId
        ).indexOfFirst { it.releaseId == releaseId }
        return if (index < 0) null else getCurrentCardTop(index)
    }

    // Returns a y position relative to this section by adding the host's, the list's and the
    // card's tops. It returns null for the empty-state page, which is a FrameLayout, and for an
    // out-of-range index. On the completed page index 0 may be the leading view.
    private fun getCurrentCardTop(index: Int): Int? {
        val listContainer = listHost.getChildAt(0) as? LinearLayout ?: return null
        val targetCard = listContainer.getChildAt(index) ?: return null
        return listHost.top + listContainer.top + targetCard.top
    }

    fun getCurrentLastCardBottom(): Int? {
        val listContainer = listHost.getChildAt(0) as? LinearLayout ?: return null
        val lastCard = listContainer.getChildAt(listContainer.childCount - 1) ?: return null
        // The last child may be the footer view that createCardListContent appends, rather than a
        // data card.
        return listHost.top + listContainer.top + lastCard.bottom
    }

    fun setStickyHeaderMode(sticky: Boolean) {
        // Repeated calls with the same mode return early, so the layout params and backgrounds
        // below are only rebuilt on a real change.
        if (isStickyHeaderMode == sticky) return
        isStickyHeaderMode = sticky
        val tabsLayout = groupTabsContainer.layoutParams as LinearLayout.LayoutParams
        tabsLayout.marginStart = if (sticky) 0 else dp(GROUP_TABS_HORIZONTAL_MARGIN_DP)
        tabsLayout.marginEnd = if (sticky) 0 else dp(GROUP_TABS_HORIZONTAL_MARGIN_DP)
        groupTabsContainer.layoutParams = tabsLayout
        val tabsPadding = if (sticky) 0 else dp(GROUP_TABS_INNER_PADDING_DP)
        groupTabsContainer.setPadding(
            tabsPadding,
            tabsPadding,
            tabsPadding,
            tabsPadding
        )
        groupTabsContainer.background = BusinessVisualStyle.createSurface(
            context,
            fillColorRes = if (sticky) R.color.card_background else R.color.delivery_tabs_background,
            cornerRadiusDp = if (sticky) 0 else GROUP_TABS_CORNER_RADIUS_DP
        )
        // In sticky mode the outline is removed along with the rounded background, so the flat
        // header has no rounded outline.
        groupTabsContainer.outlineProvider =
            if (sticky) null else ViewOutlineProvider.BACKGROUND
        groupDividerView.visibility = if (sticky) View.VISIBLE else View.GONE
        val indicatorLayout = groupIndicatorView.layoutParams as FrameLayout.LayoutParams
        // In sticky mode the indicator becomes a short bar at the bottom edge. Otherwise it fills
        // the tab height as a pill behind the selected label.
        indicatorLayout.height = if (sticky) {
            dp(STICKY_INDICATOR_HEIGHT_DP)
        } else {
            LayoutParams.MATCH_PARENT
        }
        indicatorLayout.gravity = if (sticky) Gravity.BOTTOM else Gravity.NO_GRAVITY
        groupIndicatorView.layoutParams = indicatorLayout
        groupIndicatorView.background = BusinessVisualStyle.createSurface(
            context,
            fillColorRes = if (sticky) R.color.accent else R.color.card_background,
            cornerRadiusDp = if (sticky) 0 else GROUP_TAB_CORNER_RADIUS_DP
        )
        // Needed because indicator width depends on the mode, and this recomputes it without
        // animation.
        updateGroupTabStates(animateIndicator = false)
    }

    fun updateRefreshIndicator(
        visibleHeight: Int,
        state: PullRefreshState,
        lastRefreshTime: String
    ) {
        val refreshLayout =
            refreshStateView.layoutParams as? LinearLayout.LayoutParams ?: return
        // Layout params are reassigned only when the height changes, to avoid a relayout on every
        // pull event with the same height.
        if (refreshLayout.height != visibleHeight) {
            refreshLayout.height = visibleHeight
            refreshStateView.layoutParams = refreshLayout
        }
        // Any state other than READY or REFRESHING falls back to the pull hint.
        refreshStateLabel.setText(
            when (state) {
                PullRefreshState.READY -> R.string.delivery_release_refresh_hint
                PullRefreshState.REFRESHING -> R.string.delivery_refreshing_hint
                else -> R.string.delivery_pull_refresh_hint
            }
        )
        refreshTimeLabel.text = context.getString(
            R.string.delivery_last_refresh_time,
            lastRefreshTime
        )
        // At zero height the strip is made invisible, so its labels are not drawn even though
        // their text is still updated.
        refreshStateView.visibility =
            if (visibleHeight > 0) View.VISIBLE else View.INVISIBLE
    }

    private fun updateGroupTabStates(animateIndicator: Boolean) {
        groupTabViews.forEach { (group, tabViews) ->
            val selected = group == selectedGroup
            tabViews.labelView.setTextColor(
                context.getColor(
                    when {
                        isStickyHeaderMode && selected -> R.color.primary_text
                        isStickyHeaderMode -> R.color.primary_text
                        selected -> R.color.delivery_control_navy
                        else -> R.color.secondary_text
                    }
                )
            )
            // Bold marks the selected tab in both modes. In sticky mode every label uses the same
            // colour, so weight is the only difference.
            tabViews.labelView.setTypeface(Typeface.DEFAULT, if (selected) Typeface.BOLD else Typeface.NORMAL)
            tabViews.containerView.isSelected = selected
        }
        updateGroupIndicator(animated = animateIndicator)
    }

    private fun updateGroupIndicator(animated: Boolean) {
        // Posted so the container's width is known after layout. When the width is still zero the
        // update is skipped, and the layout-change listener runs it again once the width arrives.
        groupTabsContainer.post {
            val availableWidth =
                groupTabsContainer.width -
                    groupTabsContainer.paddingStart -
                    groupTabsContainer.paddingEnd
            if (availableWidth <= 0) return@post
            // Integer division, so with 403 px and 4 groups each segment is 100 px and the spare
            // pixels are not used.
            val segmentWidth = availableWidth / groups.size
            val indicatorWidth = if (isStickyHeaderMode) {
                dp(STICKY_INDICATOR_WIDTH_DP).coerceAtMost(segmentWidth)
            } else {
                segmentWidth
            }
            val indicatorLayout =
                groupIndicatorView.layoutParams as FrameLayout.LayoutParams
            if (indicatorLayout.width != indicatorWidth) {
                indicatorLayout.width = indicatorWidth
                groupIndicatorView.layoutParams = indicatorLayout
            }
            // The indicator sits at the padded left edge, so translation is the segment start plus
            // centring. For example, with 100 px segments and the third tab selected, the pill
            // goes to 200. In sticky mode with a 70 px bar it goes to 200 + 15 = 215.
            val targetTranslation =
                groups.indexOf(selectedGroup) * segmentWidth +
                    (segmentWidth - indicatorWidth) / 2f
            // Cancelling first stops an earlier slide from finishing after a newer target is set.
            // Before the first layout the indicator jumps instead of animating.
            groupIndicatorView.animate().cancel()
            if (animated && groupIndicatorView.isLaidOut) {
                groupIndicatorView.animate()
                    .translationX(targetTranslation)
                    .setDuration(GROUP_INDICATOR_ANIMATION_DURATION_MS)
                    .setInterpolator(groupIndicatorInterpolator)
                    .start()
            } else {
                groupIndicatorView.translationX = targetTranslation
            }
        }
    }

    private fun createListPage(group: PurchaseListGroup): View {
        return when (group) {
            PurchaseListGroup.PENDING_PURCHASE -> createPendingPurchasePage()
            PurchaseListGroup.PENDING_RECEIPT -> createPendingReceiptPage()
            PurchaseListGroup.PENDING_PAYMENT -> createPendingPaymentPage()
            PurchaseListGroup.COMPLETED -> createCompletedRecordsPage()
        }
    }

    private fun createPendingPurchasePage(): View {
        // Called before any card is wrapped for this rebuild, so the host sees the wraps for this
        // page only.
        nearbyCards.begin()
        val currentCustomers = pendingPurchaseCustomers()
        return createCardListContent(
            group = PurchaseListGroup.PENDING_PURCHASE,
            cards = currentCustomers.map { customer ->
                val movementAvailability = purchasePendingMovementAvailability(
                    customers = currentCustomers,
                    customerId = customer.customerId
                )
                val item = PurchasePendingCustomerItem(context).apply {
                    bind(
                        customer = customer,
                        onAction = onCustomerAction,
                        canMoveUp = movementAvailability.canMoveUp,
                        canMoveDown = movementAvailability.canMoveDown,
                        showActions = !pendingCardsReadOnly
                    )
                }
                // The wrapped view, not the bare item, becomes the list child, keyed by the
                // customer's task key.
                nearbyCards.wrap(customer.taskKey, item)
            }
        )
    }

    /** 为附近页面创建待采购卡片，并记录其对应客户。 */
    internal fun nearbyCard(card: PurchasePendingCard): View {
        // Each call replaces nearbyExtraCustomer, so only the most recent nearby card can be moved
        // through movePendingCustomer. Both move buttons are always enabled here.
        val probe = PurchasePendingCustomerItem(context)
        val customer = card.toHomePendingCustomer(probe.context)
        nearbyExtraCustomer = customer
        return probe.apply {
            bind(
                customer = customer,
                onAction = onCustomerAction,
                canMoveUp = true,
                canMoveDown = true,
                showActions = !pendingCardsReadOnly
            )
        }
    }

    /** 将触摸事件交给附近交互记录。 */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Every event passing through this section, including ones a child card later consumes, is
        // observed before normal dispatch.
        NearbyInteraction.observe(event)
        return super.dispatchTouchEvent(event)
    }

    private fun createPendingReceiptPage(): View = createCardListContent(
        group = PurchaseListGroup.PENDING_RECEIPT,
        cards = orderPendingReceipts(
            pendingReceipts,
            preferredReceiptReleaseId
        ).map { customer ->
            PurchasePendingCustomerItem(context).apply {
                // Receipt cards cannot be reordered. They all use the receive-goods primary
                // action, and only the preferred release is highlighted.
                bind(
                    customer = customer,
                    onAction = onCustomerAction,
                    canMoveUp = false,
                    canMoveDown = false,
                    primaryAction = PurchaseCustomerPrimaryAction.RECEIVE_GOODS,
                    showActions = !pendingCardsReadOnly,
                    receiptIsPreferred = customer.releaseId == preferredReceiptReleaseId
                )
            }
        }
    )

    private fun createPendingPaymentPage(): View {
        return createCardListContent(
            group = PurchaseListGroup.PENDING_PAYMENT,
            cards = pendingPayments.map { customer ->
                PurchasePendingPaymentCustomerItem(context).apply {
                    bind(customer) { action, item ->
                        when (action) {
                            // The listed actions are forwarded to the host's onPaymentAction.
                            // Every other action is handled by paymentActionHandler, which reports
                            // through onPaymentMessage.
                            PurchasePendingPaymentCustomerAction.CONFIRM_PAYMENT,
                            PurchasePendingPaymentCustomerAction.MODIFY_RETURNED,
                            PurchasePendingPaymentCustomerAction.MODIFY_PAYMENT,
                            PurchasePendingPaymentCustomerAction.CHANGE_PAYMENT_METHOD,
                            PurchasePendingPaymentCustomerAction.CANCEL_PAYMENT,
                            PurchasePendingPaymentCustomerAction.ADD_DEPOSIT,
                            PurchasePendingPaymentCustomerAction.DEDUCT_DEPOSIT ->
                                onPaymentAction(action, item)
                            else -> paymentActionHandler.handle(action, item)
                        }
                    }
                }
            }
        )
    }

    private fun createCompletedRecordsPage(): View {
        // The shared leading view is detached from its old parent, which is usually the previous
        // page, before reuse, since a view with a parent cannot be added again. A hidden leading
        // view is skipped and stays where it was.
        val leadingView = completedLeadingView?.takeIf { it.visibility == View.VISIBLE }?.also {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        // A loaded home page takes priority and the separate completed lists are ignored.
        homeCompletedPage?.let { page ->
            return createCardListContent(
                PurchaseListGroup.COMPLETED,
                listOfNotNull(leadingView) + createPurchaseHomeCompletedCards(
                    context, page, onReceiptSummaryDetail, onCompletedCustomerProfile
                )
            )
        }
        val cancelledCards = completedCancellations.map { record ->
            PurchaseCompletedCancellationItem(context).apply {
                /**
                 * The profile click is passed only when onCompletedCustomerProfile is set;
                 * otherwise the item gets null.
                 */
                bind(record, onCompletedCustomerProfile?.let { profile -> { profile(record.customerId) } })
            }
        }
        val receiptCards = completedReceipts.map { receipt ->
            PurchaseCompletedReceiptItem(context).apply {
                bind(
                    receipt,
                    onCompletedCustomerProfile?.let { profile -> { profile(receipt.customerId) } },
                    onCompletedReceiptDetail
                )
            }
        }
        val temporaryBalanceCards = completedTemporaryBalances.map { record ->
            CompletedTemporaryBalanceItem(context).apply { bind(record) }
        }
        // Order on the page is leading view, then cancellations, receipts and temporary balances.
        // Each block is sorted newest first by its own timestamp, and the blocks are not merged
        // into one timeline.
        return createCardListContent(
            PurchaseListGroup.COMPLETED,
            listOfNotNull(leadingView) + cancelledCards + receiptCards + temporaryBalanceCards
        )
    }

    private fun createCardListContent(
        group: PurchaseListGroup,
        cards: List<View>
    ): View {
        // The footer is detached from its previous page for reuse, like the leading view. It
        // counts as a child, so a visible footer alone stops the empty state from showing.
        val footerView = homePageFooter?.takeIf { it.visibility == View.VISIBLE }?.also {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        val children = cards + listOfNotNull(footerView)
        return (
            if (children.isEmpty()) createEmptyStateContainer(group)
            else createCardsContainer(children)
            ).apply {
            // The bottom padding leaves scroll room below the last card, and the minimum height
            // keeps short lists from collapsing.
            contentDescription = context.getString(group.labelRes)
            setPadding(
                paddingLeft,
                paddingTop,
                paddingRight,
                dp(SCROLL_END_PADDING_DP)
            )
            minimumHeight = dp(MINIMUM_LIST_HEIGHT_DP)
        }
    }

    private fun createCardsContainer(cards: List<View>): LinearLayout {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(8), 0, dp(8), 0)
            cards.forEach { card ->
                addView(card, createCustomerCardLayoutParams())
            }
        }
    }

    private fun createCustomerCardLayoutParams(): LayoutParams {
        return LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(CUSTOMER_CARD_GAP_DP)
        }
    }

    // Derives the visible pending-purchase order on each call. For example, with active customers
    // A, B, C, D and explicit order C, A, ids in the order come first as C, A. Unlisted ones
    // follow at Int.MAX_VALUE in their original order, giving C, A, B, D.
    private fun pendingPurchaseCustomers(): List<PurchasePendingCustomer> {
        // 有显式顺序的客户按该顺序排列，其余客户保持原有相对顺序。
        val activeCustomers = addedPendingCustomers
            .filterNot { it.customerId in cancelledPendingCustomerIds }
        if (pendingPurchaseOrder.isEmpty()) return activeCustomers

        val orderIndexes = pendingPurchaseOrder
            .withIndex()
            .associate { (index, id) -> id to index }
        return activeCustomers.sortedWith(
            compareBy<PurchasePendingCustomer> { customer ->
                orderIndexes[customer.customerId] ?: Int.MAX_VALUE
            }.thenBy { activeCustomers.indexOf(it) }
        )
    }

    // Used when a group has no cards and no visible footer. It is a FrameLayout, so the
    // card-position getters return null for it.
    private fun createEmptyStateContainer(group: PurchaseListGroup): FrameLayout {
        return FrameLayout(context).apply {
            contentDescription = context.getString(group.labelRes)
            minimumHeight = dp(MINIMUM_LIST_HEIGHT_DP)
            addView(
                createEmptyStateView(group),
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }
    }

    private fun createEmptyStateView(group: PurchaseListGroup): TextView {
        return TextView(context).apply {
            gravity = Gravity.CENTER
            text = context.getString(group.emptyMessageRes)
            textSize = 15f
            setTextColor(context.getColor(R.color.secondary_text))
        }
    }

    private companion object {
        const val GROUP_TABS_HEIGHT_DP = 46
        const val GROUP_TABS_HORIZONTAL_MARGIN_DP = 8
        const val GROUP_TABS_INNER_PADDING_DP = 3
        const val GROUP_TABS_CORNER_RADIUS_DP = 22
        const val GROUP_TAB_CORNER_RADIUS_DP = 19
        const val GROUP_INDICATOR_ANIMATION_DURATION_MS = 240L
        const val STICKY_DIVIDER_HEIGHT_DP = 1
        const val STICKY_INDICATOR_WIDTH_DP = 70
        const val STICKY_INDICATOR_HEIGHT_DP = 2
        const val LIST_CONTENT_TOP_GAP_DP = 6
        /**
         * Applied to each page and also as the lower bound for the list host's minimum height.
         */
        const val MINIMUM_LIST_HEIGHT_DP = 520
        const val CUSTOMER_CARD_GAP_DP = 8
        /**
         * Extra bottom padding on each page so the last card can scroll clear of anything
         * overlaying the bottom of the screen.
         */
        const val SCROLL_END_PADDING_DP = 154
        // 计算列表最小高度时从屏幕高度中预留的空间。
        const val LIST_VIEWPORT_RESERVE_DP = 0
    }

}

/**
 * The card of one customer waiting on a purchase payment: the name with a badge for a receipt
 * payment or a prepayment, the method chip, the amount and released boxes, who pays, the reason a
 * receipt came back for modification, and a row of the actions this payment allows. A receipt
 * paid in cash from the run also gets a More toggle over the carrier options strip (change the
 * amount, add or deduct a deposit). Every action goes out through the onAction of the last bind,
 * which rebuilds all children.
 */
internal class PurchasePendingPaymentCustomerItem(context: Context) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        setPadding(dp(14), dp(12), dp(14), dp(10))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 8, R.color.delivery_card_border)
    }

    fun bind(
        customer: PurchasePendingPaymentCustomer,
        onAction: (PurchasePendingPaymentCustomerAction, PurchasePendingPaymentCustomer) -> Unit,
    ) {
        removeAllViews()
        addView(header(customer), matchWidthWrapHeightParams())
        addView(amountRow(customer, onAction), matchWidthWrapHeightParams().withTopMargin(dp(9)))
        addView(note(
            context.getString(
                R.string.purchase_closing_payer,
                context.getString(
                    if (customer.prepaymentPayer == "STORE") R.string.purchase_prepayment_payer_store
                    else R.string.purchase_prepayment_payer_carrier,
                ),
            ) + " · 已放空箱 ${customer.releasedEmptyBoxes} 个",
            R.color.secondary_text,
        ), matchWidthWrapHeightParams().withTopMargin(dp(5)))
        if (customer.returnedForModification) {
            addView(note(
                "${context.getString(R.string.store_payable_return_modify)}：${customer.returnReason.ifBlank { "--" }}",
                R.color.message_warning,
            ), matchWidthWrapHeightParams().withTopMargin(dp(5)))
        }
        addView(View(context).apply { setBackgroundColor(context.getColor(R.color.purchase_payable_rule)) },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).withTopMargin(dp(9)))
        val actions = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        addView(actions, matchWidthWrapHeightParams().withTopMargin(dp(4)))
        fun action(labelRes: Int?, label: String, key: PurchasePendingPaymentCustomerAction, colorRes: Int = R.color.purchase_payable_action) {
            actions.addView(button(labelRes?.let(context::getString) ?: label, colorRes) { onAction(key, customer) },
                LayoutParams(0, dp(40), 1f))
        }
        action(R.string.purchase_payment_method_change_title, "", PurchasePendingPaymentCustomerAction.CHANGE_PAYMENT_METHOD)
        if (customer.returnedForModification) {
            action(R.string.store_payable_return_modify, "", PurchasePendingPaymentCustomerAction.MODIFY_RETURNED)
        }
        if (customer.prepaymentPayer == "STORE") {
            action(null, "查看付款", PurchasePendingPaymentCustomerAction.VIEW_PAYMENT)
        }
        customer.availableActions().forEach { key ->
            when (key) {
                PurchasePendingPaymentCustomerAction.CANCEL_PAYMENT ->
                    action(R.string.store_payable_cancel_payment, "", key, R.color.action_stop)
                else -> action(
                    if (customer.isReceiptPayment) null else R.string.store_payable_confirm_prepayment,
                    "确认付款",
                    key,
                )
            }
        }
        // The carrier options change a receipt paid in cash from the run; any other payment has none.
        if (customer.isReceiptPayment && customer.prepaymentPayer == "CARRIER" && customer.paymentMethodCode == "CASH") {
            val options = PurchaseCarrierPaymentOptionsView(
                context,
                customer,
                onDeposit = { deduct ->
                    onAction(
                        if (deduct) PurchasePendingPaymentCustomerAction.DEDUCT_DEPOSIT
                        else PurchasePendingPaymentCustomerAction.ADD_DEPOSIT,
                        customer,
                    )
                },
                onModifyPayment = { onAction(PurchasePendingPaymentCustomerAction.MODIFY_PAYMENT, customer) },
            )
            lateinit var more: TextView
            more = button(context.getString(R.string.store_payable_more), R.color.secondary_text) { options.toggle(more) }.apply {
                contentDescription = context.getString(R.string.purchase_carrier_options_collapsed)
            }
            actions.addView(more, LayoutParams(LayoutParams.WRAP_CONTENT, dp(40)))
            addView(options, matchWidthWrapHeightParams())
        }
        contentDescription = "${customer.customerName}，${customer.paymentMethod}，" +
            "${customer.prepaymentAmount.toPurchaseMoneyText()} 元，已放空箱 ${customer.releasedEmptyBoxes} 个"
    }

    private fun header(customer: PurchasePendingPaymentCustomer) = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(TextView(context).apply {
            text = customer.customerName
            textSize = 17f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(chip(
            context.getString(
                if (customer.isReceiptPayment) R.string.purchase_payment_receipt_short
                else R.string.purchase_pending_payment_badge,
            ),
            R.color.purchase_payable_other_ink,
            R.color.purchase_payable_other_fill,
        ))
    }

    // The method chip opens the method change, like the action of the same name.
    private fun amountRow(
        customer: PurchasePendingPaymentCustomer,
        onAction: (PurchasePendingPaymentCustomerAction, PurchasePendingPaymentCustomer) -> Unit,
    ) = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val (ink, fill) = when (customer.paymentMethodCode) {
            "CASH" -> R.color.purchase_payable_cash_ink to R.color.purchase_payable_cash_fill
            "WECHAT" -> R.color.purchase_payable_wechat_ink to R.color.purchase_payable_cash_fill
            else -> R.color.purchase_payable_other_ink to R.color.purchase_payable_other_fill
        }
        addView(chip(customer.paymentMethod, ink, fill).apply {
            setOnClickListener { onAction(PurchasePendingPaymentCustomerAction.CHANGE_PAYMENT_METHOD, customer) }
        })
        addView(TextView(context).apply {
            text = context.getString(R.string.completed_balance_amount_value, customer.prepaymentAmount.toPurchaseMoneyText())
            textSize = 20f
            gravity = Gravity.END
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun chip(value: String, inkRes: Int, fillRes: Int) = TextView(context).apply {
        text = value
        textSize = 12f
        setPadding(dp(9), dp(3), dp(9), dp(3))
        setTextColor(context.getColor(inkRes))
        background = BusinessVisualStyle.createSurface(context, fillRes, 10)
    }

    private fun note(value: String, colorRes: Int) = TextView(context).apply {
        text = value
        textSize = 12f
        setTextColor(context.getColor(colorRes))
    }

    private fun button(label: String, colorRes: Int, onClick: () -> Unit) = TextView(context).apply {
        text = label
        textSize = 13f
        gravity = Gravity.CENTER
        setPadding(dp(6), 0, dp(6), 0)
        setTextColor(context.getColor(colorRes))
        background = resolveBorderlessSelectableBackground(context)
        setOnClickListener { onClick() }
    }
}
