/*
 * Builds the delivery collection settings for the current user in one store by merging a saved
 * preference with the store's payment configuration. The personal order function fixes the list
 * order, and the move, toggle and section functions all reuse it. A channel is visible only when
 * it is LEDGER or is switched on in the DELIVERY scene options. The move and toggle functions
 * return new preference copies; the section draws rows and passes user actions to callbacks.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.zendalia.deviceinfo.data.DeliveryCollectionPreference
import com.zendalia.deviceinfo.data.StoreCollectionChannel
import com.zendalia.deviceinfo.data.StorePaymentConfigurationData
import com.zendalia.deviceinfo.data.menuOrder
import com.zendalia.deviceinfo.data.sceneOptions
import com.zendalia.deviceinfo.data.storeCollectionChannelTitle

import java.util.Collections

// The delivery menu order is read from a copy of the configuration whose eleventh field is cleared.
fun personalCollectionOrder(
    config: StorePaymentConfigurationData,
    pref: DeliveryCollectionPreference
): List<String> = (
    pref.order.filter {
        // Saved keys still on the menu come first, then the menu keys, and distinct keeps only
        // first sightings: saved [B, A, X] with menu [A, B, C] gives [B, A, C].
        it in config.copy(
            config.component1(), config.component2(), config.component3(), config.component4(),
            config.component5(), config.component6(), config.component7(), config.component8(),
            config.component9(), config.component10(), null
        ).menuOrder("DELIVERY")
    } + config.copy(
        config.component1(), config.component2(), config.component3(), config.component4(),
        config.component5(), config.component6(), config.component7(), config.component8(),
        config.component9(), config.component10(), null
    ).menuOrder("DELIVERY")
    ).distinct().filter { it != "OTHER" }

/**
 * Throws IllegalArgumentException when the key is not visible or the step leaves the visible
 * range.
 */
fun movePersonalCollection(
    config: StorePaymentConfigurationData,
    pref: DeliveryCollectionPreference,
    key: String,
    delta: Int
): DeliveryCollectionPreference {
    val order = personalCollectionOrder(config, pref).toMutableList()
    val effective = order.filter {
        it == "LEDGER" ||
            config.sceneOptions("DELIVERY")[it] == true
    }
    val index = effective.indexOf(key)
    require(
        index >= 0 &&
            index + delta in effective.indices
    )
    // The swap happens in the full order, so hidden keys stay in place: with [CASH, WX, ZFB,
    // LEDGER], WX hidden and ZFB moved by -1, the result is [ZFB, WX, CASH, LEDGER].
    Collections.swap(
        order,
        order.indexOf(key),
        order.indexOf(effective[index + delta])
    )
    return pref.copy(order = order)
}

fun togglePersonalCollection(
    config: StorePaymentConfigurationData,
    pref: DeliveryCollectionPreference,
    key: String,
    enabled: Boolean
): DeliveryCollectionPreference {
    // CASH, LEDGER and OTHER cannot be toggled, and the key must be switched on in the DELIVERY
    // scene options.
    require(
        key !in setOf(
            "CASH",
            "LEDGER",
            "OTHER"
        ) &&
            config.sceneOptions(
                "DELIVERY"
            )[key] == true
    )
    // A set absorbs repeated toggles, but the order of the returned list may change.
    val disabled = pref.disabledOptions.toMutableSet()
    if (enabled) disabled.remove(key) else disabled.add(key)
    return pref.copy(disabledOptions = disabled.toList())
}

fun personalCollectionSection(
    context: Context,
    config: StorePaymentConfigurationData,
    pref: DeliveryCollectionPreference,
    busy: Boolean,
    onMove: (String, Int) -> Unit,
    onToggle: (String, Boolean) -> Unit
): LinearLayout {
    val sceneOptions = config.sceneOptions("DELIVERY")
    val ordered = personalCollectionOrder(config, pref)
    val effective = ordered.filter {
        it == "LEDGER" || sceneOptions[it] == true
    }
    // Counts switched-on channels other than LEDGER and COMBINED, and CASH always counts; COMBINED
    // needs at least two, so CASH plus one disabled channel leaves it off.
    val enabledCount = effective.count {
        it !in setOf(
            "LEDGER",
            "COMBINED"
        ) && (it == "CASH" || it !in pref.disabledOptions)
    }
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(context).apply {
            text = "仅调整本人在当前店铺的送货收款，记入欠账按岗位权限使用。"
            textSize = 12f
        })
        effective.forEachIndexed { index, key ->
            val configured = key in setOf("CASH", "LEDGER") ||
                (
                    key !in pref.disabledOptions &&
                        (key != "COMBINED" || enabledCount >= 2)
                    )
            val channel = StoreCollectionChannel(key, configured)
            addView(createCollectionChannelRow(context, channel, index, !busy, effective.size, { onMove(key, it) }, { onToggle(key, it) }, collectionChannelName(config, key)).apply {
                tag = "common.collection.row.$key"
                // The switch is found by its tag; if no switch has that tag, this step is skipped.
                findViewWithTag<Switch>("payment.channel.toggle.$key")?.isEnabled =
                    !busy && (key != "COMBINED" || enabledCount >= 2)
            })
        }
        // Lists keys that the order holds but the DELIVERY scene options do not switch on; these
        // get no row.
        val missing = ordered.filter {
            it != "LEDGER" && sceneOptions[it] != true
        }
        if (missing.isNotEmpty()) addView(TextView(context).apply {
            text = "收款资料未就绪：${missing.joinToString("、") { collectionChannelName(config, it) }}"
            textSize = 12f
        })
    }
}

/**
 * Uses the first matching method's name, or the default title when none match.
 */
private fun collectionChannelName(
    config: StorePaymentConfigurationData,
    key: String
): String = config.methods.firstOrNull {
    it.key == key
}?.name ?: storeCollectionChannelTitle(key)
