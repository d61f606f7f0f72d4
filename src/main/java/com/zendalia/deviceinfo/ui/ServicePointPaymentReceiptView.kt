/*
 * Renders a service-point top-up order as a vertical receipt card: a header row with title and
 * amount, a status pill, a perforation strip, a fixed-size QR area and instruction and feedback
 * lines. The callers drive it only through bind, showError and showNotice. bind recomputes every
 * visible state from its arguments and clears any feedback, so an error or notice shown earlier
 * lasts only until the next bind. Both feedback methods end in revealFeedback, which scrolls the
 * message into view once layout has finished.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.servicePointOrderLabel

/**
 * Service-point top-up checkout rendered as a perforated receipt.
 */
class ServicePointPaymentReceiptView(context: Context) : LinearLayout(context) {
    /**
     * With maxLines 1 and uniform auto-size, a long title shrinks from 20 sp down to 13 sp in 1 sp
     * steps instead of wrapping; the 36-dp-high header row gives it a fixed box to fit into.
     */
    private val title = createAuthText(context, "", 20f, R.color.primary_text).apply {
        setTypeface(typeface, Typeface.BOLD)
        maxLines = 1
        setAutoSizeTextTypeUniformWithConfiguration(13, 20, 1, TypedValue.COMPLEX_UNIT_SP)
    }

    private val amount = createAuthText(context, "", 27f, R.color.accent).apply {
        setTypeface(typeface, Typeface.BOLD)
        maxLines = 1
    }

    /**
     * Pill-shaped badge whose text bind sets from the order state and showError may replace; the
     * rounded background is built here and is never changed afterwards.
     */
    private val status = createAuthText(context, "", 13f, R.color.accent).apply {
        setPadding(context.dp(12), context.dp(3), context.dp(12), context.dp(3))
        background = GradientDrawable().apply {
            cornerRadius = context.dp(20).toFloat()
            setColor(context.getColor(R.color.notification_banner_background))
        }
    }

    private val image = ImageView(context).apply {
        contentDescription = "服务点充值二维码"
    }

    private val progress = ProgressBar(context).apply {
        indeterminateTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
        contentDescription = "正在生成充值二维码"
    }

    /**
     * The polite live region lets accessibility services announce each new stage text without
     * interrupting speech already in progress.
     */
    private val stageMessage = createAuthText(context, "", 15f, R.color.secondary_text).apply {
        gravity = Gravity.CENTER
        setPadding(context.dp(8), 0, context.dp(8), 0)
        tag = "service-point-payment-status"
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    private val instruction = createAuthText(context, "请使用支付宝扫码支付", 16f, R.color.primary_text).apply {
        gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * Hidden until showError or showNotice reveals it, and hidden again by every bind call.
     */
    private val feedback = createAuthText(context, "", 13f, R.color.secondary_text).apply {
        gravity = Gravity.CENTER
        visibility = GONE
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    init {
        orientation = VERTICAL
        tag = "service-point-payment-receipt"
        setPadding(0, context.dp(14), 0, context.dp(16))
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.card_background))
            cornerRadius = context.dp(6).toFloat()
            setStroke(context.dp(1), context.getColor(R.color.page_section_divider))
        }

        // The title gets zero width and weight 1, so the amount keeps its wrapped width and the
        // title fills whatever is left of the row.
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(context.dp(16), 0, context.dp(16), 0)
            addView(title, LayoutParams(0, context.dp(36), 1f))
            addView(
                amount,
                LayoutParams(LayoutParams.WRAP_CONTENT, context.dp(36)).apply { leftMargin = context.dp(8) }
            )
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        addView(
            status,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                leftMargin = context.dp(16)
                topMargin = context.dp(3)
            }
        )

        addView(
            ReceiptPerforationView(context),
            LayoutParams(LayoutParams.MATCH_PARENT, context.dp(18)).apply { topMargin = context.dp(8) }
        )

        // The image fills a 210 by 210 dp box, and the spinner and stage message are both centred
        // in it; the 40 dp bottom margin lifts the spinner and the 40 dp top margin lowers the
        // message, so the two stack instead of overlapping.
        addView(FrameLayout(context).apply {
            addView(image, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            addView(progress, FrameLayout.LayoutParams(context.dp(30), context.dp(30), Gravity.CENTER).apply {
                bottomMargin = context.dp(40)
            })
            addView(stageMessage, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
                topMargin = context.dp(40)
            })
        }, LayoutParams(context.dp(210), context.dp(210)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = context.dp(8)
        })

        addView(instruction, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dp(12)
        })
        addView(
            createAuthText(context, "以服务器确认到账为准", 12f, R.color.secondary_text).apply {
                gravity = Gravity.CENTER
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = context.dp(5) }
        )
        addView(
            feedback,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = context.dp(10)
                leftMargin = context.dp(12)
                rightMargin = context.dp(12)
            }
        )
    }

    /**
     * Every field is rewritten on each call, so a caller that polls the order can call bind
     * repeatedly; nothing from an earlier bind, showError or showNotice survives except the
     * feedback text colour.
     */
    fun bind(
        yuan: String,
        points: String,
        state: String,
        bitmap: Bitmap?,
        invalidUrl: Boolean = false
    ) {
        title.text = context.getString(
            R.string.service_point_payment_receipt_title,
            servicePointPackageValue(points)
        )
        amount.text = context.getString(
            R.string.service_point_payment_receipt_amount,
            servicePointPackageValue(yuan)
        )
        // CREATING and PENDING get fixed labels here, and every other state is passed to
        // servicePointOrderLabel.
        status.text = when (state) {
            "CREATING" -> "生成中"
            "PENDING" -> "待支付"
            else -> servicePointOrderLabel(state)
        }
        image.setImageBitmap(bitmap)
        image.visibility = if (bitmap != null) VISIBLE else GONE
        // Spinner only while the QR code is still expected to arrive
        val showProgress = bitmap == null && state !in setOf("PAID", "CLOSED") && !invalidUrl
        progress.visibility = if (showProgress) VISIBLE else GONE
        // invalidUrl is checked before the state, so it wins even for a paid order. For example,
        // bitmap null, state PENDING and invalidUrl false gives a visible spinner, the generating
        // text, and a hidden instruction.
        stageMessage.text = when {
            invalidUrl -> "充值二维码暂时无法显示，请点击“刷新支付结果”重试。"
            state == "PAID" -> "充值已到账"
            state == "CLOSED" -> "订单已关闭"
            else -> "正在生成充值二维码，完成后会自动显示。"
        }
        // The message is shown whenever there is no bitmap, so in PAID, CLOSED or invalid-URL
        // cases it explains why no code is displayed.
        stageMessage.visibility = if (bitmap == null) VISIBLE else GONE
        instruction.visibility = if (bitmap != null) VISIBLE else GONE
        feedback.visibility = GONE
    }

    /**
     * Stops the spinner for good, because only a later bind can show it again.
     */
    fun showError(message: String) {
        progress.visibility = GONE
        // When a QR code is already on screen, its status and stage text are left alone and only
        // the feedback line reports the error.
        if (image.visibility != VISIBLE) {
            stageMessage.text = "暂时无法获取二维码，请刷新重试"
            status.text = "待重试"
        }
        feedback.setTextColor(context.getColor(R.color.action_stop))
        feedback.text = message
        feedback.visibility = VISIBLE
        revealFeedback()
    }

    /**
     * Same display path as showError, but in the secondary text colour; it leaves the spinner,
     * stage text and status untouched.
     */
    fun showNotice(message: String) {
        feedback.setTextColor(context.getColor(R.color.secondary_text))
        feedback.text = message
        feedback.visibility = VISIBLE
        revealFeedback()
    }

    /**
     * Waits for the next layout pass, then asks the ancestors to scroll the whole feedback line
     * into view, so the just-made-visible text has a real width and height to request.
     */
    private fun revealFeedback() {
        feedback.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on the first callback so that later layouts, such as those caused by
                // other views changing, do not keep scrolling back to the feedback line.
                feedback.viewTreeObserver.removeOnGlobalLayoutListener(this)
                feedback.requestRectangleOnScreen(
                    Rect(0, 0, feedback.width, feedback.height),
                    true
                )
            }
        })
        // Forces a layout pass so the listener fires even when changing the text and visibility
        // alone would not trigger one.
        feedback.requestLayout()
    }
}
