/*
 * Builds a splash screen in code and waits for any first-launch runtime permission request to
 * finish. After a fixed delay it hands session validation to StartupCoordinator. While validation
 * runs, a once-per-second countdown rewrites the loading message. Every outcome (login,
 * authenticated or transient failure) stops that countdown before it navigates or shows a retry
 * button. All delayed work is posted on one main-looper handler, and onDestroy removes it and
 * closes the coordinator.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zendalia.deviceinfo.auth.StartupCoordinator
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.network.serverConnectionCountdownSeconds
import com.zendalia.deviceinfo.ui.dp

/**
 * Shows the mascot splash, validates the saved session and then opens the login or authenticated screen.
 */
class SplashActivity : Activity() {
    /**
     * One main-looper handler runs both the delayed validation and each countdown tick, so
     * removeCallbacks on it cancels either.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This is kept as a single Runnable instance so removeCallbacks can find and cancel the exact
     * task that was posted.
     */
    private val validateSessionTask = Runnable { validateSavedSession() }
    private lateinit var startupCoordinator: StartupCoordinator
    private lateinit var runtimePermissionCoordinator: InitialRuntimePermissionCoordinator
    private lateinit var loadingMessageView: TextView
    private lateinit var startupProgressBar: ProgressBar
    private lateinit var retryActionView: TextView
    /**
     * Starts empty so a tick that runs before any countdown does nothing.
     * startServerConnectionCountdown replaces it, and finishServerConnectionCountdown resets it.
     */
    private var serverConnectionCountdown: Iterator<Int> = emptyList<Int>().iterator()
    /**
     * Each run shows the next value, then reposts itself one interval later while values remain.
     * For values 3, 2, 1 it shows 3 at once, 2 after 1000 ms and 1 after 2000 ms, then stops
     * posting.
     */
    private val serverConnectionCountdownTask = object : Runnable {
        override fun run() {
            // Guards against a tick that fires after the iterator was swapped for an empty one.
            if (!serverConnectionCountdown.hasNext()) return
            loadingMessageView.text = getString(
                R.string.server_connection_countdown,
                serverConnectionCountdown.next()
            )
            if (serverConnectionCountdown.hasNext()) {
                mainHandler.postDelayed(this, SERVER_CONNECTION_COUNTDOWN_INTERVAL_MS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startupCoordinator = StartupCoordinator(
            context = this,
            repository = appContainer().sessionRepository
        )
        runtimePermissionCoordinator = InitialRuntimePermissionCoordinator(this)
        setContentView(createSplashContent())
        // A true result means a permission request is in flight, so validation waits for
        // onRequestPermissionsResult instead of being scheduled here.
        if (!runtimePermissionCoordinator.requestOnFirstLaunch()) {
            scheduleSessionValidation()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The isInitialized check keeps a result that arrives before the field is assigned from
        // touching it. Validation is scheduled only for this coordinator's request code, and only
        // when continueAfterResult returns false, which is the same signal requestOnFirstLaunch
        // uses to let validation proceed.
        if (::runtimePermissionCoordinator.isInitialized &&
            runtimePermissionCoordinator.handles(requestCode) &&
            !runtimePermissionCoordinator.continueAfterResult()
        ) {
            scheduleSessionValidation()
        }
    }

    override fun onDestroy() {
        // Removing pending tasks stops them from touching views or the closed coordinator after
        // destruction.
        mainHandler.removeCallbacks(validateSessionTask)
        finishServerConnectionCountdown()
        // Covers the case where onCreate never reached the assignment.
        if (::startupCoordinator.isInitialized) {
            startupCoordinator.close()
        }
        super.onDestroy()
    }

    /**
     * Stacks the mascot, title, loading text, progress bar and hidden retry button in a vertical
     * column. The builders called here assign the lateinit view fields, so this must run before
     * validateSavedSession.
     */
    private fun createSplashContent(): View {
        val content = LinearLayout(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            orientation = LinearLayout.VERTICAL
        }
        content.addView(
            createMascotContainer(),
            LinearLayout.LayoutParams(
                content.dp(MASCOT_CONTAINER_SIZE_DP),
                content.dp(MASCOT_CONTAINER_SIZE_DP)
            )
        )
        content.addView(
            createBrandNameView(),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = content.dp(BRAND_NAME_TOP_MARGIN_DP) }
        )
        content.addView(
            createLoadingMessageView(),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = content.dp(LOADING_TEXT_TOP_MARGIN_DP) }
        )
        content.addView(
            createStartupProgressBar(),
            LinearLayout.LayoutParams(
                content.dp(PROGRESS_WIDTH_DP),
                content.dp(PROGRESS_HEIGHT_DP)
            ).apply { topMargin = content.dp(PROGRESS_TOP_MARGIN_DP) }
        )
        content.addView(
            createRetryAction(),
            LinearLayout.LayoutParams(
                content.dp(RETRY_WIDTH_DP),
                content.dp(RETRY_HEIGHT_DP)
            ).apply { topMargin = content.dp(RETRY_TOP_MARGIN_DP) }
        )

        // The outer FrameLayout fills the window with the background color, while the wrap-size
        // content column sits centered in it.
        return FrameLayout(this).apply {
            setBackgroundColor(getColor(R.color.screen_background))
            addView(
                content,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }
    }

    /**
     * A 232 dp oval with a 208 dp mascot centered inside leaves a 12 dp ring on each side. That
     * ring shows the diagonal gradient and the 1 dp stroke.
     */
    private fun createMascotContainer(): FrameLayout =
        FrameLayout(this).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(
                    getColor(R.color.card_background),
                    getColor(R.color.message_info_background)
                )
            ).apply {
                shape = GradientDrawable.OVAL
                setStroke(
                    dp(MASCOT_BORDER_WIDTH_DP),
                    getColor(R.color.message_info_border)
                )
            }
            addView(
                createMascotView(),
                FrameLayout.LayoutParams(
                    dp(MASCOT_SIZE_DP),
                    dp(MASCOT_SIZE_DP),
                    Gravity.CENTER
                )
            )
        }

    private fun createMascotView(): ImageView =
        ImageView(this).apply {
            contentDescription = getString(R.string.splash_screen_title)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageResource(R.drawable.splash_mascot)
        }

    private fun createBrandNameView(): TextView =
        TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(getColor(R.color.primary_text))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, BRAND_NAME_TEXT_SIZE_SP)
            setTypeface(typeface, Typeface.BOLD)
            text = getString(R.string.splash_screen_title)
        }

    /**
     * The instance is stored in loadingMessageView so the countdown and showRetryState can
     * overwrite its text later.
     */
    private fun createLoadingMessageView(): TextView =
        TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(getColor(R.color.secondary_text))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, LOADING_TEXT_SIZE_SP)
            text = getString(R.string.splash_loading_message)
            loadingMessageView = this
        }

    /**
     * The horizontal style with isIndeterminate set gives an animated bar that needs no numeric
     * progress value.
     */
    private fun createStartupProgressBar(): ProgressBar =
        ProgressBar(
            this,
            null,
            android.R.attr.progressBarStyleHorizontal
        ).apply {
            contentDescription = getString(R.string.splash_loading_description)
            indeterminateTintList = ColorStateList.valueOf(getColor(R.color.accent))
            isIndeterminate = true
            startupProgressBar = this
        }

    private fun createRetryAction(): TextView =
        TextView(this).apply {
            text = getString(R.string.splash_retry_action)
            gravity = Gravity.CENTER
            setTextColor(getColor(R.color.card_background))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, RETRY_TEXT_SIZE_SP)
            setTypeface(typeface, Typeface.BOLD)
            background = GradientDrawable().apply {
                setColor(getColor(R.color.accent))
                cornerRadius = dp(RETRY_CORNER_RADIUS_DP).toFloat()
            }
            // Starts hidden. showRetryState reveals it, and a tap reruns validateSavedSession
            // directly, without the splash delay.
            visibility = View.GONE
            isClickable = true
            isFocusable = true
            setOnClickListener { validateSavedSession() }
            retryActionView = this
        }

    /**
     * Hides retry, shows progress, restarts the countdown and then starts the coordinator. Each of
     * the three outcome callbacks stops the countdown before it acts.
     */
    private fun validateSavedSession() {
        retryActionView.visibility = View.GONE
        startupProgressBar.visibility = View.VISIBLE
        startServerConnectionCountdown()
        startupCoordinator.start(
            onLoginRequired = { message ->
                finishServerConnectionCountdown()
                SessionNavigation.openLogin(this, message)
            },
            onAuthenticated = ::openAuthenticatedScreen,
            onRetryRequired = ::showRetryState
        )
    }

    /**
     * Removing first means repeated calls leave only one pending validation, which runs 1400 ms
     * after the latest call.
     */
    private fun scheduleSessionValidation() {
        mainHandler.removeCallbacks(validateSessionTask)
        mainHandler.postDelayed(validateSessionTask, SPLASH_DISPLAY_DURATION_MS)
    }

    private fun startServerConnectionCountdown() {
        // Clearing any earlier countdown keeps a retry from leaving two tick chains posted at
        // once.
        finishServerConnectionCountdown()
        serverConnectionCountdown = serverConnectionCountdownSeconds().iterator()
        // Runs the first tick synchronously so the first value appears at once rather than after
        // one interval.
        serverConnectionCountdownTask.run()
    }

    private fun finishServerConnectionCountdown() {
        mainHandler.removeCallbacks(serverConnectionCountdownTask)
        // Swapping in an empty iterator also makes a tick that is already running stop at its
        // hasNext check.
        serverConnectionCountdown = emptyList<Int>().iterator()
    }

    /**
     * Stops the countdown first so no tick rewrites the loading text while navigation proceeds.
     */
    internal fun openAuthenticatedScreen(snapshot: SessionSnapshot) {
        finishServerConnectionCountdown()
        SessionNavigation.openAuthenticated(this, snapshot)
    }

    /**
     * Replaces the countdown text with the failure message and swaps the progress bar for the
     * retry button. Validation restarts only when that button is tapped.
     */
    internal fun showRetryState(message: String) {
        finishServerConnectionCountdown()
        startupProgressBar.visibility = View.GONE
        loadingMessageView.text = message
        retryActionView.visibility = View.VISIBLE
    }

    private companion object {
        /**
         * Minimum time the splash shows before validation starts. The same delay applies after the
         * permission result arrives.
         */
        const val SPLASH_DISPLAY_DURATION_MS = 1_400L
        const val SERVER_CONNECTION_COUNTDOWN_INTERVAL_MS = 1_000L
        const val MASCOT_CONTAINER_SIZE_DP = 232
        const val MASCOT_SIZE_DP = 208
        const val MASCOT_BORDER_WIDTH_DP = 1
        const val BRAND_NAME_TOP_MARGIN_DP = 20
        const val LOADING_TEXT_TOP_MARGIN_DP = 18
        const val PROGRESS_WIDTH_DP = 184
        const val PROGRESS_HEIGHT_DP = 5
        const val PROGRESS_TOP_MARGIN_DP = 12
        const val RETRY_TOP_MARGIN_DP = 14
        const val RETRY_WIDTH_DP = 132
        const val RETRY_HEIGHT_DP = 44
        const val RETRY_CORNER_RADIUS_DP = 8
        const val BRAND_NAME_TEXT_SIZE_SP = 25f
        const val LOADING_TEXT_SIZE_SP = 15f
        const val RETRY_TEXT_SIZE_SP = 15f
    }
}
