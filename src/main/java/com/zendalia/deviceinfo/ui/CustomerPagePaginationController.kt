/*
 * Loads further customer pages for each business type as the list nears its bottom. A load starts
 * only when distance can be measured, the coordinator reports more pages, and the remaining
 * distance is within the threshold, unless continuation is forced. In-flight types are tracked so
 * each type runs at most one load. After a load finishes, the check runs again after layout, so
 * short pages keep loading until the list fills. The loading indicator always reflects only the
 * currently selected type.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPagePaginationController(
    private val serverCoordinator: CustomerPageServerCoordinator,
    private val selectedType: () -> CustomerBusinessType,
    private val canMeasureDistance: () -> Boolean,
    private val remainingDistance: () -> Int,
    private val loadThreshold: () -> Int,
    private val forceContinuation: () -> Boolean,
    private val onPageLoaded: (CustomerBusinessType, CustomerPageSnapshot) -> Unit,
    private val onLoadingVisibilityChanged: (Boolean) -> Unit,
    private val scheduleAfterLayout: (() -> Unit) -> Unit,
) {
    /**
     * This set can hold several types when the user switches type while an earlier load is still
     * running.
     */
    private val loadingTypes = linkedSetOf<CustomerBusinessType>()

    /**
     * Call this after the selected type changes, so the indicator matches the new type's loading
     * state before the distance check runs again.
     */
    fun syncSelectedType() {
        onLoadingVisibilityChanged(loadingTypes.contains(selectedType()))
        scheduleAfterLayout(::loadIfNearBottom)
    }

    fun loadIfNearBottom() {
        val type = selectedType()
        if (!canMeasureDistance() || loadingTypes.contains(type) || !serverCoordinator.hasMore(type)) return
        if (!forceContinuation() && remainingDistance() > loadThreshold()) return
        // The type is marked before loadNext is called, so a repeated check cannot start a second
        // load for the same type.
        loadingTypes += type
        onLoadingVisibilityChanged(true)
        val started = serverCoordinator.loadNext(
            type = type,
            onLoaded = { onPageLoaded(type, it) },
            onFinished = {
                loadingTypes -= type
                if (selectedType() == type) {
                    // A load for a type that is no longer selected only clears its mark, leaving
                    // the current type's indicator alone.
                    onLoadingVisibilityChanged(false)
                    scheduleAfterLayout(::loadIfNearBottom)
                }
            },
        )
        // If the coordinator did not start a load, the mark is undone and the indicator hidden, so
        // a later check can try again.
        if (!started) {
            loadingTypes -= type
            onLoadingVisibilityChanged(false)
        }
    }
}
