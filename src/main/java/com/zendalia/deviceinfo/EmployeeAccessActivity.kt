/*
 * Gates a session that still needs employee access: it loads access state, shows either a
 * password-setup form or a status message, and hands off to login or the authenticated area once
 * the gate no longer applies. Every action runs through perform, which allows one coroutine at a
 * time on a main-thread scope and mirrors that on the page's busy state. While resumed, a loop
 * keeps a socket connected and falls back to a refresh every five seconds when it is not
 * connected; onPause stops the loop. accessGeneration tickets drop stale refresh results, and
 * accessDirty replays a refresh that arrived while busy.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.zendalia.deviceinfo.auth.requiresEmployeeGate
import com.zendalia.deviceinfo.auth.validEmployeePassword
import com.zendalia.deviceinfo.data.SessionRepository
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.EmployeeAccessPageView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EmployeeAccessActivity : Activity() {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, and Main.immediate
     * keeps page updates on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val repository: SessionRepository
        get() = appContainer(this).sessionRepository
    private lateinit var page: EmployeeAccessPageView
    private var polling: Job? = null
    private var foreground = false
    private var busy = false
    /**
     * Bumped by each refresh and by onPause; a refresh applies its snapshot only if no bump
     * happened meanwhile.
     */
    private var accessGeneration = 0L
    /**
     * Set when a refresh is asked for while busy; perform's finally block consumes it.
     */
    private var accessDirty = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val navigationStyle = AuthDetailNavigationBarStyle(window)
        page = EmployeeAccessPageView(
            context = this,
            submit = ::savePassword,
            refresh = ::refresh,
            returnLogin = ::logout,
            contactSupport = ::contactSupport,
            onBack = { moveTaskToBack(true) },
            onPasswordStyleChanged = navigationStyle::setActive,
            skipPassword = ::skipPassword,
        )
        setContentView(page)
        OnlineRefreshBindings.bind(window.decorView) {
            if (foreground) refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        foreground = true
        // Cancels any earlier loop so a repeated resume never leaves two loops running.
        polling?.cancel()
        refresh()
        polling = scope.launch {
            // Each pass calls connect, whose callback refreshes on socket events, then waits 5000
            // ms and polls only if the socket is still not connected.
            while (foreground) {
                appContainer(this@EmployeeAccessActivity).sessionAccessSocketClient.connect {
                    scope.launch { if (foreground) refresh() }
                }
                delay(5_000)
                if (!appContainer(this@EmployeeAccessActivity).sessionAccessSocketClient.connected) refresh()
            }
        }
    }

    override fun onPause() {
        foreground = false
        // Makes any in-flight refresh result stale, so nothing from it is rendered after the
        // pause.
        accessGeneration += 1
        polling?.cancel()
        polling = null
        appContainer(this).sessionAccessSocketClient.disconnect()
        super.onPause()
    }

    override fun onDestroy() {
        scope.cancel()
        page.clearPasswords()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    private fun refresh() {
        // The ticket is taken before the busy check, so a deferred request still invalidates the
        // running one: refresh A holds ticket 4, B arrives while busy and makes it 5, A's snapshot
        // is dropped, and B is replayed with ticket 6.
        val ticket = ++accessGeneration
        if (busy) {
            accessDirty = true
            return
        }
        perform {
            if (!repository.hasToken()) {
                SessionNavigation.openLogin(this)
                return@perform
            }
            val snapshot = repository.refreshAccess()
            if (ticket == accessGeneration) applySnapshot(snapshot)
        }
    }

    private fun savePassword(password: String, confirmation: String) {
        if (!validEmployeePassword(password, confirmation)) {
            page.showError(getString(R.string.employee_password_invalid))
            return
        }
        perform {
            try {
                applySnapshot(repository.setupEmployeePassword(password, confirmation))
            } catch (error: ApiException) {
                // An already-set password counts as success and reloads state through bootstrap;
                // other errors reach perform's handlers.
                if (error.code != "PASSWORD_ALREADY_SET") throw error
                applySnapshot(repository.bootstrap())
            }
        }
    }

    private fun logout() {
        perform {
            repository.logout()
            SessionNavigation.openLogin(this)
        }
    }

    private fun skipPassword() {
        perform { applySnapshot(repository.skipEmployeePassword()) }
    }

    private fun contactSupport() {
        startActivity(
            Intent(this, AuthSupportActivity::class.java)
                .putExtra("supportAccountIdentity", true),
        )
    }

    private fun applySnapshot(snapshot: SessionSnapshot) {
        // Results arriving after a pause are ignored, including save and skip results.
        if (!foreground) return
        if (!requiresEmployeeGate(snapshot)) {
            SessionNavigation.openAuthenticated(this, snapshot)
            return
        }
        val access = snapshot.accessContext
        // Password setup takes precedence over any access status.
        val messageRes = if (snapshot.passwordSetupRequired) R.string.employee_password_hint else when (access?.status) {
            "ON_LEAVE" -> R.string.employee_on_leave_message
            "NOT_ARRIVED" -> R.string.employee_not_arrived
            "NOT_ENABLED" -> R.string.employee_access_not_enabled
            else -> R.string.employee_access_unavailable
        }
        val identity = getString(R.string.employee_access_identity, snapshot.activeStore?.name.orEmpty(), access?.employeeName.orEmpty())
        // A NOT_ARRIVED status without pending setup shows a fixed literal instead of the resource
        // string.
        val message = if (snapshot.passwordSetupRequired || access?.status != "NOT_ARRIVED") {
            getString(messageRes)
        } else {
            "请联系管理员设置到岗后继续使用"
        }
        page.render(snapshot.passwordSetupRequired, identity, message, access?.status.orEmpty())
    }

    private fun perform(action: suspend () -> Unit) {
        // Calls made while busy are dropped; only refresh records them first through accessDirty.
        if (busy || isFinishing) return
        busy = true
        page.setBusy(true)
        scope.launch {
            // Cancellation is rethrown so the scope cancel in onDestroy is not shown as an error.
            try { action() } catch (error: CancellationException) { throw error } catch (error: ApiException) { page.showError(error.message) } catch (_: Exception) { page.showError(getString(R.string.employee_access_network)) } finally {
                busy = false
                page.setBusy(false)
                // Replays one deferred refresh, and only while the screen is in the foreground.
                if (accessDirty && foreground) {
                    accessDirty = false
                    refresh()
                }
            }
        }
    }
}
