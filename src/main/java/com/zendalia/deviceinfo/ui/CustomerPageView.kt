/*
 * Builds the scrolling customer page and keeps it in step with server data for the readable
 * business types (delivery, purchase). It has three screens: a directory of groups, a single
 * group's detail, and search results. A `CustomerBrowseState` selects the screen, and a
 * `CustomerPageSnapshot` per business type holds the loaded rows. Every load is tagged with
 * `viewRequest`: access changes, visibility loss, group changes and query reconfiguration bump the
 * counter, so late completions are dropped. Each data or selection change flows through
 * `renderPage`, which rebuilds the header, list, status row and bottom bar from that shared state.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.InsetDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.ScaleXSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.zendalia.deviceinfo.CustomerNavigationController
import com.zendalia.deviceinfo.CustomerRiskWarningActivity
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CustomerDeliveryRepository
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.JobEmployeeRepository
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerSummary
import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload
import com.zendalia.deviceinfo.data.canBrowseCustomer
import com.zendalia.deviceinfo.quickadd.BusinessQuickPicker

/**
 * Host activities pass callbacks for navigation, flash messages and protected operations.
 * `onCreateCustomerPage` defaults to `error(...)`, so a caller that leaves it out fails when the
 * non-quick creation path runs.
 */
internal class CustomerPageView(
    context: Context,
    private var employeeAccess: EmployeeAccessPayload?,
    initialGroupState: CustomerGroupManagementState,
    val customerRepository: CustomerRepository,
    private val activeStoreId: String,
    employeeRepository: JobEmployeeRepository,
    deliveryRepository: CustomerDeliveryRepository,
    private val onFlashMessage: (Int, MessageType) -> Unit,
    private val runProtectedOperation: (() -> Unit) -> Unit,
    onViewCustomer: (
        CustomerEditData,
        (CustomerEditData, (Result<CustomerEditData>) -> Unit) -> Unit,
        (CustomerEditData, (Result<Unit>) -> Unit) -> Unit
    ) -> Unit,
    onEditCustomer: (
        CustomerEditData,
        (CustomerEditData, (Result<CustomerEditData>) -> Unit) -> Unit,
        (CustomerEditData, (Result<Unit>) -> Unit) -> Unit
    ) -> Unit,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    onDeliveryTaskCreated: (PendingDeliveryCustomer) -> Unit,
    onPurchaseTaskChanged: () -> Unit,
    private val onHeaderScrollOffsetChanged: (Int) -> Int,
    onSimpleProfile: (
        StoreCustomerDetail,
        Set<String>,
        (StoreCustomerSummary) -> Unit
    ) -> Unit = { _, _, _ -> },
    onBottomMenuChanged: (CustomerBottomMenuState) -> Unit = {},
    onRouteGroups: () -> Unit = {},
    onTodayDelivery: () -> Unit = {},
    onTodayPurchase: () -> Unit = {},
    private val onCreateCustomerPage: (CustomerPageCreationRequest) -> Unit = {
        error("Customer creation page route is required")
    },
    private val onGroupDetailChanged: () -> Unit = {},
    private val onLocateQuickCustomer: (CustomerBusinessType, String) -> Unit = { _, _ -> }
) : LinearLayout(context) {
    // Mutable copy that `applyAccess` replaces in place. `CustomerPageServerCoordinator` receives
    // this same list instance, so it sees the replacement too.
    private val readableTypes = customerPageBusinessTypes(employeeAccess, activeStoreId).toMutableList()
    // Starts on the first readable type. If the employee can read none, it falls back to DELIVERY
    // so the browse state always has a concrete type.
    private val browse = CustomerBrowseState(readableTypes.firstOrNull() ?: CustomerBusinessType.DELIVERY)
    private var groupState = sanitizeCustomerGroupManagementState(initialGroupState)
    // Every enum entry gets an empty snapshot up front, so `pages.getValue` never throws, even for
    // types the employee cannot read.
    private val pages = CustomerBusinessType.entries.associateWith {
        CustomerPageSnapshot(emptyList(), null, emptyCustomerPageSummary())
    }.toMutableMap()
    // Maps each loaded customer id to its business type. `customerType` and selection grouping
    // rely on every rendered row having an entry here.
    private val knownTypes = mutableMapOf<String, CustomerBusinessType>()
    // Insertion-ordered, so `firstOrNull` in the batch callback returns the earliest selected
    // customer.
    private val selectedIds = linkedSetOf<String>()
    private val expandedIds = linkedSetOf<String>()
    // Directory scroll offset saved when leaving the directory, and restored after returning or
    // searching from it.
    private var directoryScroll = 0
    private var dataLoaded = false
    private var loading = false
    private var loadingMore = false
    private var failed = false
    // Generation counter for list requests. A completion callback compares its captured value with
    // this one and ignores itself if they differ.
    private var viewRequest = 0
    // Pixels of header collapse last reported by `onHeaderScrollOffsetChanged`. Used to offset the
    // content and in `maximumScroll`.
    private var headerConsumed = 0
    private var groupDetailHeader = false
    // The directory section the browse state starts in is expanded by default.
    private val expandedSections = mutableSetOf(browse.section)
    private var released = false
    private var newCustomerTypeSheet: CustomerTypeSelectionSheet? = null
    // Shares `readableTypes` by reference, as noted on that field.
    private val server = CustomerPageServerCoordinator(customerRepository, onFlashMessage, readableTypes)
    private val navigation = CustomerNavigationController(
        context,
        onBottomSafeAreaVisibilityChanged,
        onFlashMessage
    )
    private val order = CustomerDeliveryOrderController(
        context,
        customerRepository,
        onBottomSafeAreaVisibilityChanged,
        ::refreshCustomerTaskSnapshots
    )
    private val quickCreate = BusinessQuickPicker(
        context,
        customerRepository,
        onBottomSafeAreaVisibilityChanged,
        onCreateCustomerPage
    )
    // Serves the creations the page and picker don't: a simple profile or a prepared customer.
    private val quickCreator = CustomerQuickCreateCoordinator(
        context, server, onBottomSafeAreaVisibilityChanged,
        { type, customer -> updateCustomer(type, customer, true) },
        onEditCustomer, ::removeCustomer, onSimpleProfile
    )
    private val actions = CustomerCardActionHandler(
        context, activeStoreId, employeeRepository, deliveryRepository, customerRepository,
        server, onFlashMessage, onViewCustomer, runProtectedOperation, onBottomSafeAreaVisibilityChanged,
        onDeliveryTaskCreated, onPurchaseTaskChanged,
        { type, customer -> updateCustomer(type, customer, false) },
        ::removeCustomer
    )
    private val batch = CustomerBatchTaskCoordinator(
        context, activeStoreId, employeeRepository, customerRepository, deliveryRepository,
        runProtectedOperation, onBottomSafeAreaVisibilityChanged, onFlashMessage,
        { type, customer ->
            selectedIds.remove(customer.customerId)
            updateCustomer(type, customer, false)
        }, onDeliveryTaskCreated, onPurchaseTaskChanged,
        ::clearSelection
    )
    private val statisticsSheet = CustomerStatisticsSheet(context, onBottomSafeAreaVisibilityChanged)
    private val quickActions = CustomerQuickActionsView(
        context,
        { addCustomer() },
        { CustomerRiskWarningActivity.open(context, activeStoreId) },
        onRouteGroups,
        onTodayDelivery,
        onTodayPurchase
    )
    private val search = CustomerSearchBar(context) { value -> searchChanged(value) }
    private val headerHost = LinearLayout(context).apply { orientation = VERTICAL }
    private val sortHost = LinearLayout(context).apply { orientation = VERTICAL }
    private val listHost = LinearLayout(context).apply {
        orientation = VERTICAL
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.card_background,
            5,
            R.color.delivery_card_border
        )
        // Leaves a 1dp border visible on the sides and top. The bottom gets none, because the
        // status row follows.
        setPadding(dp(this, 1), dp(this, 1), dp(this, 1), 0)
        clipToOutline = true
    }
    private val renderer = CustomerCardListRenderer(context, listHost)
    // The status row has two jobs: after a failure a tap reloads everything, otherwise it forces
    // the next page past the distance check in `loadNextPage`.
    private val status = customerAction(context, "") {
        if (failed) refreshData() else loadNextPage(force = true)
    }
    private val selectionText = customerAction(context, "") { selectAll() }
    private val refreshLabel = context.customerText("").apply {
        gravity = Gravity.CENTER; tag = "customer-pull-refresh"
    }
    private val content = LinearLayout(context).apply {
        // Child order matters: `renderPage` moves `headerHost` relative to `search` by index, and
        // the pull-refresh label must stay directly under the quick actions.
        orientation = VERTICAL; clipChildren = false; addView(quickActions, LayoutParams(-1, -2))
        // The label starts at height 0 and grows with the pull distance in the pull-refresh
        // callback.
        addView(refreshLabel, inset(0).apply { topMargin = 0 })
        addView(
            search,
            inset(dp(this, 44))
        )
        addView(headerHost, inset())
        addView(sortHost, inset())
        addView(selectionText, inset())
        addView(listHost, inset())
        addView(status, inset())
        // Fixed bottom spacer, so the last rows can scroll above the floating selection bar.
        addView(
            View(context),
            LayoutParams(-1, dp(this, 154))
        )
    }
    private val scroll = PagePullRefreshScrollView(context).apply {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        clipChildren = false
        addView(content, FrameLayout.LayoutParams(-1, -2))
    }
    // The selection bar floats over the scroll view. Its batch action only receives customers of
    // the first selected customer's type.
    private val selectionBar = CustomerSelectionActionBar(
        context,
        ::selectAll,
        ::clearSelection,
        onBottomMenuChanged,
        {
            // Selection never mixes types (`toggleSelection` clears on a type change), so the
            // first id's type holds for the whole set. The filter still drops rows of other types.
            selectedIds.firstOrNull()?.let { customerId ->
                knownTypes[customerId]?.let { type ->
                    batch.show(type, visibleCustomers().filter {
                        it.customerId in selectedIds && customerType(it) == type
                    })
                }
            }
        },
        ::scrollToTop,
        ::addCustomer
    )
    // Two separate runnables, so a pending search and a pending task refresh can each be cancelled
    // on its own.
    private val delayedSearch = Runnable { refreshData() }
    private val delayedRefresh = Runnable { refreshData() }

    init {
        orientation = VERTICAL
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        addView(
            FrameLayout(context).apply frame@{
                clipChildren = false
                addView(scroll, FrameLayout.LayoutParams(-1, -1))
                addView(
                    selectionBar,
                    FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
                        .apply {
                            bottomMargin = dp(this@frame, 14)
                            marginStart = dp(this@frame, 12)
                            marginEnd = dp(this@frame, 12)
                        }
                )
            },
            LayoutParams(-1, 0, 1f)
        )
        // The scroll view asks for its limit on demand, because the usable bottom depends on which
        // row is visible and on the header collapse.
        scroll.setMaximumScrollProvider(::maximumScroll)
        // On every scroll: re-pin the search bar, let the selection bar react, and check whether
        // the end of the list is close enough to load more.
        scroll.setOnScrollChangeListener { _, _, _, _, _ ->
            syncHeaderScrollState()
            selectionBar.onPageScrolled()
            loadNextPage()
        }
        scroll.setPullRefreshCallbacks({ pullDistance, state ->
            refreshLabel.layoutParams =
                inset(pullDistance.toInt()).apply { topMargin = 0 }
            refreshLabel.setText(
                when (state) {
                    PullRefreshState.READY -> R.string.delivery_release_refresh_hint
                    PullRefreshState.REFRESHING -> R.string.delivery_refreshing_hint
                    else -> R.string.delivery_pull_refresh_hint
                }
            )
        }, { refreshData() })
        // First render happens before any data exists. `dataLoaded` is false, so counts show
        // placeholders.
        renderPage()
    }

    // Applies new employee permissions. If the readable types are unchanged, only the chrome is
    // refreshed and loaded data is kept.
    fun applyAccess(access: EmployeeAccessPayload?) {
        employeeAccess = access
        val nextTypes = customerPageBusinessTypes(access, activeStoreId)
        // List equality is order-sensitive, so the same types in a different order count as a
        // change and trigger a full reset.
        if (nextTypes == readableTypes) {
            renderPageChrome()
            return
        }
        newCustomerTypeSheet?.dismiss()
        // 权限切换后立刻让旧请求编号失效，旧请求的结果不再回写列表。
        server.suspendReads()
        // Because `loading` and `loadingMore` are reset here, the next refresh or paging call is
        // not blocked by a request that will now be ignored.
        viewRequest += 1
        loading = false
        loadingMore = false
        readableTypes.clear()
        readableTypes += nextTypes
        // Snapshots of types that are no longer readable are emptied. Types that are still
        // readable keep their rows until the refresh replaces them.
        pages.keys.filterNot(nextTypes::contains).forEach { type ->
            pages[type] = CustomerPageSnapshot(emptyList(), null, emptyCustomerPageSummary())
        }
        renderPage()
        // When the view is hidden, the refresh is left to `onVisibilityAggregated`, which calls
        // `refreshCustomerTaskSnapshots` when the view becomes visible again.
        if (isShown && nextTypes.isNotEmpty()) {
            refreshData()
        }
    }

    // Called whenever the effective visibility of the view or an ancestor changes. Hiding cancels
    // sheets, pending debounces and in-flight loads. Showing schedules a refresh.
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (!isVisible) {
            statisticsSheet.dismiss()
            newCustomerTypeSheet?.dismiss()
            // 隐藏时停用列表读取并丢弃进行中的响应；再次可见时重新读取。
            server.suspendReads()
            viewRequest += 1
            removeCallbacks(delayedSearch)
            removeCallbacks(delayedRefresh)
            loading = false
            loadingMore = false
        }
        // The renderer is told about visibility in both directions.
        renderer.setActive(isVisible)
        if (isVisible) refreshCustomerTaskSnapshots()
    }

    // Keeps the search bar pinned while the header collapses. Example: scrollY 300, consumed 100,
    // search.top 150 gives a translation of 50, so the bar sits at the visible top. Above that
    // point the value is clamped to 0.
    fun syncHeaderScrollState() {
        // Positions are meaningless before layout, so this is a no-op until then. `renderPage`
        // posts it again afterwards.
        if (!isLaidOut) return
        headerConsumed = onHeaderScrollOffsetChanged(scroll.scrollY)
        content.translationY = headerConsumed.toFloat()
        search.translationY = (scroll.scrollY - headerConsumed - search.top)
            .coerceAtLeast(0)
            .toFloat()
        // The elevation shadow appears only while the bar is pinned over content.
        search.elevation = if (search.translationY > 0f) dp(this, 8).toFloat() else 0f
        renderBottomActions()
    }

    // Debounced refresh: repeated calls within 180 ms collapse into one `refreshData`. The call is
    // skipped entirely when released, detached or not shown.
    fun refreshCustomerTaskSnapshots() {
        if (!released && isAttachedToWindow && isShown) {
            removeCallbacks(delayedRefresh)
            postDelayed(delayedRefresh, 180L)
        }
    }

    // Only a change to the delivery or purchase group lists invalidates requests and selection.
    // Other differences in the state are adopted quietly.
    fun applyGroupManagementState(updatedState: CustomerGroupManagementState) {
        val changed = groupState.deliveryGroups != updatedState.deliveryGroups ||
            groupState.purchaseGroups != updatedState.purchaseGroups
        if (changed) {
            // 分组变化后旧筛选归属失效，请求结果一律不得继续渲染。
            server.suspendReads()
            viewRequest += 1
            loading = false
            loadingMore = false
        }
        groupState = sanitizeCustomerGroupManagementState(updatedState)
        // If the open group no longer exists in the new state, the view drops back to the
        // directory rather than showing a missing category.
        if (
            browse.screen == CustomerBrowseScreen.GROUP &&
            categories(browse.type).none { it.categoryId == browse.categoryId }
        ) {
            browse.returnToDirectory()
        }
        if (changed) {
            selectedIds.clear()
            configureQueries()
        }
        renderPage()
        if (changed) refreshCustomerTaskSnapshots()
    }

    val hasBrowseBackTarget: Boolean
        get() = browse.screen != CustomerBrowseScreen.DIRECTORY
    // True only on the group detail screen. `renderPageChrome` reports changes of this value
    // through `onGroupDetailChanged`.
    fun isGroupDetail(): Boolean = browse.screen == CustomerBrowseScreen.GROUP

    // Returns true when it consumed the back press by leaving a group or search screen. On the
    // directory it returns false, so the host handles back.
    fun handleBack(): Boolean =
        if (browse.screen == CustomerBrowseScreen.DIRECTORY) false else {
            returnToDirectory(); true
        }

    // Saves the directory scroll before switching, so `returnToDirectory` can restore it.
    fun enterGroup(section: CustomerDirectorySection, categoryId: String) {
        directoryScroll = scroll.scrollY
        browse.enterGroup(section.type, categoryId, section.todayOnly)
        selectedIds.clear()
        configureQueries()
        scrollToTop()
        refreshData()
    }

    // Clears the query as well as the group, so the directory opens unfiltered. The scroll is
    // restored in a post, after the rebuilt header has been laid out.
    fun returnToDirectory() {
        removeCallbacks(delayedSearch)
        browse.returnToDirectory()
        selectedIds.clear()
        search.clearQuery()
        configureQueries()
        renderPage()
        refreshData()
        headerHost.post {
            scroll.scrollTo(0, directoryScroll)
            syncHeaderScrollState()
        }
    }

    // Compares against the trimmed value, so typing trailing spaces does not trigger a reload.
    fun searchChanged(value: String) {
        if (browse.query == value.trim()) return
        if (browse.screen == CustomerBrowseScreen.DIRECTORY) directoryScroll = scroll.scrollY
        browse.search(value)
        selectedIds.clear()
        configureQueries()
        removeCallbacks(delayedSearch)
        // Shows the loading state at once, even during the debounce, so counts display "—" instead
        // of stale numbers.
        loading = true
        failed = false
        renderPage()
        // On the directory the reload is immediate and the scroll position is kept. Elsewhere each
        // keystroke restarts a 220 ms delay before reloading.
        if (browse.screen == CustomerBrowseScreen.DIRECTORY) {
            refreshData()
            headerHost.post {
                scroll.scrollTo(0, directoryScroll)
                syncHeaderScrollState()
            }
        } else {
            postDelayed(delayedSearch, 220)
        }
    }

    // Bumps `viewRequest`, then pushes each readable type's ordering to the server coordinator. If
    // it reports a change, that type's rows and paging are emptied but its summary is kept, so
    // counts stay visible.
    private fun configureQueries() {
        viewRequest += 1
        readableTypes.forEach { type ->
            if (server.configureOrdering(type, browse.ordering(type))) {
                pages[type] = pages.getValue(type).let { it.copy(emptyList(), null, it.summary, null) }
            }
        }
    }

    fun refreshData() {
        // Same guard as the debounce: no network work while released, detached or not shown.
        if (released || !isAttachedToWindow || !isShown) return
        removeCallbacks(delayedSearch)
        removeCallbacks(delayedRefresh)
        // This call also bumps `viewRequest`, and the line that captures `request` bumps it once
        // more. Only the captured value counts.
        configureQueries()
        // With no readable type nothing is requested. The page is marked loaded, so empty states
        // render instead of a spinner.
        if (readableTypes.isEmpty()) {
            dataLoaded = true
            loading = false
            failed = false
            scroll.finishRefresh()
            renderPage()
            return
        }
        val request = ++viewRequest
        loading = true
        failed = false
        renderPage()
        server.refresh(
            browse.screen.name,
            when (browse.screen) {
                CustomerBrowseScreen.DIRECTORY -> "ALL"
                CustomerBrowseScreen.GROUP -> browse.type.name
                CustomerBrowseScreen.SEARCH -> browse.searchType?.name ?: "ALL"
            },
            browse.ordering(browse.type),
            { directory ->
                groupState = directory.toCustomerManagementState()
            },
            ::applySnapshot,
            {
                // A stale completion is ignored entirely, so it cannot clear a newer request's
                // loading flag or end its pull refresh.
                if (request != viewRequest) return@refresh
                loading = false
                scroll.finishRefresh()
                renderPage()
            },
            {
                if (request != viewRequest) return@refresh
                failed = true
                loading = false; renderPage()
            }
        )
    }

    // Replaces both business types at once, then records the type of every loaded row in
    // `knownTypes`. Types that are not readable keep the empty snapshot from `applyAccess`.
    fun applySnapshot(
        delivery: CustomerPageSnapshot,
        purchase: CustomerPageSnapshot
    ) {
        pages[CustomerBusinessType.DELIVERY] = delivery
        pages[CustomerBusinessType.PURCHASE] = purchase
        pages.forEach { (type, snapshot) ->
            snapshot.customers.forEach { knownTypes[it.customerId] = type }
        }
        dataLoaded = true
        failed = false
        loading = false
        renderPage()
        // Posted, so the paging check measures the list after the new rows are laid out.
        listHost.post { loadNextPage() }
    }

    // Loads the following page for one visible type. Any in-flight load, an error, an ongoing
    // render, or the view being hidden or detached stops it.
    private fun loadNextPage(force: Boolean = false) {
        if (
            released ||
            loading ||
            loadingMore ||
            failed ||
            renderer.isRendering ||
            !isShown ||
            !isAttachedToWindow
        ) return
        // Picks the type with more data and the fewest loaded rows. Example: delivery 40 rows,
        // purchase 20, both with more pages, so purchase loads first. It returns if no type has
        // more.
        val type = browse.visibleTypes(readableTypes)
            .filter(server::hasMore)
            .minByOrNull { pages.getValue(it).customers.size } ?: return
        // Without `force`, nothing loads until the scroll position is within 220dp of the maximum
        // scroll.
        if (!force && maximumScroll() - scroll.scrollY > dp(this, 220)) return
        loadingMore = true
        renderStatus()
        var callbackCalled = false
        val started = server.loadNext(type, { page ->
            callbackCalled = true
            val old = pages.getValue(type).customers
            // A page that repeats an already loaded id throws with the message shown, rather than
            // appending duplicate rows.
            require(page.customers.none { loaded -> old.any { it.customerId == loaded.customerId } }) {
                "客户续页重复，请刷新"
            }
            // The new page's paging data replaces the old, while its rows are appended to the
            // existing ones.
            pages[type] = page.copy(customers = old + page.customers)
            page.customers.forEach { knownTypes[it.customerId] = type }
            renderPage()
        }, {
            loadingMore = false
            renderStatus()
            // 本次确实收到续页时才继续检查是否需要加载下一页。
            if (callbackCalled) listHost.post { loadNextPage() }
        })
        // If the coordinator declines to start a load, the flag is reset here because no
        // completion will arrive.
        if (!started) {
            loadingMore = false
            renderStatus()
        }
    }

    // Rebuilds the header, sort bar, list and status from current state. It runs after every state
    // change, so it must not start loads itself.
    private fun renderPage() {
        updateStatisticsSheet()
        renderPageChrome()
        headerHost.removeAllViews()
        sortHost.removeAllViews()
        // Only the group detail screen shows the sort bar.
        val detail = browse.screen == CustomerBrowseScreen.GROUP
        sortHost.isVisible = detail
        // 分组页把标题区移到搜索框之上，其它页面放回搜索框之下。
        if (detail && content.indexOfChild(headerHost) > content.indexOfChild(search)) {
            content.removeView(headerHost)
            content.addView(headerHost, content.indexOfChild(search))
        } else if (!detail && content.indexOfChild(headerHost) < content.indexOfChild(search)) {
            content.removeView(headerHost)
            content.addView(headerHost, content.indexOfChild(search) + 1)
        }
        when (browse.screen) {
            CustomerBrowseScreen.DIRECTORY -> headerHost.addView(
                createCustomerDirectory(
                    context, readableTypes, groupState,
                    { section ->
                        if (dataLoaded) {
                            pages.getValue(section.type).summary.directoryCounts(section)
                        } else {
                            null
                        }
                    }, expandedSections,
                    ::enterGroup
                )
            )

            CustomerBrowseScreen.GROUP -> {
                categories(browse.type)
                    .firstOrNull { it.categoryId == browse.categoryId }
                    ?.let { headerHost.addView(createCustomerGroupOverview(context, browse, it, groupCustomerCount())) }
                sortHost.addView(
                    createCustomerGroupSortBar(context, browse) { order ->
                        browse.selectSort(order)
                        configureQueries()
                        refreshData()
                    }
                )
            }

            CustomerBrowseScreen.SEARCH -> renderSearchHeader()
        }
        renderList()
        renderStatus()
        // Posted, so the search bar pin is recomputed with the new header height.
        headerHost.post(::syncHeaderScrollState)
    }

    // Reports group-detail transitions only when the value actually flips. The quick action
    // buttons are enabled per business type the employee can read.
    private fun renderPageChrome() {
        if (groupDetailHeader != isGroupDetail()) {
            groupDetailHeader = isGroupDetail()
            onGroupDetailChanged()
        }
        quickActions.setTodayDeliveryEnabled(readableTypes.contains(CustomerBusinessType.DELIVERY))
        quickActions.setTodayPurchaseEnabled(readableTypes.contains(CustomerBusinessType.PURCHASE))
        // 分组页或没有门店管理权限时隐藏快捷按钮。
        quickActions.isVisible =
            browse.screen != CustomerBrowseScreen.GROUP &&
            customerPageHasStoreManagement(employeeAccess, activeStoreId)
    }

    // Managers see a statistics button outside group detail. Everyone else, and managers inside a
    // group, get an add-customer button. With no readable type there are no actions.
    fun createTitleActions(): List<PageTitleAction> {
        if (readableTypes.isEmpty()) return emptyList()
        if (
            customerPageHasStoreManagement(employeeAccess, activeStoreId) &&
            browse.screen != CustomerBrowseScreen.GROUP
        ) {
            return listOf(
                PageTitleAction(
                    R.drawable.ic_management_chart,
                    R.color.card_background,
                    context.getString(R.string.customer_quick_statistics),
                    ::showStatistics
                )
            )
        }
        return listOf(
            PageTitleAction(
                R.drawable.ic_action_add_customer,
                R.color.card_background,
                context.getString(R.string.customer_create_action),
                ::addCustomer
            )
        )
    }

    // Ignored while released, hidden, or while a creation picker or type sheet is already open.
    // Inside a group the group's own type is used without asking.
    fun addCustomer() {
        if (released || !isShown || quickCreate.isShowing || newCustomerTypeSheet != null) return
        runProtectedOperation {
            if (browse.screen == CustomerBrowseScreen.GROUP) {
                showNewCustomerDialog()
            } else {
                showCustomerTypeSelection { type -> showNewCustomerDialog(type) }
            }
        }
    }

    private fun renderSearchHeader() {
        // A leading null stands for "all types", followed by one selector per readable type, with
        // a thin divider between neighbours.
        val selectors =
            listOf<CustomerBusinessType?>(null) + readableTypes
        val scope = LinearLayout(context).apply row@{
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(this, 6), 0, dp(this, 6), 0)
            selectors.forEachIndexed { index, type ->
                if (index > 0) {
                    View(context).apply {
                        setBackgroundColor(
                            context.getColor(R.color.message_info_border)
                        )
                    }.also {
                        addView(
                            it, LayoutParams(dp(this, 1), dp(this, 19)).apply {
                                marginStart = dp(this@row, 10)
                                marginEnd = dp(this@row, 10)
                            }
                        )
                    }
                }
                customerAction(
                    context,
                    context.getString(
                        when (type) {
                            null -> R.string.customer_browse_scope_all
                            CustomerBusinessType.DELIVERY -> R.string.customer_browse_scope_delivery
                            CustomerBusinessType.PURCHASE -> R.string.customer_browse_scope_purchase
                        },
                        matchedCount(type)
                    )
                ) {
                    browse.selectSearchType(type)
                    selectedIds.clear()
                    configureQueries()
                    refreshData()
                }.apply {
                    includeFontPadding = false
                    setTextColor(context.getColor(R.color.delivery_control_navy))
                    // The selected scope gets an accent pill inset 4dp top and bottom, and white
                    // text.
                    if (browse.searchType == type) {
                        background = InsetDrawable(
                            BusinessVisualStyle.createSurface(context, R.color.accent, 10),
                            0,
                            dp(this, 4),
                            0,
                            dp(this, 4)
                        )
                        setTextColor(context.getColor(R.color.card_background))
                    }
                    addView(
                        this,
                        LayoutParams(0, -2, 1f)
                    )
                }
            }
        }
        headerHost.addView(scope)
        val resultText = context.getString(
            R.string.customer_browse_results,
            matchedCount(browse.searchType)
        )
        headerHost.addView(context.customerText(resultText, 18f).apply {
            includeFontPadding = false
            // Styles the count before the first space bold, widens the space threefold, and
            // shrinks and recolours the rest. Example: for "17 results", "17" is bold and
            // "results" is at 0.72 size. With no space, everything is bold.
            val spaceIndex = resultText.indexOf(' ')
            val splitIndex = if (spaceIndex > 0) spaceIndex else resultText.length
            text = SpannableString(resultText).apply {
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    splitIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                if (splitIndex < length) {
                    setSpan(
                        ScaleXSpan(3f),
                        splitIndex,
                        splitIndex + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                setSpan(
                    RelativeSizeSpan(0.72f),
                    splitIndex,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                setSpan(
                    ForegroundColorSpan(context.getColor(R.color.delivery_control_navy)),
                    splitIndex,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            setPadding(0, dp(this, 12), 0, dp(this, 4))
        })
    }

    // Returns the matched total as text. Example: for the all-types scope, delivery 12 and
    // purchase 5 give "17". While loading, or if any needed count is unknown, it returns "—".
    private fun matchedCount(type: CustomerBusinessType?): String {
        if (loading) return "—"
        // 只有所需业务线的数量都已知时才合并，缺任何一项都显示占位符。
        val counts = when (type) {
            null -> readableTypes
            else -> listOf(type)
        }.map { pages.getValue(it).matchedCount }
        return if (counts.any { it == null }) "—" else counts.sumOf { it ?: 0L }.toString()
    }

    // Redraws the rows for the current screen. Selection is pruned to visible rows first, so
    // hidden customers cannot stay selected.
    private fun renderList() {
        val directory = browse.screen == CustomerBrowseScreen.DIRECTORY
        val customers = visibleCustomers()
        selectedIds.retainAll(customers.map { it.customerId }.toSet())
        // The directory never shows rows. Other screens show the list when there are rows, or
        // after a successful load with none, so the empty state appears. It stays hidden during
        // loading or after failure with no rows.
        listHost.isVisible = !directory && (customers.isNotEmpty() || (!loading && !failed))
        selectionText.isVisible =
            browse.screen == CustomerBrowseScreen.SEARCH &&
            customers.isNotEmpty() && selectedIds.isNotEmpty()
        if (selectionText.isVisible) {
            renderCustomerSelectionStatus(
                context, selectionText, selectedIds.size, customers.size,
                ::selectAll, ::clearSelection
            )
        }
        renderBottomActions()
        renderer.submit(
            customers, browse.type, browse.screen == CustomerBrowseScreen.SEARCH,
            { id ->
                categories(browse.type).customerCategoryName(id)
            }, selectedIds,
            ::toggleSelection, { customer ->
                if (customer.hasLocation) {
                    // Only customers with a location open navigation, and full details are fetched
                    // through the repository first.
                    navigation.loadCustomer { customerRepository.customer(customer.customerId) }
                }
            },
            ::handleAction, { customer ->
                order.open(customer, customerType(customer))
            },
            {
                // After the renderer finishes, the header pin and the paging check run again on
                // the new list height.
                listHost.post {
                    syncHeaderScrollState(); loadNextPage()
                }
            },
            ::customerType, { customer ->
                categories(customerType(customer)).customerCategoryName(customer.categoryId)
            },
            expandedIds, browse.query
        ) { customer ->
            if (!expandedIds.add(customer.customerId)) expandedIds.remove(customer.customerId)
            renderList()
        }
    }

    // The bar gets the selection size, a "scrolled past 80dp" flag for its scroll-to-top action,
    // the group count (group screen only), and the visible row count.
    private fun renderBottomActions() {
        selectionBar.render(
            selectedIds.size,
            scroll.scrollY > dp(this, 80),
            if (browse.screen == CustomerBrowseScreen.GROUP) groupCustomerCount() else null,
            visibleCustomers().size
        )
    }

    // The count for the open group comes from the directory summary of its type. A category absent
    // from the counts shows 0, and unknown counts show "—".
    private fun groupCustomerCount(): String {
        if (!dataLoaded) return "—"
        val summary = pages.getValue(browse.type).summary
        val counts = summary.directoryCounts(browse.section) ?: return "—"
        return (counts[browse.categoryId] ?: 0).toString()
    }

    private fun renderStatus() {
        val hasMore = browse.visibleTypes(readableTypes).any(server::hasMore)
        // The status row is visible while anything is pending, failed or still pageable. It is
        // disabled during loads, so taps cannot start a second one.
        status.isVisible = loading || failed || loadingMore || hasMore
        status.setText(
            when {
                loading || loadingMore -> R.string.customer_browse_loading
                failed -> R.string.customer_browse_retry
                else -> R.string.customer_browse_more
            }
        )
        status.isEnabled = !loading && !loadingMore
    }

    // Rows of all visible types, delivery and purchase in the order the browse state returns them.
    private fun visibleCustomers(): List<CustomerSummary> =
        browse.visibleTypes(readableTypes).flatMap { pages.getValue(it).customers }

    // Throws if the id was never recorded, which holds only if every row reached the list through
    // a path that fills `knownTypes`.
    fun customerType(customer: CustomerSummary): CustomerBusinessType =
        checkNotNull(knownTypes[customer.customerId])

    // Selection is restricted to one business type. In the all-types search, the first tap narrows
    // the scope to that customer's type, and a tap on another type clears the previous selection.
    fun toggleSelection(customer: CustomerSummary) {
        val type = customerType(customer)
        if (browse.screen == CustomerBrowseScreen.SEARCH && browse.searchType == null) {
            browse.selectSearchType(type)
        }
        if (selectedIds.any { knownTypes[it] != type }) selectedIds.clear()
        if (!selectedIds.add(customer.customerId)) selectedIds.remove(customer.customerId)
        renderPage()
    }

    // Refuses in the all-types search when several types are readable, because that would select
    // customers of both types at once.
    fun selectAll() {
        if (
            browse.screen == CustomerBrowseScreen.SEARCH &&
            browse.searchType == null &&
            readableTypes.size > 1
        ) {
            onFlashMessage(R.string.customer_browse_single_type, MessageType.TIP)
            return
        }
        selectedIds += visibleCustomers().map { it.customerId }
        renderList()
    }

    fun clearSelection() {
        selectedIds.clear()
        renderList()
    }

    // Routes a card action with the customer's type, its category name, and the names of every
    // other loaded customer of that type.
    fun handleAction(
        customer: CustomerSummary,
        action: CustomerCardAction
    ) {
        val type = customerType(customer)
        actions.handle(
            customer, action, type,
            categories(type).customerCategoryName(customer.categoryId),
            pages.getValue(type).customers
                .filterNot { it.customerId == customer.customerId }
                .mapTo(mutableSetOf()) { it.customerName }
        )
    }

    // Entry point for both the full creation page and the quick task picker. Without a requested
    // type, it may first ask for one and then call itself again with every argument unchanged.
    fun showNewCustomerDialog(
        requestedType: CustomerBusinessType? = null,
        onCreated: (CustomerSummary) -> Unit = {},
        contactRequired: Boolean = false,
        simpleProfile: Boolean = false,
        prepareCreated: (
            suspend (StoreCustomerDetail, String?) -> StoreCustomerDetail
        )? = null,
        onTaskOnlyCreated: () -> Unit = {},
        onTaskPromoted: (String) -> Unit = {},
        onLocate: (String) -> Unit = {},
        quickEntry: Boolean = false
    ) {
        if (released) return
        // The type is asked for only when it is ambiguous: several readable types, on the
        // directory or an all-types search, and no type supplied.
        if (
            requestedType == null &&
            readableTypes.size > 1 &&
            (browse.screen == CustomerBrowseScreen.DIRECTORY ||
                (browse.screen == CustomerBrowseScreen.SEARCH &&
                    browse.searchType == null))
        ) {
            showCustomerTypeSelection { type ->
                showNewCustomerDialog(
                    type,
                    onCreated,
                    contactRequired,
                    simpleProfile,
                    prepareCreated,
                    onTaskOnlyCreated,
                    onTaskPromoted,
                    onLocate,
                    quickEntry
                )
            }
            return
        }
        // Type priority: the explicit request, then the search scope, then the browsing type.
        val type = requestedType ?: browse.searchType ?: browse.type
        // New customers go into the open group only when no type was forced. Otherwise they start
        // "ungrouped".
        val categoryId = if (
            requestedType == null && browse.screen == CustomerBrowseScreen.GROUP
        ) {
            customerAssignmentCategoryId(browse.categoryId)
        } else "ungrouped"
        val creationPolicy = customerCreationPolicy(
            employeeAccess, activeStoreId, type, categoryId.toServerGroupIdOrNull(type)
        )
        if (!creationPolicy.canCreate) {
            onFlashMessage(R.string.customer_create_permission_required, MessageType.WARNING)
            return
        }
        if (simpleProfile || prepareCreated != null) {
            quickCreator.show(
                type, categoryId.toServerGroupIdOrNull(type), categories(type).customerCategoryName(categoryId),
                pages.getValue(type).customers.mapTo(mutableSetOf()) { it.customerName },
                onCreated, contactRequired, simpleProfile, prepareCreated, onTaskOnlyCreated = onTaskOnlyCreated
            )
            return
        }
        if (!quickEntry) {
            onCreateCustomerPage(
                CustomerPageCreationRequest(
                    type = type,
                    groupId = categoryId.toServerGroupIdOrNull(type),
                    names = pages.getValue(type).customers
                        .mapTo(mutableSetOf()) { it.customerName },
                    canManage = creationPolicy.canManage,
                    contactRequired = contactRequired && type != CustomerBusinessType.PURCHASE,
                    onCreated = { created ->
                        updateCustomer(type, created, !pages.getValue(type).customers.any {
                            it.customerId == created.customerId
                        })
                        onCreated(created)
                    },
                    searchEntry = true,
                    onTaskChanged = {
                        server.quickTaskCompleted()
                        refreshCustomerTaskSnapshots()
                    },
                    onLocate = { customerId ->
                        onLocateQuickCustomer(type, customerId)
                    }
                )
            )
            return
        }
        // The quick path uses the picker. Completing a task-only entry notifies the server
        // coordinator and schedules a task refresh.
        quickCreate.show(
            type,
            onLocate,
            onTaskPromoted
        ) {
            server.quickTaskCompleted()
            onTaskOnlyCreated()
            refreshCustomerTaskSnapshots()
        }
    }

    // Asks the user to pick a business type. With exactly one readable type, the callback runs
    // immediately and no sheet is shown.
    private fun showCustomerTypeSelection(onSelected: (CustomerBusinessType) -> Unit) {
        if (
            released ||
            !isShown ||
            quickCreate.isShowing ||
            newCustomerTypeSheet != null
        ) return
        // 没有可读业务线时不弹出选择。
        if (readableTypes.isEmpty()) return
        if (readableTypes.size == 1) {
            onSelected(readableTypes.single())
            return
        }
        // 弹出时固定当前可选业务线的快照。
        val allowedTypes = readableTypes.toList()
        val sheet = CustomerTypeSelectionSheet(
            context,
            allowedTypes,
            onBottomSafeAreaVisibilityChanged,
            { type ->
                // 选择后再次确认页面可见且该业务线在当前权限下仍可读。
                if (!released && isShown && type in customerPageBusinessTypes(employeeAccess, activeStoreId)) {
                    onSelected(type)
                }
            },
            { newCustomerTypeSheet = null }
        )
        sheet.open()
        // Assigned after `open`. The dismiss callback clears it, and the guards above use it to
        // block a second sheet.
        newCustomerTypeSheet = sheet
    }

    // Merges one customer into its type's snapshot, then re-filters the result against the current
    // ordering, so an edit that no longer matches the group, search or today-task filter drops out
    // of view.
    private fun updateCustomer(
        type: CustomerBusinessType,
        customer: CustomerSummary,
        added: Boolean
    ) {
        knownTypes[customer.customerId] = type
        val current = pages.getValue(type)
        val updated = LoadedCustomerPage(current.customers, current.summary).upsert(
            type, customer, added
        )
        val ordering = browse.ordering(type)
        // A row stays only if it matches the group filter, its name contains the search text
        // (case-insensitive), and, with a task filter, its pending task is scheduled on the
        // summary's today date. With a null date and an active task filter, every row is excluded.
        val customers = updated.customers.filter { item ->
            (ordering.group.isEmpty() || item.categoryId == browse.categoryId) &&
                item.customerName.contains(ordering.search, ignoreCase = true) &&
                (ordering.taskFilter.isEmpty() ||
                    current.summary.todayTaskDate?.let { date ->
                        val scheduledDate = if (type == CustomerBusinessType.DELIVERY) {
                            item.pendingDeliveryTask?.scheduledDate
                        } else item.pendingPurchaseTask?.scheduledDate
                        scheduledDate == date
                    } == true)
        }
        // The summary from `upsert` replaces the old one, so counts follow the change without a
        // reload.
        pages[type] = current.copy(customers = customers, summary = updated.summary)
        renderPage()
        refreshCustomerTaskSnapshots()
    }

    // Drops the customer from its type's rows and summary, and from selection, expansion and the
    // type map, so no stale id survives.
    fun removeCustomer(type: CustomerBusinessType, customerId: String) {
        val current = pages.getValue(type)
        val updated = LoadedCustomerPage(current.customers, current.summary).remove(
            type, customerId
        )
        pages[type] = current.copy(customers = updated.customers, summary = updated.summary)
        selectedIds.remove(customerId); expandedIds.remove(customerId)
        knownTypes.remove(customerId)
        renderPage()
        refreshCustomerTaskSnapshots()
    }

    // Ignored when the employee may not browse that customer. `valueOf` throws for a
    // `customerType` string that matches no enum name.
    fun applyExternalCustomerUpdate(customer: StoreCustomerSummary) {
        if (!employeeAccess.canBrowseCustomer(customer, activeStoreId)) return
        updateCustomer(
            CustomerBusinessType.valueOf(customer.customerType),
            customer.toCustomerSummary(),
            added = false
        )
    }

    // Searches every type's loaded rows, because the business type of an id is only known once the
    // row is loaded.
    fun openCustomerDetails(customerId: String) {
        val customer = pages.values.asSequence()
            .flatMap { it.customers.asSequence() }
            .firstOrNull { it.customerId == customerId }
        if (customer == null) {
            // 客户尚未加载时无法确定业务线，只提示加载失败。
            onFlashMessage(R.string.customer_load_failed, MessageType.ERROR)
            return
        }
        handleAction(customer, CustomerCardAction.VIEW)
    }

    // Categories are rebuilt from the group state on each call, so they always reflect the latest
    // `applyGroupManagementState` or directory payload.
    private fun categories(type: CustomerBusinessType): List<CustomerCategory> =
        groupState.toCustomerCategories(context, type)

    // Full-width child params with 8dp side and top margins. The height defaults to wrap content.
    private fun inset(height: Int = -2): LayoutParams = LayoutParams(-1, height).apply {
        marginStart = dp(this@CustomerPageView, 8)
        marginEnd = dp(this@CustomerPageView, 8)
        topMargin = dp(this@CustomerPageView, 8)
    }
    // The scroll limit ends at the lowest meaningful child: the status row if shown, otherwise the
    // directory header or the list. It excludes the area covered by the selection bar, adds the
    // header collapse, and is clamped to 0.
    fun maximumScroll(): Int {
        if (!isLaidOut) return 0
        val contentBottom = when {
            status.isVisible -> status.bottom
            browse.screen == CustomerBrowseScreen.DIRECTORY -> headerHost.bottom
            else -> listHost.bottom
        }
        val safeBottom = contentBottom - selectionBar.safeContentBottom(height)
        return (safeBottom + headerConsumed).coerceAtLeast(0)
    }
    // Re-pins the header immediately, because a programmatic scroll may not report its change
    // before the next frame.
    fun scrollToTop() {
        scroll.scrollTo(0, 0)
        syncHeaderScrollState()
    }
    // Opens statistics with summaries only after the first load (null before). Group counts are
    // empty in that case too.
    fun showStatistics() {
        if (released || !isAttachedToWindow || !isShown || readableTypes.isEmpty()) return
        statisticsSheet.open(
            pages.getValue(CustomerBusinessType.DELIVERY)
                .summary.takeIf { dataLoaded },
            pages.getValue(CustomerBusinessType.PURCHASE)
                .summary.takeIf { dataLoaded },
            readableTypes,
            loading,
            failed,
            statisticsGroupCounts(),
            ::refreshData
        )
    }

    // Called from each render, so an open statistics sheet follows loading, failure and count
    // changes.
    private fun updateStatisticsSheet() {
        statisticsSheet.update(
            pages.getValue(CustomerBusinessType.DELIVERY)
                .summary.takeIf { dataLoaded },
            pages.getValue(CustomerBusinessType.PURCHASE)
                .summary.takeIf { dataLoaded },
            readableTypes,
            loading,
            failed,
            statisticsGroupCounts(),
            ::refreshData
        )
    }

    // Number of groups per readable type, or empty before the first load.
    private fun statisticsGroupCounts(): Map<CustomerBusinessType, Int> = if (!dataLoaded) {
        emptyMap()
    } else {
        readableTypes.associateWith { type -> groupState.groupsFor(type).size }
    }

    // The flag is set first, so guards in posted runnables and callbacks see it. Pending debounces
    // are removed, and every collaborator releases its own resources.
    fun release() {
        released = true
        removeCallbacks(delayedSearch)
        removeCallbacks(delayedRefresh)
        statisticsSheet.dismiss()
        newCustomerTypeSheet?.dismiss()
        newCustomerTypeSheet = null
        navigation.release()
        order.release()
        quickCreate.release()
        quickCreator.release()
        actions.release()
        batch.release()
        server.release()
        renderer.release()
    }
}
