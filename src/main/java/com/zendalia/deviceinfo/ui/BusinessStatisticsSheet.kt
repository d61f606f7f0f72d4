/*
 * Shows a bottom sheet in a transparent full-screen dialog. A header holds back, refresh and close
 * buttons above one swappable `BusinessStatisticsSheetContent`. `showContent` replaces the content
 * and, the first time, shows the dialog with the sheet hidden. A posted pass then measures the
 * sheet, caps its height and slides it up. Later content or size changes go through `resize`,
 * which merges bursts of requests into one posted re-measure. `closeAnimated` slides the sheet
 * down before `dismiss`, and the dismiss listener resets all state. Every posted step first checks
 * `isShowing`, `closing` and the current content, so late callbacks do nothing.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R

internal class BusinessStatisticsSheet(
    context: Context,
    private val onBack: () -> Unit,
    private val onClose: () -> Unit,
    private val onClosed: () -> Unit,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit
) : Dialog(context) {
    private val title = context.statisticsText("", true, 17f)
    private val contentHost = FrameLayout(context)
    private val sheet = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // The sheet is clickable so taps on it are consumed and never fall through to the shade's
        // close listener behind it.
        isClickable = true
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.card_background))
            // The eight values are x/y radius pairs: the top-left and top-right corners are
            // rounded by 14dp, and the bottom corners stay square.
            cornerRadii = floatArrayOf(
                context.dp(14).toFloat(), context.dp(14).toFloat(),
                context.dp(14).toFloat(), context.dp(14).toFloat(), 0f, 0f, 0f, 0f
            )
        }
    }
    private val shade = View(context).apply {
        // The shade is a translucent black scrim, and a tap on it calls `onClose`.
        setBackgroundColor(Color.argb(0x61, 0, 0, 0))
        setOnClickListener { onClose() }
    }
    private val root = FrameLayout(context)
    private var content: BusinessStatisticsSheetContent? = null
    private var refreshAction: () -> Unit = {}
    /**
     * Set by `showContent` when the dialog first appears and cleared by `animateEntrance`, so the
     * slide-in runs once per showing.
     */
    private var entering = false
    /**
     * While true, `resize`, posted measurements and a second `closeAnimated` all do nothing.
     */
    private var closing = false
    /**
     * Coalesces `resize` calls. Several content changes before the next frame give only one posted
     * measurement.
     */
    private var measurePending = false

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        // Outside touches are handled by the shade view rather than by the dialog itself.
        setCanceledOnTouchOutside(false)
        sheet.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = context.dp(54)
            addView(headerAction(R.drawable.ic_navigation_back, "返回", onBack))
            addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(headerAction(R.drawable.ic_action_refresh, "刷新") { refreshAction() })
            addView(headerAction(R.drawable.ic_notification_close, "关闭", onClose))
        })
        sheet.addView(context.statisticsDivider())
        sheet.addView(
            contentHost,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        root.addView(
            shade,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        root.addView(
            sheet,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
            )
        )
        // Only width or height changes trigger a resize, so a view that moves without changing
        // size does not re-measure.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) resize()
        }
        setContentView(root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            configureBottomSheetSafeArea(root, sheet, baseBottomPadding = dp(8)) { resize() }
        }
        setOnDismissListener {
            // The old content's callback is emptied so its later changes cannot call `resize` on a
            // dismissed dialog.
            content?.setOnContentChanged {}
            sheet.animate().cancel()
            shade.animate().cancel()
            content = null
            contentHost.removeAllViews()
            entering = false
            closing = false
            onBottomSafeAreaVisibilityChanged(false)
            onClosed()
        }
    }

    /**
     * A cancel, such as the back key on this cancelable dialog, calls `onBack` and does not close
     * the dialog.
     */
    override fun cancel() = onBack()

    override fun dismiss() {
        // Stops any running slide or fade before the window is removed.
        sheet.animate().cancel()
        shade.animate().cancel()
        super.dismiss()
    }

    internal val panelHeight: Int get() = sheet.height
    internal val availableHeight: Int get() = root.height

    /**
     * `position` defaults to the view's own saved `scrollPosition`, so a reshown view returns to
     * where it was.
     */
    fun showContent(label: String, view: BusinessStatisticsSheetContent, onRefresh: () -> Unit, position: Int = view.scrollPosition) {
        // The outgoing content is silenced so it no longer triggers `resize`.
        content?.setOnContentChanged {}
        content = view
        refreshAction = onRefresh
        title.text = label
        contentHost.removeAllViews()
        (view.parent as? ViewGroup)?.removeView(view)
        contentHost.addView(
            view,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        view.setOnContentChanged { resize() }
        // On the first show, the shade is transparent and the sheet is invisible until
        // `animateEntrance` places it off-screen and slides it in.
        if (!isShowing) {
            closing = false
            entering = true
            shade.alpha = 0f
            sheet.visibility = View.INVISIBLE
            super.show()
            onBottomSafeAreaVisibilityChanged(true)
            window?.apply {
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setGravity(Gravity.BOTTOM)
                decorView.setPadding(0, 0, 0, 0)
                applyBottomSheetStatusBarStyle()
            }
        }
        // Measuring is posted to run after the window's first layout. It is skipped if the content
        // was swapped or the sheet began closing meanwhile.
        root.post {
            if (content === view && isShowing && !closing) {
                measureContent(position)
                animateEntrance()
            }
        }
    }

    fun closeAnimated() {
        // Repeated calls are ignored once closing has started.
        if (!isShowing || closing) return
        closing = true
        shade.animate().alpha(0f).setDuration(160).start()
        // The sheet slides down by its own height while the shade fades, and `dismiss` runs when
        // the slide ends.
        sheet.animate()
            .translationY(sheet.height.toFloat())
            .setDuration(160)
            .withEndAction { dismiss() }
            .start()
    }

    fun resize() {
        if (!isShowing || closing || measurePending) return
        measurePending = true
        root.post {
            measurePending = false
            if (!isShowing || closing) return@post
            measureContent(content?.scrollPosition ?: 0)
            // This does nothing unless `entering` is still set, so only the first measurement
            // after showing starts the entrance.
            animateEntrance()
        }
    }

    private fun measureContent(scrollPosition: Int) {
        val target = content ?: return
        // Before the first layout `root` reports zero size, so the display size is used instead.
        val outerWidth = root.width.takeIf { it > 0 } ?: context.resources.displayMetrics.widthPixels
        val rootHeight = root.height.takeIf { it > 0 } ?: context.resources.displayMetrics.heightPixels
        // The content is first laid out unconstrained with `WRAP_CONTENT`, so the measure pass
        // reports its natural height.
        target.constrainHeight(false)
        target.layoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        contentHost.layoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        sheet.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
        )
        // Exact width with `UNSPECIFIED` height gives the full natural height of the header,
        // divider and content.
        sheet.measure(
            View.MeasureSpec.makeMeasureSpec(outerWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val desired = sheet.measuredHeight
        // `coerceAtLeast(1)` keeps the sheet height above zero. For example, if `desired` is 1200
        // and the helper allows 800, the block below switches the content into constrained mode.
        val height = resolveAdaptiveBottomSheetHeight(desired, rootHeight).coerceAtLeast(1)
        // Content taller than the allowed sheet height scrolls inside the remaining space
        if (desired > height) {
            target.constrainHeight(true)
            target.layoutParams =
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // With zero height and weight 1, the host fills whatever height is left under the
            // header and divider.
            contentHost.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        sheet.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM)
        sheet.requestLayout()
        // The scroll position is restored after the new layout. This is skipped if the content
        // changed or the sheet is closing.
        target.post {
            if (content === target && isShowing && !closing) target.restoreScroll(scrollPosition)
        }
    }

    private fun animateEntrance() {
        if (!entering) return
        entering = false
        // The sheet starts one full sheet height below its final place and then slides up to 0.
        sheet.translationY = sheet.layoutParams.height.toFloat()
        sheet.visibility = View.VISIBLE
        shade.animate().alpha(1f).setDuration(180).start()
        sheet.animate()
            .translationY(0f)
            .setDuration(180)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    private fun headerAction(icon: Int, label: String, action: () -> Unit) =
        context.statisticsIcon(icon).apply {
            // A 44×48dp touch target, with padding that leaves a 22×24dp area for the icon.
            layoutParams = LinearLayout.LayoutParams(context.dp(44), context.dp(48))
            setPadding(context.dp(11), context.dp(12), context.dp(11), context.dp(12))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            statisticsClick(label, action)
        }

    private fun dp(value: Int) = context.dp(value)
}
