/*
 * Shows a searchable, category-filtered, paged list of tutorials for one account and store, and a
 * detail page with a video player and full text for one tutorial. The home view is built once in
 * onCreate and reused, while the detail view is rebuilt each time it opens. List and detail loads
 * each run as the single coroutine in job and take a ticket from generation; navigation, pausing
 * and search edits bump generation so late results are dropped. While key is non-null the list
 * loader refuses to run and onResume reopens the detail. Completion state from a cached store is
 * overlaid onto every fetched item and pushed to the server by a single-flight flush.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.TutorialCategory
import com.zendalia.deviceinfo.data.network.TutorialCompletionStore
import com.zendalia.deviceinfo.data.network.TutorialItem
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.BackNavigationHandler
import com.zendalia.deviceinfo.ui.BusinessVisualStyle
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.FocusedInputAwareScrollView
import com.zendalia.deviceinfo.ui.SlidingSelectionBar
import com.zendalia.deviceinfo.ui.SlidingSelectionOption
import com.zendalia.deviceinfo.ui.TutorialVideoPlayerView
import com.zendalia.deviceinfo.ui.applyStatusBarStyle
import com.zendalia.deviceinfo.ui.dp
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class TutorialsActivity : Activity() {
    private lateinit var page: DetailPageView
    /**
     * SupervisorJob keeps one failed child, such as a completion flush, from cancelling the
     * loaders. Main.immediate lets results touch views directly, and onDestroy cancels everything
     * here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Built lazily, so it first exists when register() runs in onCreate, with leave as its back
     * action.
     */
    private val back: BackNavigationHandler by lazy { BackNavigationHandler(this, { true }, ::leave) }
    /**
     * True only between onResume and onPause; loaders and the video completion callback check it
     * before touching views or recording progress.
     */
    private var active = false
    /**
     * account and store come from the intent; an empty value is filled from the session by the
     * first verifyIdentity, and every later response must match both.
     */
    private var account = ""
    private var store = ""
    /**
     * Non-null while a detail page is open, holding the key it shows; load() does nothing while it
     * is set.
     */
    private var key: String? = null
    // generation is bumped to invalidate results of in-flight loads
    private var selected = ""; private var query = ""; private var cursor = ""; private var generation = 0
    private var job: Job? = null
    /**
     * Categories from the latest accepted response; an appended page must report the same list or
     * it is rejected.
     */
    private var categories: List<TutorialCategory> = emptyList()
    /**
     * Accumulated rows across pages, kept free of duplicate tutorialKey values.
     */
    private val items = mutableListOf<TutorialItem>()
    private var completionStore: TutorialCompletionStore? = null
    /**
     * Handle of the running flush, so at most one flush runs at a time.
     */
    private var completionJob: Job? = null

    private lateinit var home: LinearLayout
    private lateinit var search: EditText
    private lateinit var categoriesHost: LinearLayout
    private lateinit var results: LinearLayout
    private lateinit var scroll: FocusedInputAwareScrollView
    private var categoryBar: SlidingSelectionBar<String>? = null
    /**
     * The list the bar was last built from, so an unchanged list only moves the selection instead
     * of rebuilding the bar.
     */
    private var renderedCategories: List<TutorialCategory> = emptyList()
    private var video: TutorialVideoPlayerView? = null
    private var completionBadge: TextView? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        account = intent.getStringExtra("accountId").orEmpty()
        store = intent.getStringExtra("storeId").orEmpty()
        page = DetailPageView(this).apply { setBackgroundColor(getColor(R.color.delivery_header_background)) }
        AuthDetailNavigationBarStyle(window).setActive(true)
        applyStatusBarStyle(getColor(R.color.delivery_header_background), false)
        setContentView(page)
        // Insets can arrive before buildHome has set scroll, hence the isInitialized guard.
        page.observeAuthSafeInsets(update = { left, top, right, bottom ->
            page.setPadding(left, top, right, bottom)
            if (::scroll.isInitialized) scroll.ensureFocusedInputVisible()
        })
        back.register()
        // buildHome must run before showHome, which hands home to the page.
        buildHome()
        showHome()
    }

    override fun onResume() {
        super.onResume()
        active = true
        // Resuming reopens the detail that was showing, or reloads the list from the first page;
        // onPause already dropped any in-flight result.
        key?.let(::loadDetail) ?: load(append = false)
    }

    override fun onPause() {
        active = false
        // Bumping generation and cancelling means a load that returns while paused is ignored, and
        // onResume starts it again.
        generation++
        job?.cancel()
        video?.stop()
        super.onPause()
    }

    override fun onDestroy() {
        scope.cancel()
        video?.release()
        super.onDestroy()
    }

    private fun buildHome() {
        home = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        search = EditText(this).apply {
            hint = "搜索标题、文字内容"; setTextSize(15f); setSingleLine(true); inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH; setTextColor(getColor(R.color.primary_text)); setHintTextColor(getColor(R.color.secondary_text))
            background = BusinessVisualStyle.createSurface(this@TutorialsActivity, R.color.card_background, 12)
            setPadding(dp(this, 14), 0, dp(this, 14), 0)
            contentDescription = "搜索教程标题和正文"; tag = "tutorial.search"
            // The keyboard search action loads at once instead of waiting for the debounce.
            setOnEditorActionListener { _, _, _ -> hideKeyboard(); load(false); true }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(value: Editable?) {
                    // Every keystroke clears the list and invalidates any running load
                    // immediately, so results for older text never appear.
                    query = value?.toString().orEmpty(); generation++; job?.cancel(); items.clear(); results.removeAllViews()
                    // Debounce: each keystroke cancels the previous delayed job, so only text left
                    // unchanged for 300 ms triggers a first-page load. Nothing is launched while
                    // paused, since onResume loads anyway.
                    if (active) job = scope.launch { delay(300); load(false) }
                }
            })
        }
        home.addView(
            search,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(this, 46)
            ).apply {
                setMargins(
                    dp(this@TutorialsActivity, 16),
                    dp(this@TutorialsActivity, 14),
                    dp(this@TutorialsActivity, 16),
                    dp(this@TutorialsActivity, 10)
                )
            }
        )
        categoriesHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; tag = "tutorial.categories" }
        home.addView(categoriesHost, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(this, 16), dp(this, 12), dp(this, 16), dp(this, 24)) }
        scroll = FocusedInputAwareScrollView(this).apply { isFillViewport = true; addView(results) }
        // Zero height with weight 1 gives the results scroll area all space below the search box
        // and category bar.
        home.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * Any player left over from a detail page is released before the home view returns.
     */
    private fun showHome() { video?.release(); video = null
        page.showPage("使用教程", home, bottomActions = listOf(DetailPageBottomAction("返回", ::finish, false, true)), onBack = ::leave)
    }

    /**
     * Refreshes access, fills account and store from the snapshot when the intent gave none, then
     * throws IllegalArgumentException unless the session user and active store still match and a
     * store exists; callers treat that as lost scope.
     */
    private suspend fun verifyIdentity() {
        val snapshot = appContainer().sessionRepository.refreshAccess()
        if (account.isEmpty()) account = snapshot.userId
        if (store.isEmpty()) store = snapshot.activeStoreId.orEmpty()
        require(snapshot.userId == account && snapshot.activeStoreId == store && store.isNotEmpty()) { "账号或店铺已变化，请重新进入使用教程" }
    }

    private fun load(append: Boolean) {
        if (!active || key != null) return
        // A fresh ticket plus cancelling the previous job makes this the only load whose result
        // may be applied.
        val ticket = ++generation; job?.cancel()
        // Arguments are captured now because selected, query and cursor may change before the
        // request returns.
        val requestedCursor = if (append) cursor else ""; val requestedCategory = selected; val requestedQuery = query.trim()
        // A fresh load drops the rows and cursor; an append keeps both and continues from the
        // stored cursor.
        if (!append) { items.clear(); cursor = "" }
        results.removeAllViews(); results.addView(label("正在读取教程…"))
        job = scope.launch {
            try {
                verifyIdentity()
                val page = appContainer().tutorialApi.list(requestedCategory, requestedQuery, requestedCursor)
                    .checked(account, store)
                coroutineContext.ensureActive()
                // The result is kept only if the coroutine survived, the activity is still
                // resumed, no newer load started and no detail was opened meanwhile.
                if (!active || ticket != generation || key != null) return@launch
                // The session is checked again because it may have changed while the request ran.
                val snapshot = appContainer().sessionRepository.loadVerifiedSession()
                require(snapshot?.userId == account && snapshot.activeStoreId == store) { "账号或店铺已变化" }
                // An append whose category list differs from the one shown would mix pages from
                // different scopes, so it fails into the error branch.
                if (append && page.categories != categories) throw IllegalArgumentException("教程权限已变化，请刷新列表")
                categories = page.categories
                // If the selected category is no longer offered, the filter falls back to all.
                if (selected.isNotEmpty() && categories.none { it.code == selected }) selected = ""
                // Example: with rows A and B held and a page returning B and C, only C is added,
                // with its locally recorded completion overlaid.
                val unique = items.map { it.tutorialKey }.toSet()
                items += page.items.filterNot { it.tutorialKey in unique }
                    .map(completions()::overlay)
                syncCompletions()
                // An empty next cursor hides the load-more button in renderList.
                cursor = page.nextCursor
                renderCategories(); renderList()
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                // Failures are shown only for the current ticket while resumed; stale failures are
                // dropped.
                if (ticket == generation && active) {
                    // For this code on an append, the list restarts from the first page rather
                    // than showing an error.
                    if (append && error is ApiException && error.code == "TUTORIAL_LIST_CHANGED") { load(append = false); return@launch }
                    // Validation failures, 401 or 403, and a scope change clear categories and
                    // selection, hiding the bar, before the message and retry button appear.
                    if (error is IllegalArgumentException || error is IllegalStateException || (error is ApiException && error.statusCode in setOf(401, 403) || error is ApiException && error.code == "TUTORIAL_SCOPE_CHANGED")) { categories = emptyList(); selected = ""; renderCategories() }
                    items.clear(); results.removeAllViews(); results.addView(label(error.message ?: "教程读取失败，请重试")); results.addView(action("重试") { load(append = false) })
                }
            }
        }
    }

    private fun renderCategories() {
        // The bar is shown only with two or more categories; a single category needs no filter.
        categoriesHost.visibility = if (categories.size > 1) View.VISIBLE else View.GONE
        if (renderedCategories == categories) { categoryBar?.setSelection(selected); return }
        renderedCategories = categories
        categoriesHost.removeAllViews()
        categoryBar = null
        if (categories.size > 1) {
            // An empty code is prepended as the all option, matching the empty value of selected.
            val options = listOf(SlidingSelectionOption("", "全部")) +
                categories.map { SlidingSelectionOption(it.code, it.name) }
            categoryBar = SlidingSelectionBar(
                context = this,
                options = options,
                initialSelection = selected,
                onSelectionChanged = { value -> if (selected != value) { selected = value; hideKeyboard(); load(false) } },
                selectedTextColorRes = R.color.accent
            ).apply { setStickyMode(true) }
            categoriesHost.addView(categoryBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(this, 46)))
        }
    }
    /**
     * Rebuilds the whole results column from items each time; the header and empty text switch on
     * whether query is blank.
     */
    private fun renderList() { results.removeAllViews(); results.addView(label(if (query.isBlank()) "全部教程" else "搜索结果", bold = true))
        if (items.isEmpty()) results.addView(label(if (query.isBlank()) "暂无可查看的教程" else "没有找到相关教程，试试其他关键词"))
        items.forEach { tutorial -> results.addView(LinearLayout(this).apply {
            // key is set before loadDetail so the detail's ticket check accepts its result and
            // load() stays idle.
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(this,13),dp(this,14),dp(this,13),dp(this,14)); background = BusinessVisualStyle.createSurface(this@TutorialsActivity, R.color.card_background, 12); isClickable=true; isFocusable=true; tag = "tutorial.item.${tutorial.tutorialKey}"; setOnClickListener { hideKeyboard(); key = tutorial.tutorialKey; loadDetail(tutorial.tutorialKey) }
            addView(ImageView(this@TutorialsActivity).apply { setImageResource(android.R.drawable.ic_media_play); imageTintList = ColorStateList.valueOf(getColor(R.color.accent)); background = BusinessVisualStyle.createSurface(this@TutorialsActivity, R.color.delivery_page_background, 9); setPadding(dp(this,20),dp(this,20),dp(this,20),dp(this,20)); importantForAccessibility=View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(dp(this@TutorialsActivity,76), dp(this@TutorialsActivity,68)).apply { marginEnd = dp(this@TutorialsActivity,13) })
            // Audience codes map to names through the current categories, dropping codes with no
            // match; the snippet line appears only while searching.
            addView(LinearLayout(this@TutorialsActivity).apply { orientation = LinearLayout.VERTICAL; addView(label(tutorial.title, bold = true).apply { text = highlight(tutorial.title) }); addView(label(tutorial.audiences.mapNotNull { code -> categories.firstOrNull { it.code == code }?.name }.joinToString(" / ") + " · 视频 + 图文").apply { textSize = 12f }); if (query.isNotBlank()) addView(label(tutorial.snippet).apply { textSize = 13f; text = highlight(tutorial.snippet) }) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (tutorial.completed) addView(completedLabel(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(this@TutorialsActivity, 8) })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(this@TutorialsActivity,10) }) }
        // Offered only while the server returned a next cursor; it appends instead of resetting.
        if (cursor.isNotEmpty()) results.addView(action("加载更多") { load(append = true) }) }

    private fun loadDetail(requested: String) {
        // Takes a new ticket, cancels any list or earlier detail load and releases a previous
        // player before building the new page.
        val ticket = ++generation; job?.cancel(); video?.release(); video = null
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(this,16),dp(this,16),dp(this,16),dp(this,26)) }
        val detailScroll = FocusedInputAwareScrollView(this).apply {
            addView(layout)
        }
        layout.addView(label("正在读取教程…"))
        // The loading page shows at once, so back works while the request runs.
        page.showPage("教程详情", detailScroll, bottomActions = listOf(DetailPageBottomAction("返回", ::leave, false, true)), onBack = ::leave)
        job = scope.launch {
            try {
                verifyIdentity()
                val result = appContainer().tutorialApi.detail(requested).checked(account, store)
                // single() throws unless the response holds exactly one item, which lands in the
                // error branch.
                val tutorial = completions().overlay(result.items.single())
                syncCompletions()
                // The item must be the requested one, carry text, and have a video URL with an
                // http or https scheme.
                require(tutorial.tutorialKey == requested && tutorial.content.isNotBlank()
                    && Uri.parse(tutorial.videoUrl).scheme in setOf("http", "https")) { "教程内容无效，请刷新重试" }
                coroutineContext.ensureActive()
                // Comparing key with requested drops this result if the user left or opened
                // another tutorial meanwhile.
                if (!active || ticket != generation || key != requested) return@launch
                val snapshot = appContainer().sessionRepository.loadVerifiedSession()
                require(snapshot?.userId == account && snapshot.activeStoreId == store) { "账号或店铺已变化" }
                // The badge is kept in a field so the video completion callback can reveal it
                // without rebuilding the page.
                layout.removeAllViews(); completionBadge = completedLabel().apply { visibility = if (tutorial.completed) View.VISIBLE else View.GONE }
                layout.addView(createVideo(tutorial), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(this@TutorialsActivity,320)))
                layout.addView(label(tutorial.title,true).apply{textSize=21f}); layout.addView(completionBadge, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                // Audience names come from the categories in the detail response, not the list's.
                layout.addView(label(tutorial.audiences.mapNotNull { code -> result.categories.firstOrNull { it.code == code }?.name }.joinToString(" / ") + " · 视频 + 图文")); layout.addView(label("文字教程",true))
                layout.addView(label(tutorial.content).apply{setTextColor(getColor(R.color.primary_text));setTextIsSelectable(true);tag="tutorial.fulltext"})
            } catch (error: CancellationException) { throw error } catch (error: Exception) { if (active && ticket == generation) { layout.removeAllViews(); layout.addView(label(error.message ?: "教程无法查看，请返回列表重试")); layout.addView(action("返回教程列表"){leave()}) } }
        }
    }

    private fun createVideo(tutorial: TutorialItem): TutorialVideoPlayerView {
        val uri = Uri.parse(tutorial.videoUrl)
        // Example: account "a1", store "s2", key "k" and version 3 give "a1/s2/k/3", so a change
        // in any part yields a different identity.
        val identity = "$account/$store/${tutorial.tutorialKey}/${tutorial.videoVersion}"
        // Completion is recorded only if the activity is still resumed on this tutorial; then the
        // badge appears and a flush is attempted.
        val onCompleted = {
            val current = active && key == tutorial.tutorialKey
            if (current) {
                completions().record(tutorial)
                completionBadge?.visibility = View.VISIBLE
                syncCompletions()
            }
        }
        // Given to the player so it can ask the same question itself.
        val isCurrent = { active && key == tutorial.tutorialKey }
        return TutorialVideoPlayerView(this, uri, identity, onCompleted, isCurrent).also { video = it }
    }

    /**
     * Built on first use and cached for the activity's life, scoped by the API's environment
     * identity and the account; its first callers run after verifyIdentity has filled account.
     */
    private fun completions(): TutorialCompletionStore {
        completionStore?.let { return it }
        val container = appContainer()
        return TutorialCompletionStore(this, container.tutorialApi.environmentIdentity, account)
            .also { completionStore = it }
    }

    private fun syncCompletions() {
        // If a flush is running, this call does nothing; records made meanwhile wait for a later
        // call.
        if (completionJob?.isActive == true) return
        completionJob = scope.launch {
            completions().flush(appContainer().tutorialApi, ::verifyIdentity)
        }
    }

    private fun completedLabel() = label("已看完").apply badge@{
        textSize = 12f
        setTextColor(Color.rgb(28, 128, 79))
        background = GradientDrawable().apply {
            setColor(Color.rgb(232, 246, 238))
            // this@badge is the TextView, since inside the drawable's apply this refers to the
            // GradientDrawable.
            cornerRadius = dp(this@badge, 6).toFloat()
        }
        setPadding(dp(this, 8), dp(this, 5), dp(this, 8), dp(this, 5))
        tag = "tutorial.completed"
    }
    /**
     * Colours every case-insensitive match of the trimmed query, resuming after each match: query
     * "ab" in "xAbyab" marks 1..3 and 4..6; a blank query returns the text unchanged.
     */
    private fun highlight(value: String): CharSequence { val target = query.trim(); if (target.isEmpty()) return value; val text = SpannableString(value); var index = value.indexOf(target, ignoreCase = true); while(index >= 0) { text.setSpan(ForegroundColorSpan(getColor(R.color.accent)), index, index + target.length, 0); index = value.indexOf(target, index + target.length, ignoreCase = true) }; return text }
    /**
     * Bold labels are larger, primary-coloured and bold; plain ones use the secondary colour.
     */
    private fun label(value: String, bold: Boolean = false) = TextView(this).apply { text = value; textSize = if (bold) 17f else 15f; setTextColor(getColor(if (bold) R.color.primary_text else R.color.secondary_text)); if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD); setLineSpacing(dp(this,3).toFloat(),1f); setPadding(0,dp(this,5),0,dp(this,5)) }
    private fun action(value: String, click: () -> Unit) = Button(this).apply { text = value; isAllCaps = false; setTextColor(getColor(R.color.accent)); minHeight = dp(this,46); setOnClickListener { click() } }
    /**
     * Also clears focus so the search box stops holding the cursor after a search or navigation.
     */
    private fun hideKeyboard() { (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(search.windowToken, 0); search.clearFocus() }
    /**
     * Invalidates and cancels any load first; from a detail it clears key, returns home and
     * reloads the list, otherwise it finishes the activity.
     */
    private fun leave() { generation++; job?.cancel(); hideKeyboard(); video?.release(); if (key != null) { key = null; showHome(); load(false) } else finish() }
}
