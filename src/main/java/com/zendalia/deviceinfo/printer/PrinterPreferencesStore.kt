/*
 * Stores printer device settings and print-layout content as JSON strings in one private
 * SharedPreferences file, with content kept under a key per contentScope. Saves validate before
 * encoding and commit synchronously. Loads validate after decoding, so bad stored data throws.
 * loadContent may write back through saveContent to replace the long footer.
 */
package com.zendalia.deviceinfo.printer

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PrinterPreferencesStore(
    context: Context,
    contentScope: String = "device",
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "printer_preferences_v1",
        Context.MODE_PRIVATE,
    )
    /**
     * With the default scope this is printer_content_v1.device; the same key plus a suffix holds
     * the flag marking the long footer as saved on purpose.
     */
    private val contentKey = "printer_content_v1.$contentScope"
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun load(): PrinterPreferences {
        val decoded = preferences.getString("devices", null)?.let { raw ->
            json.decodeFromString<PrinterPreferences>(raw).validated()
        }
        // A missing entry yields default PrinterPreferences; a stored string that fails to decode
        // throws rather than falling back.
        return decoded ?: PrinterPreferences()
    }

    fun save(value: PrinterPreferences) {
        val committed = preferences.edit()
            .putString("devices", json.encodeToString(value.validated()))
            .commit()
        // commit() writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(committed) { "打印机未能保存，请重试" }
    }

    fun loadContent(initialShopName: String): PrinterPrintContent =
        preferences.getString(contentKey, null)
            ?.let { raw ->
                json.decodeFromString<PrinterPrintContent>(raw).validated()
            }
            ?.let { content ->
                // The long footer is swapped for the default unless the user saved it explicitly.
                if (
                    content.footer != FRIENDLY_DEFAULT_FOOTER ||
                    preferences.getBoolean("$contentKey.custom_test_message_footer", false)
                ) {
                    content
                } else {
                    // Persists the replacement and returns it, so later loads read DEFAULT_FOOTER
                    // directly.
                    saveContent(content.copy(footer = PrinterPrintContent.DEFAULT_FOOTER))
                }
            }
            ?: PrinterPrintContent(shopName = initialShopName)

    fun saveContent(value: PrinterPrintContent): PrinterPrintContent {
        val content = value.validated()
        val editor = preferences.edit()
            .putString(contentKey, json.encodeToString(content))
        // The flag is only ever set here, never cleared.
        if (content.footer == FRIENDLY_DEFAULT_FOOTER) {
            editor.putBoolean("$contentKey.custom_test_message_footer", true)
        }
        val committed = editor.commit()
        check(committed) { "打印内容未能保存，请重试" }
        return content
    }

    private companion object {
        const val FRIENDLY_DEFAULT_FOOTER =
            "每一趟出发，都满载期待；每一次归来，都平安顺遂。" +
                "愿您一路顺风，单单顺利，忙碌有回报，付出有收获。"
    }
}
