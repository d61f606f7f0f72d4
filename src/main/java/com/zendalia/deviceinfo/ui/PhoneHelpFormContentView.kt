/*
 * A scrolling form that gathers a contact name, a phone number and a future date and time for a
 * phone-help request. The three inputs are built once as fields, placed inside a bordered card
 * during init, and read back by collectValidated. The time field cannot be typed in: tapping it
 * opens a date dialog and then a time dialog, and the result is kept in selectedContactAt and
 * shown as formatted text. collectValidated marks every bad field, sends the user to the first
 * one, and returns a PhoneHelpDraft only when all three pass.
 */
package com.zendalia.deviceinfo.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

internal class PhoneHelpFormContentView(context: Context) : ScrollView(context) {
    /**
     * Property initializers run before the init block, so all three inputs exist by the time init
     * places them in the card.
     */
    private val contactNameInput = createInput(
        R.string.help_feedback_contact_name_hint,
        maximum = 80,
        type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    )

    private val contactPhoneInput = createInput(
        R.string.help_feedback_contact_phone_hint,
        maximum = 30,
        type = InputType.TYPE_CLASS_PHONE
    ).apply {
        setAutofillHints(View.AUTOFILL_HINT_PHONE)
    }

    /**
     * TYPE_NULL with focus disabled keeps the keyboard away, so this field changes only through
     * selectContactTime.
     */
    private val contactTimeInput = createInput(
        R.string.help_feedback_contact_time_hint,
        maximum = 30,
        type = InputType.TYPE_NULL
    ).apply {
        isFocusable = false
        isClickable = true
        setOnClickListener { selectContactTime() }
    }

    /**
     * Null until the time dialog confirms a choice; the text shown in contactTimeInput is
     * display-only and is never parsed back.
     */
    private var selectedContactAt: ZonedDateTime? = null

    init {
        isFillViewport = true
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 28))
                setBackgroundColor(context.getColor(R.color.screen_background))
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(
                            dp(context, 16),
                            dp(context, 15),
                            dp(context, 16),
                            dp(context, 17)
                        )
                        background = BusinessVisualStyle.createSurface(
                            context = context,
                            fillColorRes = R.color.card_background,
                            cornerRadiusDp = 9,
                            strokeColorRes = R.color.delivery_card_border
                        )
                        addView(createLabel(context.getString(R.string.help_feedback_phone), 18f))
                        addView(
                            createSecondary(context.getString(R.string.help_feedback_phone_form_description))
                                .withTopMargin(dp(context, 5))
                        )
                        addView(
                            createField(R.string.help_feedback_contact_name_label, contactNameInput)
                                .withTopMargin(dp(context, 18))
                        )
                        addView(
                            createField(R.string.help_feedback_contact_phone_label, contactPhoneInput)
                                .withTopMargin(dp(context, 15))
                        )
                        addView(
                            createField(R.string.help_feedback_contact_time_label, contactTimeInput)
                                .withTopMargin(dp(context, 15))
                        )
                    }
                )
            }
        )
    }

    /**
     * Every error label is set or cleared on each call, so errors from an earlier attempt
     * disappear once fixed. Only the first failing field, in the order name, phone, time, gets
     * focus or the picker. Any failure returns null.
     */
    fun collectValidated(): PhoneHelpDraft? {
        val name = contactNameInput.text.toString().trim()
        val phone = contactPhoneInput.text.toString().trim()
        val requestedAt = selectedContactAt
        contactNameInput.error = if (name.isEmpty()) {
            context.getString(R.string.help_feedback_contact_name_required)
        } else null
        contactPhoneInput.error = if (phone.isEmpty()) {
            context.getString(R.string.help_feedback_contact_phone_required)
        } else null
        contactTimeInput.error = when {
            requestedAt == null -> context.getString(R.string.help_feedback_contact_time_required)
            // isAfter is strict, so a time equal to the current instant counts as past. The clock
            // is read again in the when below.
            !requestedAt.toInstant().isAfter(Instant.now()) -> {
                context.getString(R.string.help_feedback_contact_time_future)
            }
            else -> null
        }
        when {
            name.isEmpty() -> contactNameInput.requestFocus()
            phone.isEmpty() -> contactPhoneInput.requestFocus()
            requestedAt == null || !requestedAt.toInstant().isAfter(Instant.now()) -> {
                selectContactTime()
            }
            else -> {
                // Instant.toString gives an ISO-8601 UTC string, so 14:30 picked in a UTC+2 zone
                // is sent as a value ending in T12:30:00Z.
                return PhoneHelpDraft(
                    contactName = name,
                    contactPhone = phone,
                    preferredContactAt = requestedAt.toInstant().toString()
                )
            }
        }
        return null
    }

    private fun selectContactTime() {
        val now = ZonedDateTime.now()
        // Start from the current choice if still in the future, otherwise one hour from now.
        val initial = selectedContactAt?.takeIf { it.isAfter(now) }
            ?: now.plusHours(1).withSecond(0).withNano(0)
        val dialog = DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                TimePickerDialog(
                    context,
                    { _, hour, minute ->
                        selectedContactAt = LocalDateTime.of(
                            year,
                            month + 1,
                            dayOfMonth,
                            hour,
                            minute
                        ).atZone(ZoneId.systemDefault())
                        // The time dialog has no lower bound, so an earlier hour on today's
                        // date can still be stored here; collectValidated rejects it later.
                        contactTimeInput.setText(selectedContactAt?.format(PHONE_HELP_TIME_FORMAT).orEmpty())
                        contactTimeInput.error = null
                    },
                    initial.hour,
                    initial.minute,
                    true
                ).showWithOutsideInputKeyboardDismissal()
            },
            initial.year,
            initial.monthValue - 1,
            initial.dayOfMonth
        ).apply {
            // This limits the calendar to today and later days only; it does not restrict the hour
            // chosen next.
            datePicker.minDate = System.currentTimeMillis()
        }
        dialog.showWithOutsideInputKeyboardDismissal()
    }

    /**
     * Stacks a 14sp label above the input, which is given full width, a fixed 48dp height and a
     * 7dp gap.
     */
    private fun createField(labelRes: Int, input: EditText): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(createLabel(context.getString(labelRes), 14f))
            addView(
                input,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(context, 48)
                ).apply { topMargin = dp(context, 7) }
            )
        }
    }

    /**
     * LengthFilter caps the stored text, so pasting 100 characters into the 80-character name
     * field keeps only the first 80.
     */
    private fun createInput(hintRes: Int, maximum: Int, type: Int): EditText {
        return EditText(context).apply {
            hint = context.getString(hintRes)
            textSize = 14f
            isSingleLine = true
            inputType = type
            filters = arrayOf(InputFilter.LengthFilter(maximum))
            setPadding(
                dp(context, 13),
                dp(context, 10),
                dp(context, 13),
                dp(context, 10)
            )
            setTextColor(context.getColor(R.color.primary_text))
            setHintTextColor(context.getColor(R.color.secondary_text))
            background = BusinessVisualStyle.createSurface(
                context = context,
                fillColorRes = R.color.card_background,
                cornerRadiusDp = 7,
                strokeColorRes = R.color.delivery_card_border
            )
        }
    }

    private fun createLabel(text: String, sizeSp: Float): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(context.getColor(R.color.primary_text))
            // Applies bold on top of the view's current typeface rather than replacing the font
            // family.
            setTypeface(typeface, Typeface.BOLD)
        }
    }

    private fun createSecondary(text: String): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = 13f
            setTextColor(context.getColor(R.color.secondary_text))
            // Line height is scaled to 1.2 times the font spacing, which loosens wrapped
            // description text.
            setLineSpacing(0f, 1.2f)
        }
    }
}
