/*
 * Shows the profile tab of an employee detail page: a card with the name, login phone and remark,
 * each with an edit action when editing is allowed, an optional password-reset row, and a card
 * with the two identity photos. Each photo is a thumbnail fetched through loadIdentityPreview;
 * tapping it opens the original through onViewIdentity, and its replace action goes to
 * onReplaceIdentity. The view is rebuilt by its page for every new employee record, so it holds
 * no state of its own.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal class EmployeeProfileSectionView(
    context: Context,
    private val employee: ManagedEmployee,
    canEdit: Boolean,
    private val onEditField: (EmployeeProfileField) -> Unit,
    private val onViewIdentity: (String) -> Unit,
    private val onReplaceIdentity: (String) -> Unit,
    private val loadIdentityPreview: (String, (Bitmap?) -> Unit) -> Unit,
    private val onResetPassword: (() -> Unit)?,
) : ScrollView(context) {
    // A departed employee's record stays read-only, as the coordinator also refuses the edits.
    private val editable = canEdit && !employee.isDeparted

    init {
        tag = "employee-profile-content"
        clipToPadding = false
        setPadding(dp(8), dp(10), dp(8), dp(16))
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val fields = card()
        EmployeeProfileField.entries.forEachIndexed { index, field ->
            if (index > 0) divider(fields)
            fields.addView(fieldRow(field), jobLinearMatchWidthWrapHeight())
        }
        if (onResetPassword != null && !employee.isDeparted) {
            divider(fields)
            fields.addView(row(context.getString(R.string.employee_profile_password), "••••••",
                R.string.employee_password_reset_confirm_title, "employee-profile-reset-password", onResetPassword), jobLinearMatchWidthWrapHeight())
        }
        root.addView(fields, jobLinearMatchWidthWrapHeight())
        val identity = card().apply {
            addView(label(context.getString(R.string.employee_profile_identity), 14f, R.color.primary_text, bold = true), jobLinearMatchWidthWrapHeight())
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(identitySide("front", R.string.employee_profile_front, employee.identityFront != null), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(identitySide("back", R.string.employee_profile_back, employee.identityBack != null), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(10) })
            }, jobLinearMatchWidthWrapHeight().apply { topMargin = dp(10) })
        }
        root.addView(identity, jobLinearMatchWidthWrapHeight().apply { topMargin = dp(JOB_CARD_GAP_DP) })
        addView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    private fun fieldRow(field: EmployeeProfileField): View {
        val value = field.value(employee).ifBlank {
            context.getString(if (field == EmployeeProfileField.PHONE) R.string.job_management_employee_phone_empty else R.string.employee_profile_remark_empty)
        }
        return row(context.getString(field.labelRes), value, R.string.employee_profile_edit,
            "employee-profile-edit:$field", if (editable) ({ onEditField(field) }) else null)
    }

    /** One label and value line, with an action at the end when onAction is given. */
    private fun row(labelText: String, value: String, actionRes: Int, actionTag: String, onAction: (() -> Unit)?) =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(48)
            addView(label(labelText, 14f, R.color.secondary_text), LinearLayout.LayoutParams(dp(88), ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(label(value, 15f, R.color.primary_text), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (onAction != null) {
                addView(createJobManagementAction(context, actionRes, R.color.accent, onAction).apply {
                    tag = actionTag
                    setPadding(dp(12), 0, dp(12), 0)
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(JOB_ACTION_HEIGHT_DP)).apply { marginStart = dp(8) })
            }
        }

    /**
     * A thumbnail frame for one side. Without a stored photo it shows the missing text and, when
     * editable, the upload action; with one it loads the thumbnail and opens the original on tap.
     */
    private fun identitySide(side: String, titleRes: Int, stored: Boolean) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        tag = "employee-profile-identity:$side"
        addView(label(context.getString(titleRes), 13f, R.color.secondary_text), jobLinearMatchWidthWrapHeight())
        val status = label(context.getString(if (stored) R.string.employee_profile_loading else R.string.employee_profile_identity_missing), 12f, R.color.secondary_text).apply {
            gravity = Gravity.CENTER
        }
        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE
            ViewedImageMemory.register(this)
        }
        val frame = FrameLayout(context).apply {
            background = BusinessVisualStyle.createSurface(context, R.color.message_info_background, 8, R.color.page_section_divider)
            clipToOutline = true
            addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            if (stored) {
                isClickable = true
                isFocusable = true
                contentDescription = context.getString(titleRes)
                setOnClickListener { onViewIdentity(side) }
            }
        }
        addView(frame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(96)).apply { topMargin = dp(6) })
        if (editable) {
            addView(createJobManagementAction(context,
                if (stored) R.string.job_management_employee_identity_replace else R.string.employee_create_identity_upload,
                R.color.accent, { onReplaceIdentity(side) }).apply { tag = "employee-profile-identity-replace:$side" },
                jobLinearMatchWidthWrapHeight().apply { height = dp(JOB_ACTION_HEIGHT_DP); topMargin = dp(6) })
        }
        if (stored) loadIdentityPreview(side) { bitmap ->
            if (bitmap != null) {
                image.setImageBitmap(bitmap)
                image.visibility = View.VISIBLE
                status.visibility = View.GONE
            } else {
                status.setText(R.string.job_management_employee_identity_thumbnail_failed)
            }
        }
    }

    private fun card() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(JOB_CARD_PADDING_DP), dp(8), dp(JOB_CARD_PADDING_DP), dp(JOB_CARD_PADDING_DP))
        background = createJobManagementCardSurface(context)
    }

    private fun divider(parent: LinearLayout) = parent.addView(View(context).apply {
        setBackgroundColor(context.getColor(R.color.page_section_divider))
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))

    private fun label(value: String, size: Float, colorRes: Int, bold: Boolean = false) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(colorRes))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }
}
