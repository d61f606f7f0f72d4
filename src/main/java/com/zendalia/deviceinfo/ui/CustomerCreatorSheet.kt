/*
 * Checks a quick-create customer draft and returns the first rule it breaks, or null when the
 * draft passes.
 *
 * CustomerCreatorSheet is the bottom sheet of a quick customer creation: customer name, contact
 * and phone, with a button that adds the customer and, when allowed, one that adds it and opens its
 * profile. Submit checks the draft first and shows the broken rule's message; a valid draft goes to
 * the caller with the chosen destination. From then on the inputs stay locked: the caller reports
 * progress, a retry (the buttons come back for the same draft) or the end of the submission, which
 * closes the sheet. onVisibilityChanged follows the sheet's visibility.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.zendalia.deviceinfo.R

internal fun validateCustomerQuickCreateDraft(
    draft: CustomerQuickCreateDraft,
    existingCustomerNames: Set<String>,
    contactRequired: Boolean = false
): CustomerQuickCreateError? {
    return when {
        draft.name.isEmpty() -> CustomerQuickCreateError.NAME_REQUIRED
        // Names are compared without case, so "ann" clashes with an existing "ANN"; an empty name
        // is reported before any duplicate.
        existingCustomerNames.any { it.equals(draft.name, ignoreCase = true) } ->
            CustomerQuickCreateError.NAME_DUPLICATE
        contactRequired && draft.contactName.isEmpty() ->
            CustomerQuickCreateError.CONTACT_REQUIRED
        else -> null
    }
}

/** Where a quick creation goes once the customer exists: back to the list, or on to its profile. */
internal enum class CustomerCreateDestination { LIST, PROFILE }

internal class CustomerCreatorSheet(
    context: Context,
    private val onVisibilityChanged: (Boolean) -> Unit
) : Dialog(context) {
    // True from a valid submit until the submission completes; the inputs stay locked meanwhile.
    private var submitting = false
    // True while the caller's request runs; the buttons are locked only then.
    private var busy = false
    private var existingNames: Set<String> = emptySet()
    private var contactRequired = false
    private var onSubmit: ((CustomerQuickCreateDraft, CustomerCreateDestination) -> Unit)? = null
    private var destination = CustomerCreateDestination.LIST
    private val title = customerText(context, "", 20f, bold = true).apply { setTextColor(context.getColor(R.color.primary_text)) }
    private val category = customerText(context, "", 13f).apply { setTextColor(context.getColor(R.color.secondary_text)) }
    private val name = input(R.string.customer_edit_name_hint, 40, "customer-creator-name")
    private val contactLabel = customerText(context, "", 13f).apply { setTextColor(context.getColor(R.color.secondary_text)) }
    private val contact = input(R.string.customer_edit_contact_name_hint, 40, "customer-creator-contact")
    private val phone = input(R.string.auth_store_contact_phone_hint, 20, "customer-creator-phone").apply {
        inputType = InputType.TYPE_CLASS_PHONE
    }
    private val message = customerText(context, "", 13f)
    private val cancel = DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, false) { cancel() }
    private val create = DialogVisualStyle.createActionButton(context, R.string.customer_create_action, R.color.accent, true) {
        submit(CustomerCreateDestination.LIST)
    }.apply { tag = "customer-creator-create" }
    private val profile = DialogVisualStyle.createActionButton(context, R.string.customer_create_action, R.color.accent, false) {
        submit(CustomerCreateDestination.PROFILE)
    }.apply {
        tag = "customer-creator-profile"
        text = "添加并完善资料"
    }

    init {
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = "customer-creator"
            isClickable = true
            setPadding(dp(context, 20), dp(context, 16), dp(context, 20), dp(context, 12))
            background = BusinessVisualStyle.createBottomSheetBackground(context, 22)
            addView(title)
            addView(category, full(4))
            addView(name, full(14))
            addView(contactLabel, full(10))
            addView(contact, full(4))
            addView(phone, full(10))
            addView(message, full(6))
            addView(profile, LinearLayout.LayoutParams(-1, dp(context, 48)).apply { topMargin = dp(context, 14) })
            addView(LinearLayout(context).apply {
                addView(cancel, LinearLayout.LayoutParams(0, dp(context, 48), 1f))
                addView(create, LinearLayout.LayoutParams(0, dp(context, 48), 1f).apply { marginStart = dp(context, 12) })
            }, full(10))
        }
        val root = FrameLayout(context).apply {
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            setOnClickListener { if (!submitting) cancel() }
            addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            configureBottomSheetSafeArea(this, root, panel, dp(context, 12))
        }
        setOnDismissListener {
            submitting = false
            busy = false
            onSubmit = null
            onVisibilityChanged(false)
        }
    }

    /**
     * contactLabel names the contact field (the plain contact label when null); allowProfile
     * offers the button that opens the new customer's profile afterwards.
     */
    fun showSheet(
        title: String,
        categoryName: String,
        existingCustomerNames: Set<String>,
        contactRequired: Boolean,
        @StringRes contactLabel: Int?,
        allowProfile: Boolean,
        onSubmit: (CustomerQuickCreateDraft, CustomerCreateDestination) -> Unit
    ) {
        if (isShowing) return
        this.existingNames = existingCustomerNames
        this.contactRequired = contactRequired
        this.onSubmit = onSubmit
        this.title.text = title
        category.text = categoryName
        category.isVisible = categoryName.isNotBlank()
        this.contactLabel.text = if (contactLabel == null) context.getString(R.string.customer_flat_contact) else context.getString(contactLabel)
        listOf(name, contact, phone).forEach { it.setText("") }
        profile.isVisible = allowProfile
        submitting = false
        busy = false
        showMessage("", error = false)
        render()
        show()
        onVisibilityChanged(true)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        name.requestFocus()
    }

    fun showSubmissionProgress(@StringRes messageRes: Int) {
        busy = true
        showMessage(context.getString(messageRes), error = false)
        render()
    }

    /** The request failed in a way the same draft may retry: the buttons come back, the inputs stay. */
    fun showSubmissionRetry(@StringRes messageRes: Int) {
        busy = false
        showMessage(context.getString(messageRes), error = true)
        render()
    }

    /** Ends the submission and closes the sheet; then runs after it has closed. */
    fun completeSubmission(completed: Boolean, then: () -> Unit = {}) {
        submitting = false
        busy = false
        if (!isShowing) return
        dismiss()
        if (completed) then()
    }

    private fun submit(target: CustomerCreateDestination) {
        if (busy) return
        // A retry resends the draft the first submit froze, with its destination.
        val draft = CustomerQuickCreateDraft(
            name = name.text.toString().trim(),
            contactName = contact.text.toString().trim(),
            contactPhone = phone.text.toString().trim()
        )
        if (!submitting) {
            validateCustomerQuickCreateDraft(draft, existingNames, contactRequired)?.let { failure ->
                showMessage(
                    context.getString(
                        when (failure) {
                            CustomerQuickCreateError.NAME_REQUIRED -> R.string.customer_edit_name_hint
                            CustomerQuickCreateError.NAME_DUPLICATE -> R.string.customer_create_name_duplicate
                            CustomerQuickCreateError.CONTACT_REQUIRED -> R.string.customer_edit_contact_name_hint
                        }
                    ),
                    error = true
                )
                return
            }
            destination = target
        }
        submitting = true
        render()
        onSubmit?.invoke(draft, destination)
    }

    private fun showMessage(value: String, error: Boolean) {
        message.text = value
        message.setTextColor(context.getColor(if (error) R.color.action_stop else R.color.secondary_text))
        message.isVisible = value.isNotEmpty()
    }

    private fun render() {
        listOf(name, contact, phone).forEach { it.isEnabled = !submitting }
        listOf(create, profile, cancel).forEach {
            it.isEnabled = !busy
            it.alpha = if (busy) 0.45f else 1f
        }
        setCancelable(!busy)
    }

    private fun input(@StringRes hint: Int, max: Int, key: String) = EditText(context).apply {
        tag = key
        setSingleLine()
        setHint(hint)
        filters = arrayOf(InputFilter.LengthFilter(max))
        background = createCustomerEditInputBackground(context, true)
        setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10))
    }

    private fun full(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, top) }
}
