/*
 * Builds a store-application status page as one vertical column: a fixed brand header, a scrolling
 * body and a bottom bar holding logout and refresh buttons. The whole view tree is assembled once
 * in init and never rebuilt. Afterwards, render switches texts and visibility between the pending
 * and rejected states from a session snapshot. setBusy and showFeedback each touch only their own
 * views, so they can be called before or after render in any order. The edit callback is the click
 * handler of the edit text, while refresh and logout are handed to the bottom buttons' actions.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.SessionStoreSnapshot

/**
 * 店铺申请审核状态页：提交后等待审核；被驳回时显示审核意见，并可修改资料重新提交。
 */
class StoreApplicationReviewPageView(
    context: Context,
    refresh: () -> Unit,
    logout: () -> Unit,
    edit: () -> Unit,
) : LinearLayout(context) {
    /**
     * Holds everything from the mascot down to the refresh hint; the feedback line is added to the
     * outer column instead, so it sits outside this group.
     */
    private val pendingContent = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }
    private val caption = text("让您的生意管理更省心", 15f).apply {
        setTextColor(Color.rgb(227, 239, 255))
        tag = "store-review.caption"
    }
    private val title = text("店铺申请成功", 30f, bold = true)
    /**
     * The initial text matches render's pending branch, so the page reads as pending before render
     * is first called.
     */
    private val notice = text(
        "您的店铺资料已提交\n请稍等一下，\n我们将在 1 个工作日内完成审核。",
        16f,
    )
    private val state = text("● 等待审核批准", 15f, bold = true)
    /**
     * Starts empty; only render fills shop and reason.
     */
    private val shop = text("", 14f)
    private val reason = text("", 16f)
    private val feedback = text("", 13f)
    /**
     * Visible from construction, and only render hides it, so it shows until render runs with a
     * non-rejected status.
     */
    private val editButton = text("修改资料并重新提交", 16f, bold = true).apply {
        setTextColor(Color.rgb(22, 119, 255))
        setOnClickListener { edit() }
        tag = "store-review.edit"
    }
    /**
     * Public so callers can reach it; setBusy changes its enabled state, alpha and text.
     */
    val refreshButton = DetailPageBottomButton(
        context,
        DetailPageBottomAction("刷新状态", refresh, primary = true),
    ).apply {
        tag = "store-review.refresh"
    }
    /**
     * setBusy never touches this button, so logout stays usable while a refresh is in progress.
     */
    private val logoutButton = DetailPageBottomButton(
        context,
        DetailPageBottomAction(
            text = "返回登录",
            onClick = logout,
            primary = true,
        ),
    ).apply { tag = "store-review.logout" }

    init {
        orientation = VERTICAL
        background = ReviewGradient()
        tag = "store-review.page"
        // The header row is 58dp tall, and the brand text fills it and is centered vertically.
        addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(22), 0, dp(22), 0)
                addView(
                    text("鸡蛋管家", 21f, bold = true).apply {
                        setTextColor(Color.WHITE)
                        tag = "store-review.brand"
                    },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT),
                )
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(58)),
        )
        // isFillViewport stretches the inner column to at least the scroller's height when the
        // content is short.
        val scroller = ScrollView(context).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            addView(
                LinearLayout(context).apply {
                    orientation = VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(0, dp(10), 0, dp(24))
                    addView(caption, margin(0, 0, 20).apply { topMargin = this@StoreApplicationReviewPageView.dp(20) })
                    addView(pendingContent, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                    // A 262x236dp frame whose children draw in the order they are added: the 213dp
                    // circle, then the 226x217dp mascot over it, then the 37dp check badge at the
                    // bottom-end, inset 8dp and 13dp.
                    pendingContent.addView(
                        FrameLayout(context).apply {
                            val circle = View(context).apply {
                                background = GradientDrawable().apply {
                                    shape = GradientDrawable.OVAL
                                    // 0x12FFFFFF fits in a Kotlin Int because its top byte is
                                    // below 0x80. Literals such as 0xFFB9D7EE exceed Int range,
                                    // which is why they need toInt().
                                    setColor(0x12FFFFFF)
                                    setStroke(dp(1), 0x28FFFFFF)
                                }
                            }
                            addView(
                                circle,
                                FrameLayout.LayoutParams(
                                    this@StoreApplicationReviewPageView.dp(213),
                                    this@StoreApplicationReviewPageView.dp(213),
                                    Gravity.CENTER,
                                ),
                            )
                            addView(
                                ImageView(context).apply {
                                    setImageResource(R.drawable.store_application_mascot)
                                    scaleType = ImageView.ScaleType.FIT_CENTER
                                    contentDescription = "鸡蛋管家形象"
                                },
                                FrameLayout.LayoutParams(
                                    this@StoreApplicationReviewPageView.dp(226),
                                    this@StoreApplicationReviewPageView.dp(217),
                                    Gravity.CENTER,
                                ),
                            )
                            addView(
                                text("✓", 23f, bold = true).apply {
                                    setTextColor(Color.rgb(37, 155, 125))
                                    background = GradientDrawable().apply {
                                        shape = GradientDrawable.OVAL
                                        setColor(Color.WHITE)
                                        setStroke(dp(3), 0xFFB9D7EE.toInt())
                                    }
                                },
                                FrameLayout.LayoutParams(
                                    this@StoreApplicationReviewPageView.dp(37),
                                    this@StoreApplicationReviewPageView.dp(37),
                                    Gravity.END or Gravity.BOTTOM,
                                ).also {
                                    it.rightMargin = this@StoreApplicationReviewPageView.dp(8)
                                    it.bottomMargin = this@StoreApplicationReviewPageView.dp(13)
                                },
                            )
                        },
                        LinearLayout.LayoutParams(
                            this@StoreApplicationReviewPageView.dp(262),
                            this@StoreApplicationReviewPageView.dp(236),
                        ),
                    )
                    pendingContent.addView(
                        text("欢迎加入鸡蛋管家", 12f, bold = true).apply { setTextColor(Color.rgb(105, 143, 186)) },
                        margin(0, 0, 24),
                    )
                    title.apply { tag = "store-review.title" }
                    pendingContent.addView(title, margin(18, 18, 10))
                    pendingContent.addView(notice, margin(22, 22, 14))
                    // In the status row, state takes all leftover width through its zero width and
                    // weight 1. shop keeps its natural width, end-aligned and capped at 165dp, so
                    // a long store name wraps instead of pushing state out.
                    pendingContent.addView(
                        LinearLayout(context).apply {
                            gravity = Gravity.CENTER_VERTICAL
                            setPadding(dp(8), dp(16), dp(8), dp(16))
                            background = GradientDrawable().apply {
                                setColor(Color.TRANSPARENT)
                                setStroke(dp(1), 0xFFE6EDF5.toInt())
                            }
                            state.apply {
                                setTextColor(0xFFAA7A27.toInt())
                                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                            }
                            addView(state, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                            shop.apply {
                                gravity = Gravity.END
                                maxWidth = this@StoreApplicationReviewPageView.dp(165)
                            }
                            addView(shop)
                        },
                        margin(28, 28, 24),
                    )
                    reason.apply {
                        setTextColor(0xFFC63F45.toInt())
                        tag = "store-review.reason"
                    }
                    pendingContent.addView(reason, margin(24, 24, 12))
                    pendingContent.addView(editButton, margin(24, 24, 8))
                    pendingContent.addView(text("点击下方“刷新状态”，查看审核结果。", 13f), margin(24, 24, 18))
                    feedback.apply {
                        tag = "store-review.feedback"
                        setTextColor(0xFFBE4349.toInt())
                    }
                    addView(feedback, margin(24, 24, 12))
                },
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT),
            )
        }
        // Height 0 with weight 1 gives the scroller all the space between the 58dp header and the
        // 54dp bottom bar.
        addView(scroller, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // Two weight-1 cells split the bar into equal halves. The refresh button is wrapped in a
        // FrameLayout that it fills.
        addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                setBackgroundColor(Color.WHITE)
                addView(logoutButton, LayoutParams(0, this@StoreApplicationReviewPageView.dp(54), 1f))
                addView(
                    FrameLayout(context).apply {
                        addView(
                            refreshButton,
                            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
                        )
                    },
                    LayoutParams(0, this@StoreApplicationReviewPageView.dp(54), 1f),
                )
            },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(54)),
        )
        // The callback applies the four reported values as this page's padding, which insets the
        // header, the scroller and the bottom bar together.
        observeAuthSafeInsets { start, top, end, bottom -> setPadding(start, top, end, bottom) }
    }

    /**
     * Only an exact, case-sensitive applicationStatus of "REJECTED" selects the rejected texts.
     * Any other value, a null status or a null snapshot renders as pending, with an empty shop
     * name and reason. For example, "rejected" in lower case still shows "店铺申请成功".
     */
    fun render(store: SessionStoreSnapshot?) {
        val rejected = store?.applicationStatus == "REJECTED"
        title.text = if (rejected) "店铺申请未通过" else "店铺申请成功"
        notice.text = if (rejected) {
            "请根据审核意见修改店铺资料后重新提交。"
        } else {
            "您的店铺资料已提交\n请稍等一下，\n我们将在 1 个工作日内完成审核。"
        }
        state.text = if (rejected) "● 审核未通过" else "● 等待审核批准"
        shop.text = store?.name.orEmpty()
        // The note is written even when pending, but it stays hidden because the visibility line
        // below hides it.
        reason.text = store?.applicationNote.orEmpty()
        reason.visibility = if (rejected) VISIBLE else GONE
        editButton.visibility = if (rejected) VISIBLE else GONE
    }

    /**
     * loadingText is read only when busy. setBusy(true) shows "正在刷新…", setBusy(true, "X") shows X,
     * and setBusy(false, "X") ignores X and restores "刷新状态". The elvis operator binds inside the
     * if branch.
     */
    fun setBusy(busy: Boolean, loadingText: String? = null) {
        refreshButton.isEnabled = !busy
        refreshButton.alpha = if (busy) 0.45f else 1f
        refreshButton.text = if (busy) loadingText ?: "正在刷新…" else "刷新状态"
        editButton.isEnabled = !busy
    }

    /**
     * The message stays until the next call, because render never clears it. isError picks the red
     * colour; otherwise the line uses the same grey as non-bold text from text().
     */
    fun showFeedback(message: String, isError: Boolean = true) {
        feedback.text = message
        feedback.setTextColor(if (isError) 0xFFBE4349.toInt() else 0xFF71839A.toInt())
    }

    /**
     * Creates a centered TextView with 5dp of extra line spacing. Bold text gets the dark colour
     * and a bold typeface, while regular text gets grey; callers override the colour afterwards
     * where needed.
     */
    private fun text(value: String, size: Float, bold: Boolean = false): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(if (bold) 0xFF102A43.toInt() else 0xFF71839A.toInt())
        gravity = Gravity.CENTER
        setLineSpacing(dp(5).toFloat(), 1f)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * Takes margins in dp in the order left, right, top. Width is MATCH_PARENT and the bottom
     * margin stays 0, so margin(24, 24, 12) gives 24dp on each side and 12dp above.
     */
    private fun margin(
        left: Int,
        right: Int,
        top: Int,
    ) = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        leftMargin = dp(left)
        rightMargin = dp(right)
        topMargin = dp(top)
    }

    /**
     * The conversion truncates toward zero: at density 2.75, dp(37) is 101.75, which becomes 101
     * pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
