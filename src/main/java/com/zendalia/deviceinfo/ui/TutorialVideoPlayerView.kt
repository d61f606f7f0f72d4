/*
 * A FrameLayout that plays a tutorial video inline in a VideoView and can move that same VideoView
 * into a fullscreen dialog with its own footer controls. Every start goes through prepare, which
 * records the wanted position and play state in resumeAt and shouldPlay, picks the cache's URI or
 * the remote one, and leaves the prepared, error and completion listeners to finish the job.
 * Switching between inline and fullscreen stops playback, reparents the player and prepares it
 * again at the saved position. canPlay gates each entry point, and released turns later callbacks
 * into no-ops.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.VideoView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import android.R as AndroidR

internal class TutorialVideoPlayerView(
    private val activity: Activity,
    private val uri: Uri,
    cacheIdentity: String = uri.toString(),
    private val onCompleted: () -> Unit = {},
    private val canPlay: () -> Boolean
) : FrameLayout(activity) {
    // True only between a prepared callback and the next teardown; controls check it before
    // querying or driving the player.
    private var prepared = false
    // The MediaPlayer handed to the prepared listener, kept so seeks can use SEEK_CLOSEST.
    private var nativePlayer: MediaPlayer? = null
    // Wanted play state and start position; the prepared listener applies them once the media is
    // ready.
    private var shouldPlay = false
    private var resumeAt = 0
    private var dialog: Dialog? = null
    private var completed = false
    // Unlike completed, which prepare resets, this is never cleared, so onCompleted fires at most
    // once per view.
    private var completionReported = false
    private var released = false
    // Once set, nothing resets it, so later prepares skip the cache for the rest of this view's
    // life.
    private var useRemote = false
    private val cache = TutorialVideoCache(File(activity.cacheDir, "TutorialVideos"), uri, cacheIdentity)
    val player = VideoView(activity)
    private val inlineControls = MediaController(activity)
    private var fullLoading: ProgressBar? = null
    private var fullRetry: Button? = null
    private var footer: LinearLayout? = null
    private var pauseButton: Button? = null
    private var seekButtons: List<Button> = emptyList()
    // Which footer layout is currently built; null forces renderFooter to rebuild it.
    private var displayedCompleted: Boolean? = null
    // Polls every 250 ms while fullscreen so the pause button follows the real player state. It
    // stops rescheduling once the dialog is gone or the view is released.
    private val refreshControls = object : Runnable {
        override fun run() {
            if (isFullscreen && !released) {
                renderFooter()
                postDelayed(this, 250)
            }
        }
    }
    private val play = button("播放视频", "tutorial.play") { enterFullscreen(true) }
    // Unlike play, this keeps the current playing state when moving to fullscreen.
    private val expand = button("全屏", "tutorial.enterFullscreen") { enterFullscreen(player.isPlaying) }
    private val loading = ProgressBar(activity)

    val isFullscreen: Boolean
        get() = dialog != null

    val fullscreenWindowView: View?
        get() = dialog?.window?.decorView

    init {
        tag = "tutorial.video"
        setBackgroundColor(Color.BLACK)

        inlineControls.setAnchorView(player)
        player.setMediaController(inlineControls)
        addView(player, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(loading, LayoutParams(dp(40), dp(40), Gravity.CENTER))
        loading.visibility = GONE
        addView(play, LayoutParams(LayoutParams.WRAP_CONTENT, dp(48), Gravity.CENTER))
        addView(expand, LayoutParams(LayoutParams.WRAP_CONTENT, dp(44), Gravity.TOP or Gravity.END).apply { setMargins(dp(8), dp(8), dp(8), 0) })

        player.setOnPreparedListener {
            // Media that finishes preparing after release or after canPlay turns false is paused
            // and fully stopped instead of shown.
            if (released || !canPlay()) {
                player.pause()
                // stop runs on a later main-loop pass, after this listener has returned.
                Handler(Looper.getMainLooper()).post { stop() }
                return@setOnPreparedListener
            }
            nativePlayer = it
            prepared = true
            setLoading(false)
            play.visibility = GONE
            fullRetry?.visibility = GONE
            if (resumeAt > 0) it.seekTo(resumeAt.toLong(), MediaPlayer.SEEK_CLOSEST)
            if (shouldPlay) player.start() else player.pause()
            renderFooter()
        }
        // On the first error while not yet on the remote URI, it drops the cached copy and retries
        // once from the remote URI. A second error, or one after release, shows the retry buttons.
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own.
        player.setOnErrorListener { _, _, _ ->
            if (!useRemote && !released && canPlay()) {
                useRemote = true
                cache.invalidate()
                // The local copy failed: drop it and retry once from the remote URI.
                cache.close()
                // Deferred to a later pass and rechecked, since release may happen before it runs.
                post { if (!released && canPlay()) prepare(resumeAt, shouldPlay) }
                return@setOnErrorListener true
            }
            prepared = false
            nativePlayer = null
            shouldPlay = false
            setLoading(false)
            play.text = "视频暂时无法播放，点击重试"
            play.visibility = VISIBLE
            fullRetry?.visibility = VISIBLE
            renderFooter()
            true
        }
        player.setOnCompletionListener {
            reportCompletion()
            completed = true
            shouldPlay = false
            play.text = "重新播放"
            play.visibility = VISIBLE
            // A timeout of 0 keeps the inline controls up until they are hidden explicitly.
            if (!isFullscreen) inlineControls.show(0)
            renderFooter()
        }
    }

    private fun enterFullscreen(start: Boolean) {
        if (!canPlay() || released || isFullscreen) return
        // A finished or unprepared video restarts from 0 in fullscreen.
        val position = if (prepared && !completed) player.currentPosition else 0
        inlineControls.hide()
        prepared = false
        nativePlayer = null
        // Playback is torn down before the player is moved; the fullscreen prepare below starts it
        // again at position.
        player.stopPlayback()
        player.setMediaController(null)
        (player.parent as? ViewGroup)?.removeView(player)
        val root = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            tag = "tutorial.fullscreen"
            addView(player, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        }
        fullLoading = ProgressBar(activity).also {
            root.addView(it, LayoutParams(dp(40), dp(40), Gravity.CENTER))
        }
        // Retry in fullscreen always restarts from 0 and plays.
        fullRetry = button("视频暂时无法播放，点击重试", "tutorial.retryFullscreen") {
            prepare(0, true)
        }.apply {
            visibility = GONE
            root.addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, dp(48), Gravity.CENTER))
        }
        footer = LinearLayout(activity).apply {
            tag = "tutorial.controls"
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.argb(140, 0, 0, 0))
            setPadding(dp(12), dp(8), dp(12), dp(8))
            root.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }
        // Forces the first renderFooter call to build the footer.
        displayedCompleted = null
        val full = object : Dialog(activity, AndroidR.style.Theme_Black_NoTitleBar_Fullscreen) {
            // Back presses cancel the dialog, so cancelling exits fullscreen and restores inline
            // playback.
            override fun cancel() = exitFullscreen()
        }
        dialog = full
        full.setContentView(root)
        full.setOnDismissListener {
            // exitFullscreen clears dialog before dismissing, so only an outside dismissal of the
            // current dialog gets here.
            if (dialog === it) exitFullscreen()
        }
        full.show()
        full.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Immersive fullscreen: system bars are hidden and reappear transiently on swipe.
            WindowCompat.setDecorFitsSystemWindows(this, false)
            WindowInsetsControllerCompat(this, root).apply {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }
        // Pads the footer by the system bar and cutout insets even while the bars are hidden, so
        // its buttons stay clear of them when the bars reappear on swipe.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            footer?.setPadding(bars.left + dp(12), dp(8), bars.right + dp(12), bars.bottom + dp(8))
            insets
        }
        ViewCompat.requestApplyInsets(root)
        // Runs after dialog is set, so setLoading shows only the fullscreen spinner.
        prepare(position, start)
        // Removing first keeps a single refresh loop running.
        removeCallbacks(refreshControls)
        post(refreshControls)
    }

    private fun renderFooter() {
        val bar = footer ?: return
        // The footer is rebuilt only when completed flips: exit and replay after the end,
        // otherwise exit, back, pause and forward.
        if (displayedCompleted != completed) {
            displayedCompleted = completed
            bar.removeAllViews()
            pauseButton = null
            seekButtons = emptyList()
            if (completed) {
                addFooterButton(bar, "退出播放", "tutorial.exitPlayback") { stop() }
                addFooterButton(bar, "重新播放", "tutorial.replay") { replay() }
            } else {
                addFooterButton(bar, "退出全屏", "tutorial.exitFullscreen") {
                    exitFullscreen()
                }
                val backward = addFooterButton(bar, "后退", "tutorial.backward") { seekBy(-10_000) }
                    .apply { contentDescription = "后退10秒" }
                pauseButton = addFooterButton(bar, "暂停", "tutorial.pause") { togglePause() }
                val forward = addFooterButton(bar, "前进", "tutorial.forward") { seekBy(10_000) }
                    .apply { contentDescription = "前进10秒" }
                seekButtons = listOf(backward, forward)
            }
        }
        pauseButton?.apply {
            // When prepared it shows the player's real state, otherwise the wanted one.
            text = if (if (prepared) player.isPlaying else shouldPlay) "暂停" else "播放"
            contentDescription = text
            isEnabled = prepared
            alpha = if (isEnabled) 1f else 0.45f
        }
        seekButtons.forEach {
            // Seeking needs a known duration, so the buttons stay disabled until the player
            // reports one.
            it.isEnabled = prepared && player.duration > 0
            it.alpha = if (it.isEnabled) 1f else 0.45f
        }
    }

    private fun addFooterButton(
        bar: LinearLayout, title: String, id: String, action: () -> Unit
    ): Button = button(title, id, action).apply {
        setBackgroundColor(Color.TRANSPARENT)
        setTextColor(Color.WHITE)
        textSize = 15f
        minWidth = 0
        minimumWidth = 0
        setPadding(dp(3), 0, dp(3), 0)
        // Width 0 with weight 1 gives each footer button an equal share of the bar.
        bar.addView(this, LinearLayout.LayoutParams(
            0, dp(48), 1f))
    }

    internal fun togglePause() {
        if (!prepared || completed || !canPlay()) return
        // The new state is the opposite of what the player is doing now, not of the previous
        // shouldPlay.
        shouldPlay = !player.isPlaying
        if (shouldPlay) player.start() else player.pause()
        renderFooter()
    }

    private fun reportCompletion() {
        if (!completionReported && prepared && !released && canPlay()) {
            completionReported = true
            onCompleted()
        }
    }

    // Example: at 55,000 ms of 60,000, +10,000 gives 65,000, clamped to 60,000, which marks the
    // video completed. At 4,000 ms, -10,000 clamps to 0.
    private fun seekBy(deltaMs: Int) {
        if (!prepared || completed || !canPlay()) return
        val durationMs = player.duration
        if (durationMs <= 0) return
        val target = (player.currentPosition.toLong() + deltaMs).coerceIn(0L, durationMs.toLong())
        // Seeking to the end counts as finishing the video.
        if (target >= durationMs) {
            player.pause()
            shouldPlay = false
            completed = true
            reportCompletion()
        }
        nativePlayer?.seekTo(target, MediaPlayer.SEEK_CLOSEST)
        // If the seek completed the video, this switches the footer to the exit and replay layout.
        renderFooter()
    }

    internal fun replay() {
        if (canPlay() && !released) prepare(0, true)
    }

    private fun exitFullscreen(reload: Boolean = true) {
        val full = dialog ?: return
        // Read before stopPlayback, which loses position and state; the local shouldPlay shadows
        // the field.
        val position = if (prepared) player.currentPosition else resumeAt
        val shouldPlay = if (prepared) player.isPlaying else shouldPlay
        dialog = null
        full.setOnDismissListener(null)
        removeCallbacks(refreshControls)
        inlineControls.hide()
        prepared = false
        nativePlayer = null
        player.stopPlayback()
        (player.parent as? ViewGroup)?.removeView(player)
        full.dismiss()
        fullLoading = null
        fullRetry = null
        footer = null
        pauseButton = null
        seekButtons = emptyList()
        displayedCompleted = null
        // Index 0 puts the player back beneath the spinner and the buttons.
        addView(player, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        inlineControls.setAnchorView(player)
        player.setMediaController(inlineControls)
        // stop passes reload = false, so leaving fullscreen there does not restart playback.
        // A finished video stays stopped inline with the replay prompt showing.
        if (completed) {
            play.text = "重新播放"
            play.visibility = VISIBLE
        } else if (reload && !released && canPlay()) prepare(position, shouldPlay)
    }

    private fun prepare(position: Int, playing: Boolean) {
        // Resets completed as well, so a replay or retry leaves the finished state.
        resumeAt = position
        shouldPlay = playing
        prepared = false
        nativePlayer = null
        completed = false
        setLoading(true)
        fullRetry?.visibility = GONE
        play.visibility = GONE
        // If the cache throws, this and every later prepare fall back to the remote URI.
        val playUri = try {
            if (useRemote) uri else cache.playbackUri()
        } catch (e: Exception) {
            useRemote = true
            uri
        }
        player.setVideoURI(playUri)
        // Starting before preparation lets VideoView begin playback as soon as it is ready.
        if (playing) player.start()
        renderFooter()
    }

    // The inline spinner is hidden while fullscreen, where the dialog's own spinner is used.
    private fun setLoading(visible: Boolean) {
        loading.visibility = if (visible && !isFullscreen) VISIBLE else GONE
        fullLoading?.visibility = if (visible) VISIBLE else GONE
    }

    // Returns the view to its initial inline state: no dialog, nothing playing, position 0 and the
    // play button showing.
    fun stop() {
        shouldPlay = false
        exitFullscreen(reload = false)
        player.stopPlayback()
        inlineControls.hide()
        removeCallbacks(refreshControls)
        prepared = false
        nativePlayer = null
        completed = false
        resumeAt = 0
        setLoading(false)
        play.text = "播放视频"
        play.visibility = VISIBLE
    }

    fun release() {
        // Set before stop so pending listeners and posted work see it and do nothing.
        released = true
        stop()
        cache.close()
    }

    private fun button(title: String, id: String, action: () -> Unit) =
        Button(activity).apply {
            text = title
            // The tag acts as a stable identifier for the button.
            tag = id
            contentDescription = title
            isAllCaps = false
            setOnClickListener { action() }
        }

    // Converts dp to pixels by display density, truncating toward zero.
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
