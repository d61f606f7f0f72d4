/*
 * Keeps a LinearLayout of customer cards in step with the latest customer list, adding and
 * updating the card views a few at a time on animation frames. submit removes cards whose
 * customers are gone, stores the new list as the pending work and resets the cursor to the start.
 * renderNextFrame then walks that list from nextIndex, moves any card that is in the wrong place
 * and rebinds only cards whose state changed. It posts itself again until the whole list has been
 * checked, then runs the callbacks. Frame work stops while the host is detached, while inactive
 * and after release.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/** Binds customer cards into a host layout incrementally across animation frames. */
internal class CustomerCardListRenderer(
    private val context: Context,
    private val host: LinearLayout
) {
    /**
     * Card views keyed by customerId, reused across submissions so an unchanged customer keeps its
     * view.
     */
    private val renderedCards = mutableMapOf<String, RenderedCard>()
    private var pending: Submission? = null
    /**
     * Cursor into pending.cards; the cards before it have already been checked during the current
     * submission.
     */
    private var nextIndex = 0
    /**
     * Guards against posting frame twice; cancelFrame resets it so a later scheduleFrame can post
     * again.
     */
    private var scheduled = false
    private var active = true
    private var released = false
    private var emptyView: View? = null
    /**
     * Which empty-state variant is on screen, or null when none is shown.
     */
    private var emptySearchState: Boolean? = null
    private var afterRender: (() -> Unit)? = null
    private val frame = Runnable { renderNextFrame() }
    private val attachmentListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
            scheduleFrame()
        }

        override fun onViewDetachedFromWindow(view: View) {
            // A detached host gets no frames, so the posted callback is dropped; attaching
            // schedules it again.
            cancelFrame()
        }
    }

    init {
        host.addOnAttachStateChangeListener(attachmentListener)
    }

    /** Reports whether a staged card list is still being applied. */
    val isRendering: Boolean
        get() = pending != null

    /** Pauses or resumes frame work. */
    fun setActive(value: Boolean) {
        active = value
        if (value) scheduleFrame() else cancelFrame()
    }

    /**
     * Only one deferred action is held, so a second call before rendering finishes replaces the
     * first, and submit discards it.
     */
    fun whenRendered(action: () -> Unit) {
        if (isRendering) {
            afterRender = action
        } else {
            action()
        }
    }

    /** Aligns retained cards with a complete submission and starts bounded binding. */
    fun submit(
        customers: List<CustomerSummary>,
        businessType: CustomerBusinessType,
        searchActive: Boolean,
        categoryName: (String) -> String,
        selectedIds: Set<String>,
        onSelectionClick: (CustomerSummary) -> Unit,
        onLocationClick: (CustomerSummary) -> Unit,
        onActionClick: (CustomerSummary, CustomerCardAction) -> Unit,
        onOrderClick: (CustomerSummary) -> Unit = {},
        onRendered: () -> Unit = {},
        typeForCustomer: (CustomerSummary) -> CustomerBusinessType = { businessType },
        categoryForCustomer: (CustomerSummary) -> String = { categoryName(it.categoryId) },
        expandedIds: Set<String> = emptySet(),
        query: String = "",
        onExpansionClick: (CustomerSummary) -> Unit = {}
    ) {
        if (released) return
        cancelFrame()
        // An action waiting on the previous submission is dropped, not run against the new one.
        afterRender = null
        val customerIds = customers.mapTo(mutableSetOf(), CustomerSummary::customerId)
        // filterNot copies the keys into a list first, so removing from renderedCards during
        // forEach is allowed.
        renderedCards.keys
            .filterNot { it in customerIds }
            .forEach { id -> renderedCards.remove(id)?.let { host.removeView(it.view) } }
        // An empty list finishes at once: no frame is posted and onRendered runs before submit
        // returns.
        if (customers.isEmpty()) {
            pending = null
            showEmptyState(searchActive)
            onRendered()
            return
        }
        removeEmptyState()
        val cardStates = customers.map { customer ->
            CardState(
                customer = customer,
                businessType = typeForCustomer(customer),
                categoryName = categoryForCustomer(customer),
                selected = customer.customerId in selectedIds,
                expanded = customer.customerId in expandedIds,
                query = query
            )
        }
        pending = Submission(
            cards = cardStates,
            onSelectionClick = onSelectionClick,
            onLocationClick = onLocationClick,
            onActionClick = onActionClick,
            onOrderClick = onOrderClick,
            onRendered = onRendered,
            onExpansionClick = onExpansionClick
        )
        // Scanning restarts at 0 because retained cards may now belong at different positions.
        nextIndex = 0
        scheduleFrame()
    }

    private fun renderNextFrame() {
        scheduled = false
        val submission = pending ?: return
        // Returns without posting again; the attach listener or setActive(true) restarts the work.
        if (!active || released || !host.isAttachedToWindow) return
        val start = SystemClock.uptimeMillis()
        var changed = 0
        // A do-while always handles at least one card per frame, so the list keeps advancing even
        // when the time budget is already spent.
        do {
            val cardState = submission.cards[nextIndex]
            val rendered = renderedCards.getOrPut(cardState.customer.customerId) {
                RenderedCard(CustomerInlineCard(context))
            }
            val margins = rendered.view.layoutParams as? LinearLayout.LayoutParams
            // Cards that need no change do not count toward ROWS_PER_FRAME, so only the time
            // budget limits how many are scanned. Example: with 10 cards where only positions 0, 1
            // and 5 changed, the first frame stops after index 1, and the next frame scans from 2
            // onward and rebinds 5.
            val needsAttach = rendered.state != cardState ||
                host.getChildAt(nextIndex) != rendered.view ||
                margins?.topMargin != 0
            if (needsAttach) {
                placeCard(rendered.view, nextIndex)
                bindChangedCard(rendered, cardState, submission)
                changed += 1
            }
            nextIndex += 1
        } while (nextIndex < submission.cards.size && changed < ROWS_PER_FRAME && SystemClock.uptimeMillis() - start < FRAME_BUDGET_MS)
        // Cards remain, so the next frame is posted and the callbacks wait.
        if (nextIndex < submission.cards.size) {
            scheduleFrame()
            return
        }
        // pending is cleared before the callbacks, so isRendering is already false while they run;
        // onRendered runs before any whenRendered action.
        pending = null
        val next = afterRender
        afterRender = null
        submission.onRendered()
        next?.invoke()
    }

    private fun bindChangedCard(
        rendered: RenderedCard,
        cardState: CardState,
        submission: Submission
    ) {
        if (rendered.state == cardState) return
        val previous = rendered.state
        // When only the selection flag differs, the cheaper updateSelection is used. Example:
        // previous selected=false, new selected=true, all else equal: copy(selected=true) equals
        // the new state.
        if (previous?.copy(selected = cardState.selected) == cardState) {
            rendered.view.updateSelection(cardState.selected)
        } else {
            rendered.view.bind(
                customer = cardState.customer,
                type = cardState.businessType,
                category = cardState.categoryName,
                selected = cardState.selected,
                expanded = cardState.expanded,
                query = cardState.query,
                onSelect = submission.onSelectionClick,
                onLocation = submission.onLocationClick,
                onAction = { action -> submission.onActionClick(cardState.customer, action) },
                onOrder = submission.onOrderClick,
                onExpand = submission.onExpansionClick
            )
        }
        rendered.state = cardState
    }

    private fun scheduleFrame() {
        // Posting happens only when work is pending and the host can draw; the other paths
        // reschedule once these conditions hold.
        if (scheduled || released || !active || pending == null || !host.isAttachedToWindow) return
        scheduled = true
        host.postOnAnimation(frame)
    }

    private fun cancelFrame() {
        host.removeCallbacks(frame)
        scheduled = false
    }

    /**
     * After release, submit returns at once. The card views stay in host but are no longer
     * tracked.
     */
    fun release() {
        released = true
        cancelFrame()
        pending = null
        afterRender = null
        host.removeOnAttachStateChangeListener(attachmentListener)
        renderedCards.clear()
    }

    private fun placeCard(card: CustomerInlineCard, index: Int) {
        val spacing = 0
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = spacing
        }
        // A card already at the right index keeps its position and only gets new layout params if
        // its margin differs.
        if (host.getChildAt(index) === card) {
            val currentParams = card.layoutParams as? LinearLayout.LayoutParams
            if (currentParams?.topMargin != spacing) {
                card.layoutParams = params
            }
            return
        }
        // The card is removed from its old position first so addView can insert it at index; the
        // views after it shift along.
        if (card.parent === host) host.removeView(card)
        host.addView(card, index, params)
    }

    private fun showEmptyState(searchActive: Boolean) {
        // The existing empty view is kept when it already shows the same search/non-search
        // variant.
        if (emptyView != null && emptySearchState == searchActive) return
        removeEmptyState()
        val created = CustomerEmptyStateView.create(context, searchActive)
        val size = context.dp(64)
        host.addView(
            created,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
        )
        emptyView = created
        emptySearchState = searchActive
    }

    private fun removeEmptyState() {
        emptyView?.let(host::removeView)
        emptyView = null
        emptySearchState = null
    }

    /**
     * The state is null until the first bind, so a new card always counts as changed.
     */
    private data class RenderedCard(
        val view: CustomerInlineCard,
        var state: CardState? = null
    )

    /**
     * Compared with == to detect changes, so a difference in any field, including query, leads to
     * a rebind.
     */
    private data class CardState(
        val customer: CustomerSummary,
        val businessType: CustomerBusinessType,
        val categoryName: String,
        val selected: Boolean,
        val expanded: Boolean,
        val query: String
    )

    private data class Submission(
        val cards: List<CardState>,
        val onSelectionClick: (CustomerSummary) -> Unit,
        val onLocationClick: (CustomerSummary) -> Unit,
        val onActionClick: (CustomerSummary, CustomerCardAction) -> Unit,
        val onOrderClick: (CustomerSummary) -> Unit,
        val onRendered: () -> Unit,
        val onExpansionClick: (CustomerSummary) -> Unit
    )

    private companion object {
        /**
         * Each frame stops after 4 ms of work or after two changed cards, whichever comes first.
         */
        const val FRAME_BUDGET_MS = 4L
        const val ROWS_PER_FRAME = 2
    }
}
