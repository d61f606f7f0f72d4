/*
 * Shows a store's application-review status and lets the user refresh it, log out, or reapply
 * after a rejection. On creation it loads the verified session once and renders its active store,
 * and every resume starts a refresh through perform. perform runs one coroutine at a time, guarded
 * by busy, active and a generation counter. Stopping the activity or logging out bumps the
 * generation, so a late result from an abandoned task neither shows feedback nor clears the busy
 * state.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.zendalia.deviceinfo.auth.StartupAuthErrorPolicy
import com.zendalia.deviceinfo.data.SessionRepository
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.StoreApplicationReviewPageView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class StoreApplicationReviewActivity : Activity() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private lateinit var page: StoreApplicationReviewPageView

    private var snapshot: SessionSnapshot? = null
    private var active = false
    private var busy = false
    /**
     * Bumped whenever a task starts or is abandoned; each task captures the value at launch and
     * compares it later to tell whether it is still current.
     */
    private var generation = 0L
    private var task: Job? = null

    private val repository: SessionRepository
        get() = appContainer().sessionRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AuthDetailNavigationBarStyle(window).setActive(true)
        page = StoreApplicationReviewPageView(this, ::refresh, ::logout, ::edit)
        setContentView(page)
        scope.launch {
            snapshot = repository.loadVerifiedSession()
            page.render(snapshot?.activeStore)
        }
    }

    override fun onResume() {
        super.onResume()
        active = true
        refresh()
    }

    override fun onStop() {
        active = false
        // Bumping before cancelling makes the cancelled task's catch and finally skip their UI
        // work, which is why busy is reset here instead.
        generation += 1
        task?.cancel()
        task = null
        busy = false
        super.onStop()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // 系统返回只退到后台。
        moveTaskToBack(true)
    }

    private fun refresh() {
        perform {
            val refreshed = repository.bootstrap()
            // If the user or active store differs from the held snapshot this throws, so perform
            // shows the generic error instead of rendering the other account.
            checkIdentity(refreshed)
            snapshot = refreshed
            if (!refreshed.requiresStoreApplicationReview) {
                SessionNavigation.openAuthenticated(this, refreshed)
                return@perform
            }
            page.render(refreshed.activeStore)
            val message = if (refreshed.activeStore?.applicationStatus == "REJECTED") {
                "请修改资料后重新提交。"
            } else {
                "仍在等待审核，请稍后刷新。"
            }
            page.showFeedback(message, false)
        }
    }

    private fun checkIdentity(refreshed: SessionSnapshot) {
        // Before the first snapshot exists there is nothing to compare, so any refreshed session
        // is accepted.
        val current = snapshot ?: return
        if (current.userId != refreshed.userId || current.activeStoreId != refreshed.activeStoreId) {
            throw IllegalStateException("Check failed.")
        }
    }

    private fun logout() {
        // Abandons any running refresh and clears busy so the perform below is not refused;
        // perform still drops the call if the activity is not active.
        generation += 1
        task?.cancel()
        busy = false
        perform("正在退出…") {
            repository.logout()
            SessionNavigation.openLogin(this)
        }
    }

    private fun edit() {
        if (busy) {
            return
        }
        val current = snapshot ?: return
        val store = current.activeStore ?: return
        // Only a rejected application can be edited; for any other status, or with no snapshot or
        // store yet, the tap does nothing.
        if (store.applicationStatus == "REJECTED") {
            val intent = Intent(this, AuthActivity::class.java)
                .putExtra("com.zendalia.deviceinfo.INITIAL_ROUTE", "STORE_PROFILE_REQUIRED")
                .putExtra("com.zendalia.deviceinfo.ACCOUNT_PHONE", current.accountPhone)
                .putExtra("reviewReapply", true)
                .putExtra("reviewStoreName", store.name)
                .putExtra("reviewContactName", store.contactName)
                .putExtra("reviewContactPhone", store.contactPhone)
            startActivity(intent)
            // Finishing means Back from the profile form does not return to this review page.
            finish()
        }
    }

    private fun perform(
        loadingText: String? = null,
        action: suspend () -> Unit,
    ) {
        // Calls made while a task is running, after onStop, or while finishing are dropped rather
        // than queued.
        if (busy || !active || isFinishing) {
            return
        }
        generation += 1
        val currentGeneration = generation
        busy = true
        page.setBusy(true, loadingText)
        page.showFeedback("")
        task = scope.launch {
            try {
                action()
            } catch (exception: CancellationException) {
                // Rethrown so cancellation ends the coroutine without being reported as a failure.
                throw exception
            } catch (exception: Exception) {
                if (!active || currentGeneration != generation) {
                    return@launch
                }
                // Error codes that the policy flags clear the stored session and send the user to
                // login; other ApiExceptions show their own message.
                if (exception is ApiException && StartupAuthErrorPolicy.shouldClearLocalSession(exception.code)) {
                    repository.clearLocalSession()
                    SessionNavigation.openLogin(this@StoreApplicationReviewActivity)
                } else {
                    page.showFeedback(
                        if (exception is ApiException) exception.message else "暂时无法获取审核状态，请刷新重试。",
                    )
                }
            } finally {
                // Only the current task clears busy; otherwise a newer task or onStop already owns
                // that state.
                if (active && currentGeneration == generation) {
                    busy = false
                    page.setBusy(false)
                }
            }
        }
    }
}
