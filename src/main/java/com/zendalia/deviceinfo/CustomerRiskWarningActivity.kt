/*
 * Shows a risk warning for one store. It fetches the warning from a CustomerRiskWarningSource
 * while a search animation plays for at least three seconds, then shows either the message or an
 * error, with a refresh title action and a return button. onCreate builds the page and picks the
 * source, onResume starts the lookup again, and onPause cancels it. The fields job, generation and
 * searching are shared between the lifecycle callbacks and the coroutine, so only the latest
 * lookup, made while the activity is resumed, can update the page.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.BackNavigationHandler
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import com.zendalia.deviceinfo.ui.setStatusBarDarkIcons
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CustomerRiskWarningActivity : Activity() {
    private lateinit var source: CustomerRiskWarningSource
    private lateinit var shell: DetailPageView
    private lateinit var content: CustomerRiskWarningPageView
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val back = BackNavigationHandler(this, { true }, ::finish)
    private var job: Job? = null
    private var generation = 0
    private var searching = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When sourceFactory is set it supplies the source. Otherwise the store id comes from the
        // STORE extra, and a missing extra becomes an empty string.
        source = sourceFactory?.invoke(this) ?: OnlineCustomerRiskWarningSource(
            appContainer(), intent.getStringExtra(STORE).orEmpty()
        )
        shell = DetailPageView(this).apply { setBackgroundColor(getColor(R.color.delivery_header_background)) }
        content = CustomerRiskWarningPageView(this)
        setContentView(shell)
        back.register()
        AuthDetailNavigationBarStyle(window).setActive(true)
        setStatusBarDarkIcons(false)
        // Safe-area insets become padding: the first callback sets top and bottom, the second sets
        // left and right, and each keeps the other two sides unchanged.
        observeAuthSafeInsets(shell, { top, bottom ->
            shell.setPadding(shell.paddingLeft, top.toInt(), shell.paddingRight, bottom.toInt())
        }) { left, _, right, _ ->
            shell.setPadding(left.toInt(), shell.paddingTop, right.toInt(), shell.paddingBottom)
        }
        shell.showPage("智能预警", content, titleActions()) { finish() }
    }
    override fun onResume() {
        super.onResume()
        // While searching is still true, a lookup cancelled by onPause starts again. Once a result
        // is shown, resuming only checks isCurrent and closes the page if it returns false.
        if (searching) lookup() else job = scope.launch { if (!source.isCurrent()) finish() }
    }
    private fun lookup() {
        // A lookup that is still running is never started a second time.
        if (job?.isActive == true) return
        // token ties this run to the current generation. onPause or a later lookup increments
        // generation, so an outdated run returns without touching the page.
        val token = ++generation
        searching = true
        content.showSearching(); shell.updateTitleActions(titleActions()); shell.showBottomActions(emptyList())
        job = scope.launch {
            val started = SystemClock.elapsedRealtime()
            val animation = launch {
                while (isActive) {
                    // Progress is elapsed time over three seconds: at 1500 ms it is 0.5. It
                    // updates about every 33 ms until finally cancels it.
                    content.updateProgress((SystemClock.elapsedRealtime() - started) / 3000f)
                    delay(33)
                }
            }
            try {
                val result = try {
                    Result.success(source.lookup())
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Result.failure(error)
                }
                // Keep the search animation on screen for at least three seconds.
                delay((3000 - (SystemClock.elapsedRealtime() - started)).coerceAtLeast(0))
                ensureActive()
                if (token != generation || isFinishing) return@launch
                // error throws IllegalStateException, which the outer catch shows as a failed
                // result.
                if (result.isSuccess && !source.isCurrent()) error("账号、店铺或权限已变化，请返回后重新打开")
                val data = result.getOrNull()
                // Only an INSUFFICIENT_DATA status with a non-blank message is accepted. Any other
                // successful response is shown as a format error.
                if (data != null && (data.status != "INSUFFICIENT_DATA" || data.message.isBlank())) throw IllegalArgumentException("智能预警响应格式不正确，请重试")
                searching = false
                // The text is the response message if there is one, then the failure's message,
                // then a fixed network-error text.
                val text = data?.message ?: result.exceptionOrNull()?.message ?: "网络连接失败，请点击右上角刷新重试"
                content.showResult(text, result.isFailure)
                shell.updateTitleActions(titleActions())
                showReturnAction()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                searching = false; content.showResult(error.message ?: "读取失败，请刷新重试", true)
                shell.updateTitleActions(titleActions()); showReturnAction()
            } finally { animation.cancel() }
        }
    }
    private fun titleActions() = listOf(PageTitleAction(
        R.drawable.ic_action_refresh, R.color.card_background, if (searching) "查找中" else "刷新", {
            // Clicks do nothing while a search is running.
            if (!searching) lookup()
        }
    ))
    private fun showReturnAction() = shell.showBottomActions(
        listOf(DetailPageBottomAction("返回", ::finish, primary = true))
    )
    /**
     * Incrementing generation blocks even a run that has already passed ensureActive. searching is
     * left as it is, so onResume can restart an interrupted search.
     */
    override fun onPause() { generation += 1; job?.cancel(); job = null; super.onPause() }
    override fun onDestroy() { scope.cancel(); back.unregister(); super.onDestroy() }
    @Deprecated("Legacy Android back support")
    override fun onBackPressed() { finish() }
    companion object {
        private const val STORE = "risk-warning.store"
        internal var sourceFactory: ((CustomerRiskWarningActivity) -> CustomerRiskWarningSource)? = null
        internal fun open(context: Context, storeId: String) = context.startActivity(
            Intent(context, CustomerRiskWarningActivity::class.java).putExtra(STORE, storeId)
        )
    }
}
