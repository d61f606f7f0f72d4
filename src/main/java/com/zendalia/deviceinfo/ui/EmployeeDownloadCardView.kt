/*
 * Shows a card for sharing the employee download link. The left column holds text and a copy
 * button, and the right panel holds a tappable QR code. Tapping the QR opens an enlarged preview
 * in a full-screen dialog, with the sheet anchored at the bottom over a translucent scrim. Both QR
 * images wrap the one bitmap built at construction, and both copy buttons copy the same constant
 * link. The preview field tracks the open dialog so only one exists at a time. It is cleared on
 * dismiss, and the dialog is dismissed when the card leaves its window.
 */
@file:JvmName("EmployeeDownloadCardViewKt")

package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.zendalia.deviceinfo.R
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

class EmployeeDownloadCardView(context: Context) : LinearLayout(context) {
    /**
     * Built once per card and shared by every qrView, so opening the preview does not rebuild the
     * bitmap.
     */
    private val qr = paymentBitmap(EMPLOYEE_DOWNLOAD_URL)
    /**
     * Non-null only while a preview dialog exists; the dismiss listener resets it to null.
     */
    private var preview: Dialog? = null

    init {
        tag = "employee-download-card"
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(16), dp(16), dp(16))
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.card_background,
            14,
        )

        val content = LinearLayout(context).apply {
            orientation = VERTICAL
            addView(label(R.string.employee_download_title, 16f, bold = true))
            addView(
                label(R.string.employee_download_description, 12f),
                LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    topMargin = dp(6)
                },
            )
            addView(
                copyButton(),
                LayoutParams(WRAP_CONTENT, dp(44)).apply {
                    topMargin = dp(12)
                },
            )
        }
        // Width 0 with weight 1f lets the text column take whatever width remains after the 108dp
        // QR panel and its 12dp left margin.
        addView(content, LayoutParams(0, WRAP_CONTENT, 1f))

        val qrPanel = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            tag = "employee-download-preview"
            contentDescription = context.getString(R.string.employee_download_enlarge)
            isFocusable = true
            background = BusinessVisualStyle.createClickableSurface(
                context,
                R.color.card_background,
                8,
            )
            // The 104dp image sits inside the 108dp-wide panel, leaving a small inset.
            addView(
                qrView("employee-download-qr"),
                LayoutParams(dp(104), dp(104)),
            )
            addView(
                label(R.string.employee_download_enlarge, 11f).apply {
                    gravity = Gravity.CENTER
                },
                LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    topMargin = dp(7)
                    bottomMargin = dp(5)
                },
            )
            setOnClickListener { showPreview() }
        }
        addView(
            qrPanel,
            LayoutParams(dp(108), WRAP_CONTENT).apply {
                leftMargin = dp(12)
            },
        )
    }

    /**
     * Creates a new ImageView and BitmapDrawable on each call but wraps the shared bitmap.
     * Filtering is off, so scaling up to the 240dp preview keeps hard pixel edges instead of
     * blurring the modules.
     */
    private fun qrView(viewTag: String): ImageView =
        ImageView(context).apply {
            tag = viewTag
            setImageDrawable(
                BitmapDrawable(resources, qr).apply {
                    isFilterBitmap = false
                },
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = context.getString(R.string.employee_download_qr_description)
        }

    /**
     * Returns a fresh button each time, because one view cannot be added to both the card and the
     * preview sheet.
     */
    private fun copyButton(): TextView =
        TextView(context).apply {
            tag = "employee-download-copy"
            setText(R.string.employee_download_copy)
            textSize = 14f
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.WHITE)
            setPadding(dp(15), 0, dp(15), 0)
            // mutate keeps the white tint from affecting other users of the same drawable.
            // setBounds is required because setCompoundDrawables draws using the drawable's own
            // bounds. If the resource is missing, the button has no icon.
            val icon = context.getDrawable(R.drawable.ic_payment_copy)?.mutate()?.apply {
                setTint(Color.WHITE)
                setBounds(0, 0, dp(16), dp(16))
            }
            setCompoundDrawables(icon, null, null, null)
            compoundDrawablePadding = dp(6)
            background = BusinessVisualStyle.createClickableSurface(context, R.color.accent, 9)
            isFocusable = true
            setOnClickListener { copyLink() }
        }

    /**
     * copied is true only when a ClipboardManager exists and setPrimaryClip does not throw
     * SecurityException. A missing service falls through the elvis to false, and either way one
     * toast reports the outcome.
     */
    private fun copyLink() {
        val copied = context.getSystemService(ClipboardManager::class.java)?.let { clipboard ->
            try {
                clipboard.setPrimaryClip(
                    ClipData.newPlainText(
                        context.getString(R.string.employee_download_title),
                        EMPLOYEE_DOWNLOAD_URL,
                    ),
                )
                true
            } catch (e: SecurityException) {
                false
            }
        } ?: false
        Toast.makeText(
            context,
            if (copied) R.string.employee_download_copied else R.string.share_invitation_copy_failed,
            Toast.LENGTH_SHORT,
        ).show()
    }

    private fun showPreview() {
        // Repeated taps while the preview is showing return early instead of stacking a second
        // dialog.
        if (preview?.isShowing == true) return
        val dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        val sheet = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20), dp(18), dp(20), dp(16))
            background = BusinessVisualStyle.createBottomSheetBackground(context, 22)
            // Making the sheet clickable consumes taps on it, so they never reach the root's
            // dismiss listener.
            isClickable = true
        }
        sheet.addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    label(R.string.employee_download_preview_title, 18f, bold = true),
                    LayoutParams(0, WRAP_CONTENT, 1f),
                )
                addView(
                    label(R.string.customer_edit_store_image_close, 14f).apply {
                        tag = "employee-download-close"
                        gravity = Gravity.CENTER
                        minHeight = dp(44)
                        isFocusable = true
                        setTextColor(context.getColor(R.color.accent))
                        setOnClickListener { dialog.dismiss() }
                    },
                    LayoutParams(dp(52), WRAP_CONTENT),
                )
            },
            LayoutParams(MATCH_PARENT, WRAP_CONTENT),
        )
        sheet.addView(label(R.string.employee_download_platforms, 12f))
        sheet.addView(
            qrView("employee-download-large-qr"),
            LayoutParams(dp(240), dp(240)).apply {
                topMargin = dp(14)
                bottomMargin = dp(16)
            },
        )
        sheet.addView(copyButton(), LayoutParams(MATCH_PARENT, dp(46)))

        val scrollView = ScrollView(context).apply {
            addView(sheet)
            isFillViewport = false
        }
        val root = FrameLayout(context).apply {
            // The root paints its own scrim at alpha 92 of 255, about 36% opacity. Tapping
            // anywhere outside the sheet dismisses the dialog.
            setBackgroundColor(Color.argb(92, 0x10, 0x2A, 0x43))
            setOnClickListener { dialog.dismiss() }
            // WRAP_CONTENT with Gravity.BOTTOM keeps the scrollable sheet at the bottom edge,
            // sized to its content.
            addView(
                scrollView,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM,
                ),
            )
        }
        dialog.setContentView(root)
        // Clearing preview here lets the next tap open a new dialog, whether it closed through the
        // close label, the scrim or the card detaching.
        dialog.setOnDismissListener { preview = null }
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The window's own dim is removed because the root already draws the scrim, so the two
            // do not stack.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            configureBottomSheetSafeArea(root, sheet, dp(16))
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }
        // preview is assigned before show so the guard above already sees this dialog.
        preview = dialog
        dialog.show()
        // Stretching the window to the full screen lets the scrim cover it and lets Gravity.BOTTOM
        // place the sheet at the screen's bottom.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
    }

    /**
     * Dismissing here keeps the dialog from outliving the card, and the dismiss listener then
     * resets preview.
     */
    override fun onDetachedFromWindow() {
        preview?.dismiss()
        super.onDetachedFromWindow()
    }

    /**
     * Bold labels use the primary text color and a bold typeface; others use the secondary color.
     */
    private fun label(textRes: Int, size: Float, bold: Boolean = false): TextView =
        TextView(context).apply {
            setText(textRes)
            textSize = size
            setTextColor(context.getColor(if (bold) R.color.primary_text else R.color.secondary_text))
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }
}

/*
 * Declares the download link that the card copies and encodes.
 */
const val EMPLOYEE_DOWNLOAD_URL = "https://downloads.example/employee/"
