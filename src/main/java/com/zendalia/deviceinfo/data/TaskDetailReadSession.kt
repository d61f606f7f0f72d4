/*
 * Decides whether two reads of a task detail show the same thing. Review summaries are compared by
 * presentation and the rest of the header exactly, then the page contents are compared with
 * cursors blanked.
 */
package com.zendalia.deviceinfo.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// 判断两次读取的任务详情在展示内容上是否一致。
internal fun sameTaskDetailPresentation(
  first: TaskDetailPageData,
  next: TaskDetailPageData
): Boolean {
  val firstHeader = first.header
  val nextHeader = next.header
  // When only one summary is null, plain equality makes the comparison fail.
  val sameReviewSummary = if (firstHeader?.reviewSummary != null && nextHeader?.reviewSummary != null) {
    firstHeader.reviewSummary.samePresentation(nextHeader.reviewSummary)
  } else {
    firstHeader?.reviewSummary == nextHeader?.reviewSummary
  }
  // 核对摘要按展示比较；表头其余字段必须完全一致。
  if (
    !sameReviewSummary ||
    firstHeader?.copy(reviewSummary = null) != nextHeader?.copy(reviewSummary = null)
  ) {
    return false
  }
  // 页面内容在忽略分页游标后比较。
  return visiblePresentation(first) == visiblePresentation(next)
}

// 清空分页游标和表头，只保留用于比较的页面内容。
private fun visiblePresentation(data: TaskDetailPageData): TaskDetailPageData {
  val delivery = data.delivery
  val purchase = data.purchase
  return data.copy(
    nextCursor = "",
    header = null,
    delivery = delivery?.copy(nextCursor = ""),
    purchase = purchase?.copy(nextCursor = "")
  )
}

/*
 * Loads task-detail data page by page for one tab at a time, running each read in the given
 * coroutine scope and reporting results through the constructor callbacks. refresh and loadMore go
 * through startRead, which cancels any running read and either replaces the stored page (empty
 * cursor) or merges the next page onto it. refreshSilently reloads as many pages as are already
 * loaded without clearing anything, and reports only what changed. Every read checks the shared
 * generation counter and the tab before writing state, so only the newest read or pause takes
 * effect. Completion callbacks queue up and all fire once, with the outcome of whichever read ends
 * last.
 */
internal class TaskDetailReadSession(
    private val scope: CoroutineScope,
    initial: TaskDetailPageData?,
    initialTab: String,
    private val load: suspend (tab: String, cursor: String) -> TaskDetailPageData,
    private val onPage: (TaskDetailPageData, replaced: Boolean) -> Unit,
    private val onClear: () -> Unit,
    private val onState: (loading: Boolean, failed: Boolean, hasNextPage: Boolean) -> Unit,
    private val onError: (Exception) -> Unit,
    private val onSilentError: (Exception) -> Unit = onError,
    private val onReadStatus: (active: Boolean, failed: Boolean) -> Unit = { _, _ -> },
) {
    private var page = initial
    private var currentTab = initialTab
    // Counts the pages merged into page, so a silent reload can fetch the same number and keep the
    // list the same length.
    private var loadedPages = if (initial == null) 0 else 1
    private var failed = false
    private var loading = false
    private var silent = false
    private var job: Job? = null
    // Bumped on every new read so that results of superseded reads are ignored.
    private var generation = 0L
    private val callbacks = mutableListOf<(Boolean) -> Unit>()

    internal val isSilentRefreshing: Boolean get() = silent

    fun refresh(tab: String = currentTab, onFinished: (Boolean) -> Unit = {}) {
        callbacks += onFinished
        // A tab change drops the stored page and clears the UI before reading from the first page;
        // on the same tab the old page stays shown until it is replaced.
        if (tab != currentTab) {
            currentTab = tab
            page = null
            loadedPages = 0
            onClear()
        }
        startRead(cursor = "")
    }

    fun loadMore() {
        // Only a visible read blocks this; a silent read gets cancelled by startRead, and the
        // bumped generation discards its result.
        if (loading && !silent) return
        // After a failure, loading more restarts from the first page instead of retrying the
        // failed cursor.
        if (failed) {
            refresh()
            return
        }
        val cursor = page?.nextCursor.orEmpty()
        if (cursor.isNotEmpty()) startRead(cursor)
    }

    private fun startRead(cursor: String) {
        val ticket = ++generation
        job?.cancel()
        val tab = currentTab
        loading = true
        failed = false
        silent = false
        onReadStatus(true, false)
        // Uses the page already shown, so the next-page indicator stays as it was while loading.
        onState(true, false, hasNextPage(page))
        job = scope.launch {
            var success = false
            try {
                val next = load(tab, cursor)
                if (ticket != generation || tab != currentTab) return@launch
                // A non-empty cursor came from the stored page, and any tab change since would
                // have failed the check above, so page is present here.
                val merged = if (cursor.isEmpty()) next else mergeTaskDetailPages(requireNotNull(page), next)
                page = merged
                // Example: with two pages loaded, a successful loadMore makes this 3, and a
                // refresh resets it to 1.
                loadedPages = if (cursor.isEmpty()) 1 else loadedPages + 1
                onPage(merged, cursor.isEmpty())
                success = true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (ticket == generation) {
                    failed = true
                    onError(error)
                }
            } finally {
                // A superseded read leaves loading and the callbacks to its successor, which later
                // fires the callbacks queued before it.
                if (ticket == generation) {
                    loading = false
                    job = null
                    onState(false, failed, hasNextPage(page))
                    onReadStatus(false, failed)
                    finish(success)
                }
            }
        }
    }

    fun refreshSilently(onFinished: (Boolean) -> Unit = {}) {
        // When this returns early, onFinished is not queued and is never called.
        if (loading) return
        callbacks += onFinished
        val ticket = ++generation
        val tab = currentTab
        val previous = page
        // Example: with loadedPages 3, the loop fetches up to 3 pages, stopping sooner once a page
        // has no nextCursor.
        val pageLimit = loadedPages.coerceAtLeast(1)
        val previousFailed = failed
        loading = true
        silent = true
        onReadStatus(true, false)
        job = scope.launch {
            var success = false
            try {
                var nextPage = load(tab, "")
                var loaded = 1
                while (loaded < pageLimit && !nextPage.nextCursor.isNullOrEmpty()) {
                    // Checking between fetches stops further requests as soon as this read is
                    // superseded.
                    if (ticket != generation || tab != currentTab) return@launch
                    nextPage = mergeTaskDetailPages(
                        nextPage,
                        load(tab, nextPage.nextCursor),
                    )
                    loaded += 1
                }
                if (ticket != generation || tab != currentTab) return@launch
                page = nextPage
                loadedPages = loaded
                failed = false
                // An unchanged reload causes no redraw.
                if (previous == null || !sameTaskDetailPresentation(previous, nextPage)) {
                    onPage(nextPage, true)
                }
                if (
                    previousFailed ||
                    previous == null ||
                    hasNextPage(previous) != hasNextPage(nextPage)
                ) {
                    onState(false, false, hasNextPage(nextPage))
                }
                success = true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A silent error leaves page and failed unchanged.
                if (ticket == generation) onSilentError(error)
            } finally {
                if (ticket == generation) {
                    loading = false
                    silent = false
                    job = null
                    onReadStatus(false, !success)
                    finish(success)
                }
            }
        }
    }

    fun pause() {
        // Invalidates any in-flight read, so its result, error and finally block are all ignored,
        // then resets the flags here and fails every queued callback.
        generation += 1
        job?.cancel()
        job = null
        if (loading && !silent) onState(false, failed, hasNextPage(page))
        loading = false
        silent = false
        onReadStatus(false, false)
        finish(success = false)
    }

    private fun hasNextPage(page: TaskDetailPageData?): Boolean =
        page?.nextCursor?.isNotEmpty() == true

    private fun finish(success: Boolean) {
        // Copying and clearing first means a callback that starts a new read queues into an empty
        // list and is not called in this pass.
        val current = callbacks.toList()
        callbacks.clear()
        current.forEach { it(success) }
    }
}
