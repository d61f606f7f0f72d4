/*
 * Shows a dialog whose bottom panel, sized to three quarters of the screen height, displays one
 * side of an employee identity image that is loaded asynchronously through load. showSide sets the
 * title, shows the dialog and reports the safe area as visible. After layout it sizes the panel
 * and calls requestImage. Every request and every dismissal increments requestGeneration, so a
 * result arriving after dismissal or after a newer request is ignored. Tapping the backdrop or the
 * close button dismisses the dialog; tapping the feedback text retries the load.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

class EmployeeIdentityViewer(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val load: ((Result<Bitmap>) -> Unit) -> Unit,
) : Dialog(context) {
    private val root: FrameLayout
    private val panel: LinearLayout
    private val title: TextView
    private val image: ImageView
    private val feedback: TextView
    /**
     * True while a request is outstanding, so repeated taps on the feedback text cannot start
     * parallel loads.
     */
    private var loading = false
    /**
     * Incremented per request and per dismissal. A callback applies only if its captured value
     * still matches.
     */
    private var requestGeneration = 0

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        title = createJobDialogTitle(context)
        image =
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                ViewedImageMemory.register(this)
            }
        feedback =
            TextView(context).apply {
                textSize = 14f
                gravity = Gravity.CENTER
                setTextColor(context.getColor(R.color.secondary_text))
                isFocusable = true
                setPadding(dp(16), dp(16), dp(16), dp(16))
                setOnClickListener { requestImage() }
            }

        root =
            FrameLayout(context).apply {
                // Translucent black scrim (alpha 97 of 255) drawn by the root itself, since the
                // window's own dimming is cleared below.
                setBackgroundColor(Color.argb(97, 0, 0, 0))
                setOnClickListener { dismiss() }
            }
        panel =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Making the panel clickable consumes taps inside it, so they never reach root's
                // dismiss listener.
                isClickable = true
                setPadding(dp(20), dp(20), dp(20), dp(16))
                background = BusinessVisualStyle.createBottomSheetBackground(context, 22)
                addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(
                    FrameLayout(context).apply {
                        addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                        addView(feedback, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                        topMargin = dp(16)
                        bottomMargin = dp(16)
                    },
                )
                addView(
                    DialogVisualStyle.createSingleActionButton(context, R.string.employee_profile_close) { dismiss() },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
                )
            }
        root.addView(panel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)
        window?.let { dialogWindow ->
            dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialogWindow.configureBottomSheetSafeArea(root, panel, dp(16))
        }
        setOnDismissListener {
            requestGeneration++
            // A pending load is now stale; allow the next show to start a fresh one.
            loading = false
            // Clears the old bitmap so reopening for the other side does not briefly show the
            // previous image.
            image.setImageDrawable(null)
            onBottomSafeAreaVisibilityChanged(false)
        }
    }

    fun showSide(side: String) {
        // Any value other than "front" shows the back-side title.
        title.setText(if (side == "front") R.string.employee_profile_front else R.string.employee_profile_back)
        super.show()
        // A full-screen window lets root cover the screen, so its scrim receives outside taps.
        window?.let { dialogWindow ->
            dialogWindow.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
            )
            dialogWindow.decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle(dialogWindow)
        }
        onBottomSafeAreaVisibilityChanged(true)
        // Posting waits for layout so root.height is known. For example, a root height of 2000px
        // gives a 1500px panel, and only then does the first load start.
        root.post {
            panel.layoutParams =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (root.height * 0.75f).toInt(),
                    Gravity.BOTTOM,
                )
            requestImage()
        }
    }

    private fun requestImage() {
        // Ignores calls while a load is pending or the dialog is hidden.
        if (loading || !isShowing) return
        loading = true
        feedback.setText(R.string.employee_profile_loading)
        feedback.visibility = View.VISIBLE
        val generation = ++requestGeneration
        val memoryGeneration = ViewedImageMemory.generation
        load { result ->
            if (!isShowing || generation != requestGeneration) return@load
            loading = false
            // A bitmap is also discarded if ViewedImageMemory.generation changed during the load.
            // The feedback text then stays visible with the failure message.
            val bitmap = result.getOrNull()?.takeIf { memoryGeneration == ViewedImageMemory.generation }
            image.setImageBitmap(bitmap)
            feedback.visibility = if (bitmap == null) View.VISIBLE else View.GONE
            // An exception message is shown with a retry prompt on a second line; otherwise the
            // generic failure string is used. On success this text is set but hidden.
            feedback.text =
                result.exceptionOrNull()
                    ?.message
                    ?.let { "$it\n点击重试" }
                    ?: context.getString(R.string.employee_profile_image_failed)
        }
    }
}
