/*
 * Builds a scrollable settings form with three cards: personal collection for the current store, a
 * built-in keyboard switch, and a list of common remarks. Every call to render clears the form and
 * rebuilds it from the given state. Each card appears in the order section is called, and a
 * feedback label, if any, goes last. The view holds no copy of the settings. Every user action
 * goes straight to the constructor callbacks, and the caller is expected to call render again with
 * the new state.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CommonRemarks
import com.zendalia.deviceinfo.data.DeliveryCollectionPreference
import com.zendalia.deviceinfo.data.PersonalCommonSettings
import com.zendalia.deviceinfo.data.StorePaymentConfigurationData

class PersonalCommonSettingsPageView(
    context: Context,
    private val onEdit: (Int?) -> Unit,
    private val onDelete: (Int) -> Unit,
    private val onKeyboardChange: (Boolean) -> Unit,
    private val onImport: () -> Unit = {},
    private val onResolve: () -> Unit = {},
    private val onCollectionMove: (String, Int) -> Unit = { _, _ -> },
    private val onCollectionToggle: (String, Boolean) -> Unit = { _, _ -> }
) : FocusedInputAwareScrollView(context) {
    // The scroll view's only child. render empties and refills it, so no child view lives past one
    // render.
    private val form = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(12), dp(14), dp(12), dp(24))
    }

    init {
        // Lets the form stretch to the full viewport height even when its content is shorter.
        setFillViewport(true)
        addView(form)
        tag = "common.settings.form"
    }

    fun render(
        value: PersonalCommonSettings,
        busy: Boolean,
        feedback: String = "",
        configuration: StorePaymentConfigurationData? = null,
        store: String = "",
        collectionFeedback: String = "",
        remarks: CommonRemarks? = null,
        pending: Boolean = false
    ) {
        // Saved before removeAllViews because clearing the form collapses its height and resets
        // the scroll position.
        val restoredScroll = scrollY
        form.removeAllViews()
        form.addView(
            label("键盘仅对本人有效，收款与常用备注按店铺设置", 12f, R.color.secondary_text).apply {
                setPadding(dp(2), 0, dp(2), dp(12))
            }
        )

        section("本人收款").apply {
            // Both a configuration and a non-blank store are needed. Otherwise only a hint is
            // shown, and collectionFeedback replaces the default hint when it is not blank.
            if (configuration == null || store.isBlank()) {
                addView(label(collectionFeedback.ifBlank { "请先进入店铺后设置本人收款" }, 12f, R.color.secondary_text))
            } else {
                addView(
                    personalCollectionSection(
                        context,
                        configuration,
                        value.deliveryCollectionPreferences[store] ?: DeliveryCollectionPreference(),
                        busy,
                        onCollectionMove,
                        onCollectionToggle
                    )
                )
            }
        }

        section("送货／进货输入").apply {
            addView(row().apply {
                addView(
                    label("启用内置键盘", 14f),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(Switch(context).apply {
                    tag = "common.keyboard.enabled"
                    contentDescription = "启用内置键盘"
                    minHeight = dp(44)
                    // isChecked is set before the listener is attached, so showing the saved value
                    // never fires onKeyboardChange.
                    isChecked = value.useBuiltInKeyboard
                    isEnabled = !busy
                    // Toggles are reported only while the switch is enabled, so no change is sent
                    // while busy.
                    setOnCheckedChangeListener { _, checked -> if (isEnabled) onKeyboardChange(checked) }
                })
            })
            addView(label("用于送货和开始进货输入；关闭后使用手机默认键盘，下次打开面板时生效", 12f, R.color.secondary_text))
        }

        // A null remarks object means no store context. It is kept apart from an empty list, which
        // gets its own hint below.
        val remarkItems = remarks?.items.orEmpty()
        section(
            title = "常用备注（${remarkItems.size}条）",
            actionText = "添加",
            actionEnabled = !busy && !pending && remarks != null,
            onAction = { onEdit(null) }
        ).apply {
            addView(label("浅蓝为店铺备注，白色为个人备注", 12f, R.color.secondary_text))
            if (remarks == null) {
                addView(label("请先进入店铺后设置常用备注", 13f, R.color.secondary_text))
            } else if (remarkItems.isEmpty()) {
                addView(label("暂无常用备注，点击添加", 13f, R.color.secondary_text))
            }
            remarkItems.forEachIndexed { index, remark ->
                val editable = !remark.shared || remarks != null && remarks.canManage
                addView(row().apply {
                    // Tags use the position in remarkItems, the same index passed to onEdit and
                    // onDelete.
                    tag = "common.remark.$index"
                    setPadding(dp(8), dp(3), dp(8), dp(3))
                    // Shared remarks get a light blue background and personal ones white, as the
                    // hint at the top of the card says.
                    setBackgroundColor(if (remark.shared) Color.rgb(234, 242, 255) else Color.WHITE)
                    addView(
                        label(remark.text, 14f).apply {
                            tag = "common.remark.$index.edit"
                            // A row can be editable yet still disabled while busy or pending, so
                            // it is drawn as inactive but keeps its click handler.
                            isEnabled = !busy && !pending && editable
                            isClickable = editable
                            isFocusable = editable
                            minHeight = dp(48)
                            gravity = Gravity.CENTER_VERTICAL
                            contentDescription = (if (editable) "编辑备注：" else "店铺备注，只读：") + remark.text
                            if (editable) setOnClickListener { onEdit(index) }
                        },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    )
                    if (editable) addView(action(
                        "删除", "删除备注：${remark.text}",
                        tag = "common.remark.$index.delete",
                        enabled = !busy && !pending
                    ) { onDelete(index) })
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(6) })
            }
            // The import action appears only when old remarks exist to bring in.
            if (remarks?.legacyRemarks.orEmpty().isNotEmpty()) addView(action(
                "导入旧备注", "导入旧备注", "common.remark.import", !busy && !pending, onImport
            ))
            // While a save is pending, this stays available even though add, edit and delete are
            // blocked. It is disabled only while busy.
            if (pending) addView(action(
                "核实上次保存", "核实上次保存", "common.remark.resolve", !busy, onResolve
            ))
        }
        if (feedback.isNotBlank()) {
            form.addView(label(feedback, 12f, R.color.secondary_text).apply {
                tag = "common.settings.feedback"
                // A polite live region makes screen readers announce new feedback without cutting
                // off current speech.
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            })
        }
        // Posted so the scroll runs after the rebuilt form is laid out. Run at once, it would be
        // clamped to the height of the emptied form.
        post { scrollTo(0, restoredScroll) }
    }

    // Appends a card to the form and returns it so the caller can fill in its content.
    private fun section(
        title: String,
        actionText: String? = null,
        actionEnabled: Boolean = true,
        onAction: () -> Unit = {}
    ): LinearLayout {
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(13), dp(10), dp(13), dp(12))
            background = BusinessVisualStyle.createSurface(context, R.color.card_background, 4)
        }
        layout.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                label(title, 15f).apply { setTypeface(typeface, Typeface.BOLD) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            )
            // A card with no action gets a minimum height so its header matches the height of
            // headers that have a button.
            if (actionText == null) minimumHeight = dp(38)
            else addView(action(actionText, actionText, "common.remark.add", actionEnabled, onAction))
        })
        form.addView(layout, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = layout.dp(12) })
        return layout
    }

    // Horizontal container with a minimum height for touch-friendly rows.
    private fun row(): LinearLayout = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(50)
        setPadding(0, dp(3), 0, dp(3))
    }

    private fun action(
        title: String,
        description: String,
        tag: String,
        enabled: Boolean,
        click: () -> Unit
    ): TextView = label(title, 13f, R.color.accent).apply {
        this.tag = tag
        contentDescription = description
        isClickable = true
        isFocusable = true
        isEnabled = enabled
        // Disabled actions are faded to 30% opacity.
        alpha = if (enabled) 1f else 0.3f
        gravity = Gravity.CENTER
        // 44dp minimum in both directions keeps a usable touch target even for short labels.
        minWidth = dp(44)
        minHeight = dp(44)
        // Checks isEnabled again, so a click that reaches the view while it is disabled does
        // nothing.
        setOnClickListener { if (isEnabled) click() }
    }

    private fun label(text: String, size: Float, colorRes: Int = R.color.primary_text) = TextView(context).apply {
        this.text = text
        textSize = size
        // colorRes is a color resource ID, read through the context when the label is built.
        setTextColor(context.getColor(colorRes))
    }

    companion object
}
