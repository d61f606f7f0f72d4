/*
 * A bottom-sheet dialog that shows one assistance request and lets the user approve, reject or
 * stop it. The caller pushes state in through update, which stores the payload, the remaining
 * seconds and the busy flag, then rewrites every label and visibility for three phases: pending,
 * authorized (with or without active sessions) and ended. Button taps go through secondaryAction
 * and primaryAction, which read that stored state and report "approve", "reject" or "revoke" to
 * the action callback; revoking first asks for confirmation in a separate warning dialog. show and
 * dismiss bracket the sheet with safeArea(false) and safeArea(true), and every layout change or
 * update re-runs resize to fit the sheet to the window.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.PublicAssistancePayload
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * safeArea receives false when the sheet opens and true on every dismissal. action receives one of
 * three command strings; the sheet does not change its own state after calling it and waits for
 * the caller's next update.
 */
class PublicAssistanceSheet(
    context: Context,
    private val safeArea: (Boolean) -> Unit,
    private val action: (String) -> Unit,
) : Dialog(context) {
    private val ink = context.getColor(R.color.primary_text)
    private val muted = context.getColor(R.color.secondary_text)
    private val blue = context.getColor(R.color.accent)

    private val softBlue = Color.rgb(242, 247, 252)

    /**
     * value and remaining are snapshots from the last update; the button handlers decide from
     * them, not from what the labels show.
     */
    private var value: PublicAssistancePayload? = null
    private var remaining = 0L
    /**
     * Mirrors the submitting flag from update, except that the revoke-completion path clears it
     * before dismissing; while true, taps on the buttons, the back key and the overlay do nothing.
     */
    private var busy = false
    /**
     * Holds the requestId the user chose to revoke, so that a later update with a null payload
     * closes the sheet instead of switching to the ended screen.
     */
    private var stopRequestId: String? = null
    private val detail = TextView(context).apply {
        textSize = 15f
        setTextColor(context.getColor(R.color.primary_text))
        setLineSpacing(dp(context, 6).toFloat(), 1f)
    }
    /**
     * Shows either the error text or a submitting note; update hides it when both are empty.
     */
    private val status = label("", 13f, muted).apply {
        setPadding(0, dp(context, 12), 0, 0)
    }
    private val heading = label("客服协助申请", 21f, ink, true)
    private val subtitle = label("需要您确认后才能登录", 13f, muted)
    private val headerIcon = icon(R.drawable.ic_assistance_headset, 24).apply {
        setPadding(dp(context, 11), dp(context, 11), dp(context, 11), dp(context, 11))
        background = rounded(softBlue, 15)
    }
    private val explanation = label("", 15f).apply {
        setLineSpacing(dp(context, 4).toFloat(), 1f)
    }
    private val accountName = label("", 17f, ink, true)
    private val accountRole = label("", 11f, blue).apply {
        background = rounded(Color.rgb(226, 237, 252), 5)
        setPadding(dp(context, 7), dp(context, 1), dp(context, 7), dp(context, 1))
    }
    private val accountPhone = label("", 13f, muted)
    private val accountCaption = label("", 12f, muted)
    private val loginDevices = label("", 13f, blue)
    private val durationTitle = label("", 14f, ink, true)
    private val durationNote = label("", 12f, muted)
    private val stoppingTitle = label("", 14f, ink, true)
    private val stoppingNote = label("", 12f, muted)
    private val requestedAt = label("", 11f, muted)
    private val countdown = label("", 11f, Color.rgb(173, 101, 15)).apply {
        gravity = Gravity.END
    }
    /**
     * Container for the request details, filled once by configureApplication; shown only while the
     * request is active, with detail taking its place otherwise.
     */
    private val application = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val secondary: Button = DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, false) {
        secondaryAction()
    }
    private val primary: Button = DialogVisualStyle.createActionButton(context, android.R.string.ok, R.color.accent, true) {
        primaryAction()
    }
    /**
     * Revoke confirmation; update closes it whenever the status leaves AUTHORIZED, so a stale
     * confirmation cannot stay open.
     */
    private val warning = ActionMessageDialog(context)
    private val form = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(application, LinearLayout.LayoutParams(-1, -2))
        addView(detail, LinearLayout.LayoutParams(-1, -2))
        addView(status, LinearLayout.LayoutParams(-1, -2))
    }
    private val scroll = FocusedInputAwareScrollView(context).apply { addView(form, FrameLayout.LayoutParams(-1, -2)) }
    private val sheet = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(context, 20), dp(context, 20), dp(context, 20), dp(context, 12))
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.card_background))
            // cornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left,
            // so only the two top corners get a 22 dp radius, each converted to pixels.
            cornerRadii = floatArrayOf(22f, 22f, 22f, 22f, 0f, 0f, 0f, 0f).map { dp(context, it.toInt()).toFloat() }.toFloatArray()
        }
        // A clickable sheet consumes its own taps, so they never reach root's click listener and
        // dismiss the dialog.
        isClickable = true
        addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(headerIcon, LinearLayout.LayoutParams(dp(context, 46), dp(context, 46)).apply { marginEnd = dp(context, 12) })
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(heading)
                        addView(subtitle, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 4) })
                    },
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
            },
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 20) },
        )
        addView(scroll, LinearLayout.LayoutParams(-1, -2))
        addView(
            LinearLayout(context).apply {
                // Zero width with weight 1 makes the two buttons split the row equally, with a 12
                // dp gap before primary.
                addView(secondary, LinearLayout.LayoutParams(0, dp(context, 54), 1f))
                addView(primary, LinearLayout.LayoutParams(0, dp(context, 54), 1f).apply { marginStart = dp(context, 12) })
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 10) },
        )
    }
    private val root = FrameLayout(context).apply {
        // The full-window overlay is the only shade behind the sheet, because init clears the
        // window's own dim flag.
        setBackgroundColor(Color.argb(92, 16, 42, 67))
        // With setCanceledOnTouchOutside(false) in init, this listener is the only way an outside
        // tap closes the dialog, and it is ignored while a command is being submitted.
        setOnClickListener { if (!busy) dismiss() }
        addView(sheet, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }

    /**
     * configureApplication must fill the detail rows before the content is set, and
     * requestWindowFeature has to come before setContentView, which Android enforces by throwing.
     */
    init {
        configureApplication()
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        setCanceledOnTouchOutside(false)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            configureBottomSheetSafeArea(root, sheet, dp(context, 12))
        }
        // Any change to root's bounds, such as rotation or changed insets, re-fits the sheet.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) resize()
        }
        // Closes the warning and restores the safe area on every dismissal path, matching
        // safeArea(false) in show.
        setOnDismissListener {
            warning.dismiss()
            safeArea(true)
        }
    }

    /**
     * Builds the static row structure once; update later only changes text, colors and visibility
     * of these views.
     */
    private fun configureApplication() {
        application.addView(
            explanation,
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 20) }
        )

        val account = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(softBlue, 14)
            setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14))
            addView(accountCaption)
            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(accountName, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(accountRole, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(context, 9) })
                },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 5) }
            )
            addView(accountPhone, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 5) })
            addView(loginDevices, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 5) })
        }
        application.addView(
            account,
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 20) }
        )

        application.addView(
            policyRule(
                R.drawable.ic_assistance_clock,
                durationTitle,
                durationNote,
            ),
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 14) },
        )
        application.addView(
            policyRule(
                R.drawable.ic_assistance_power,
                stoppingTitle,
                stoppingNote,
            ),
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 20) },
        )

        // A 1 dp full-width divider between the policy rules and the timestamp row.
        application.addView(View(context).apply { setBackgroundColor(Color.rgb(228, 235, 242)) }, LinearLayout.LayoutParams(-1, dp(context, 1)))
        application.addView(
            LinearLayout(context).apply {
                gravity = Gravity.TOP
                addView(requestedAt, LinearLayout.LayoutParams(0, -2, 1f))
                addView(countdown, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(context, 8) })
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 12) }
        )
    }

    /**
     * Lays out an 18 dp wide, 22 dp tall icon aligned to the top, beside a column holding title
     * and note that takes the remaining width.
     */
    private fun policyRule(
        iconResource: Int,
        title: TextView,
        note: TextView,
    ): LinearLayout = LinearLayout(context).apply {
        gravity = Gravity.TOP
        addView(
            icon(iconResource, 18),
            LinearLayout.LayoutParams(dp(context, 18), dp(context, 22)).apply {
                marginEnd = dp(context, 10)
            }
        )
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(title)
                addView(note, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 2) })
            },
            LinearLayout.LayoutParams(0, -2, 1f),
        )
    }

    /**
     * Colors default to ink; bold keeps the current typeface family and only changes its style.
     */
    private fun label(
        text: String,
        sizeSp: Float,
        color: Int = ink,
        bold: Boolean = false,
    ) = TextView(context).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun rounded(color: Int, radius: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(context, radius).toFloat()
        }

    /**
     * The icon is tinted with the accent color and hidden from accessibility services because it
     * only decorates the adjacent text.
     */
    private fun icon(resource: Int, sizeDp: Int): ImageView =
        ImageView(context).apply {
            setImageResource(resource)
            setColorFilter(blue)
            scaleType = ImageView.ScaleType.FIT_CENTER
            minimumWidth = dp(context, sizeDp)
            minimumHeight = dp(context, sizeDp)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    /**
     * The only way state enters the sheet: seconds is the remaining validity, submitting is true
     * while a command is in flight, and a non-empty error is shown in red.
     */
    fun update(
        item: PublicAssistancePayload?,
        seconds: Long,
        submitting: Boolean,
        error: String = "",
    ) {
        value = item
        remaining = seconds
        busy = submitting
        // After a confirmed revoke, a null payload means the request is gone, so the sheet closes
        // itself; a payload for a different request drops the tracking so normal rendering
        // resumes.
        if (stopRequestId != null) {
            if (item == null) {
                busy = false
                dismiss()
                return
            }
            if (item.requestId != stopRequestId) stopRequestId = null
        }
        // Blocks the back key while a submission is running.
        setCancelable(!busy)
        // Example: status "AUTHORIZED", seconds 30, activeSessions 2 gives active true, pending
        // false and inUse true, so the heading takes its third branch; status "PENDING" with
        // seconds 0 makes both false and selects the ended heading.
        val active = item != null && seconds > 0
        val pending = item?.status == "PENDING" && seconds > 0
        val inUse = (item?.activeSessions ?: 0L) > 0
        heading.text = when {
            pending -> "客服协助申请"
            !active -> "协助已结束"
            inUse -> "正在协助"
            else -> "等待客服登录"
        }
        // The subtitle is visible only while active, so the else branch effectively covers an
        // authorized request with no sessions.
        subtitle.text = when {
            pending -> "需要您确认后才能登录"
            inUse -> "客服已登录，正在协助处理问题"
            else -> "账号已授权，尚无有效协助登录"
        }
        headerIcon.visibility = if (active) View.VISIBLE else View.GONE
        subtitle.visibility = if (active) View.VISIBLE else View.GONE
        application.visibility = if (active) View.VISIBLE else View.GONE
        detail.visibility = if (active) View.GONE else View.VISIBLE
        // The stop confirmation only makes sense for an authorized request.
        if (item?.status != "AUTHORIZED" && warning.isShowing) warning.dismiss()
        // In the ended state only the secondary button remains, relabelled as close; its tap falls
        // through to dismiss in secondaryAction because value is null or remaining is not
        // positive.
        if (item == null || seconds <= 0) {
            detail.text = "本次公开协助已结束或已过期"
            secondary.text = "关闭"
            primary.visibility = View.GONE
            if (warning.isShowing) warning.dismiss()
        } else {
            primary.visibility = View.VISIBLE
            // Any targetKind other than "OWNER" is presented as a staff account.
            val role = if (item.targetKind == "OWNER") "老板" else "员工"
            val accountLabel = if (item.targetKind == "OWNER") "您的账号" else "该员工账号"
            explanation.text = if (pending) {
                "同意后，将允许客服人员登录${accountLabel}，在当前账号权限内查看信息并协助操作。"
            } else {
                "客服仅可在该账号现有权限内协助操作。您可随时停止本次协助。"
            }
            accountCaption.text = when {
                pending -> "申请登录的账号"
                inUse -> "正在协助的账号"
                else -> "已授权的账号"
            }
            accountName.text = item.targetName
            accountRole.text = role
            accountPhone.text = item.targetPhone.maskedPhone()
            loginDevices.text = "有效登录设备：${item.activeSessions} 台"
            loginDevices.visibility = if (pending) View.GONE else View.VISIBLE
            loginDevices.setTextColor(if (inUse) blue else muted)
            // A pending request shows a fixed one-hour note; once authorized, the formatted
            // expiresAt is shown instead, and a value that cannot be parsed is displayed exactly
            // as received.
            durationTitle.text = if (pending) "授权有效 1 小时" else "授权截止"
            durationNote.text = if (pending) {
                "从同意时开始计时，到期自动结束"
            } else {
                "${formatInstant(item.expiresAt.orEmpty(), "M月d日 HH:mm:ss")}，到期自动结束"
            }
            stoppingTitle.text = if (pending) "您可随时停止协助" else "停止后立即结束全部协助登录"
            stoppingNote.text = if (pending) {
                "在店铺页面停止，全部协助登录立即失效"
            } else {
                "本次协助密码同时失效"
            }
            requestedAt.text = "申请于 ${formatInstant(item.createdAt, "M月d日 HH:mm")}"
            // Example: 125 seconds renders as 2 minutes and 5 seconds; the seconds are not
            // zero-padded.
            countdown.text = "剩余 ${seconds / 60}分${seconds % 60}秒"
            secondary.text = if (pending) "拒绝" else "停止协助"
            primary.text = if (pending) "同意协助" else "关闭"
        }
        // In the authorized state the secondary button means stop, so it is drawn in the warning
        // amber instead of ink.
        secondary.setTextColor(
            if (active && !pending) Color.rgb(173, 101, 15) else ink
        )
        // An error takes precedence over the submitting note.
        status.text = error.ifEmpty { if (submitting) "正在提交…" else "" }
        status.visibility = if (status.text.isEmpty()) View.GONE else View.VISIBLE
        status.setTextColor(if (error.isEmpty()) muted else Color.rgb(217, 54, 62))
        secondary.isEnabled = !busy
        // Primary also stays disabled after expiry, even though the ended branch already hides it.
        primary.isEnabled = !busy && seconds > 0
        // Posted so that resize runs after the new text has been laid out.
        root.post { resize() }
    }

    /**
     * safeArea(false) runs before the window appears; setLayout after super.show makes the window
     * fill the screen so root can cover it.
     */
    override fun show() {
        safeArea(false)
        super.show()
        window?.setLayout(-1, -1)
        root.post { resize() }
    }

    private fun resize() {
        // Before the first layout pass root has no size, so there is nothing to fit yet.
        if (root.width <= 0 || root.height <= 0) return
        applyAdaptiveInputBottomSheetLayout(root, sheet, scroll, dp(context, 72), 0)
    }

    /**
     * Rejects a pending request, asks for confirmation on an authorized one, and otherwise just
     * closes; the busy check also catches taps queued before the button was disabled.
     */
    private fun secondaryAction() {
        if (busy) return
        when {
            value?.status == "PENDING" && remaining > 0 -> action("reject")
            value?.status == "AUTHORIZED" && remaining > 0 -> confirmStop()
            else -> dismiss()
        }
    }

    private fun primaryAction() {
        if (busy) return
        // Only a pending, unexpired request is approved; in every other state the primary button
        // simply closes the sheet.
        if (value?.status == "PENDING" && remaining > 0) action("approve") else dismiss()
    }

    private fun confirmStop() {
        warning.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = "停止协助后，本次协助密码和全部协助登录将立即失效。是否继续？",
                buttonSet = DialogButtonSet.BACK_CONFIRM,
                title = "警告",
                onConfirm = {
                    if (!busy && remaining > 0 && value?.status == "AUTHORIZED") {
                        // The id is recorded before sending the command, so the update that
                        // follows the revoke can recognise it; onConfirm rechecks the state
                        // because it may have changed while the warning was open.
                        stopRequestId = value?.requestId
                        action("revoke")
                    }
                },
                confirmLabel = "停止协助"
            )
        )
    }

    /**
     * Parses an ISO-8601 instant and renders it in the device's time zone; if parsing or
     * formatting fails, the input string is returned unchanged.
     */
    private fun formatInstant(iso: String, format: String = "MM-dd HH:mm:ss"): String =
        runCatching {
            DateTimeFormatter.ofPattern(format)
                .withZone(ZoneId.systemDefault()).format(Instant.parse(iso))
        }.getOrElse { iso }

    /**
     * Strips a leading +86; if exactly 11 characters remain, for example "+8612345678901" becomes
     * "123 **** 8901", while any other length returns the original string, prefix included.
     */
    private fun String.maskedPhone(): String {
        val digits = removePrefix("+86")
        return if (digits.length == 11) "${digits.take(3)} **** ${digits.takeLast(4)}" else this
    }
}
