/*
 * Tracks quick-remark labels inserted into a free-text field, so that clicking the same remark
 * again rewrites its label into a counter form such as "remarkx2" instead of inserting it a second
 * time. The snapshot of the last known text and the map from each remark to its label range and
 * count are kept in step. click first calls observe to take in any user edits, then rewrites the
 * existing label in place or hands a fresh insertion to insertRemark, shifts the other ranges, and
 * records the new range. observe diffs against the snapshot, shifts or drops ranges, and discards
 * entries whose text no longer matches their label. reset replaces the snapshot and forgets all
 * labels.
 */
package com.zendalia.deviceinfo.data

internal class QuickRemarkDraft(initialText: String = "") {
    private var snapshot = initialText
    private val entries = linkedMapOf<String, Entry>()

    data class Edit(val text: String, val selectionStart: Int, val selectionEnd: Int)

    fun reset(text: String) {
        snapshot = text
        entries.clear()
    }

    fun click(text: String, start: Int, end: Int, remark: String): Edit {
        // The selection must lie inside the current text with start not after end; otherwise the
        // click is rejected before any state changes.
        require(start in 0..text.length && start <= end && end <= text.length) {
            "输入位置已变化，请重新选择"
        }
        require(remark.isNotEmpty()) { "快捷备注不能为空" }
        observe(text)

        val existing = entries[remark]
        val nextCount = existing?.let {
            // Guards the counter increment against Int overflow.
            require(it.count < Int.MAX_VALUE) { "点击次数过多，请调整备注后重试" }
            it.count + 1
        } ?: 1
        val label = label(remark, nextCount)
        val edit = if (existing != null) {
            // Replace the previously inserted label with the updated counter label
            val mapped = "${text.substring(0, existing.start)}$label${text.substring(existing.end)}"
            // The limit counts code points, not UTF-16 chars, so surrogate pairs count once.
            require(mapped.codePointCount(0, mapped.length) <= 300) {
                "补充说明最多300字，请先调整已输入内容"
            }
            // Replacing "A" with "Ax2" gives delta 3 - 1 = 2, which is applied to selection ends
            // after the label.
            val delta = label.length - (existing.end - existing.start)
            Edit(
                text = mapped,
                selectionStart = clickMapped(existing, delta, label, start),
                selectionEnd = clickMapped(existing, delta, label, end)
            )
        } else {
            PersonalCommonSettings.insertRemark(text, start, end, remark).let {
                Edit(it.first, it.second, it.second)
            }
        }
        if (existing != null) {
            shiftEntries(existing.start, existing.end, label.length)
        } else {
            // For a fresh insertion, the text added is measured by how far the caret moved past
            // start.
            shiftEntries(start, end, edit.selectionStart - start)
        }
        snapshot = edit.text
        // A new entry is taken to end at the returned caret and begin remark.length before it.
        entries[remark] = Entry(
            start = (existing?.start ?: (edit.selectionStart - remark.length)),
            end = (existing?.start ?: (edit.selectionStart - remark.length)) + label.length,
            count = nextCount
        )
        return edit
    }

    fun observe(text: String) {
        if (text == snapshot) return
        // Find the changed region by comparing common prefix and suffix with the last snapshot
        var prefix = 0
        while (prefix < minOf(text.length, snapshot.length) && text[prefix] == snapshot[prefix]) prefix++
        var suffix = 0
        // Suffix is capped at the shorter length minus the prefix, so the two never overlap; "abc"
        // to "abXc" gives prefix 2, suffix 1 and inserted "X".
        while (suffix < minOf(text.length, snapshot.length) - prefix &&
            text[text.length - 1 - suffix] == snapshot[snapshot.length - 1 - suffix]
        ) suffix++

        val oldStart = prefix
        val oldEnd = snapshot.length - suffix
        val insertedText = text.substring(prefix, text.length - suffix)
        if (oldStart == oldEnd) {
            // Pure insertion glued to a label (without a separator) breaks that label
            entries.entries.removeAll { (_, entry) ->
                (entry.end == oldStart && insertedText.firstOrNull()?.let { !it.isSeparator() } == true) ||
                    (entry.start == oldStart && insertedText.lastOrNull()?.let { !it.isSeparator() } == true)
            }
        }
        shiftEntries(oldStart, oldEnd, text.length - prefix - suffix)
        snapshot = text
        // After shifting, any entry that falls beyond the text or no longer reads as its expected
        // label is dropped.
        entries.entries.removeAll { (remark, entry) ->
            entry.end > text.length || text.substring(entry.start, entry.end) != label(remark, entry.count)
        }
    }

    private fun shiftEntries(start: Int, end: Int, insertedLength: Int) {
        val delta = insertedLength - (end - start)
        val iterator = entries.entries.iterator()
        while (iterator.hasNext()) {
            val mapEntry = iterator.next()
            val entry = mapEntry.value
            // Entries wholly after the changed range move by delta; entries overlapping it are
            // removed, and entries before it stay put.
            if (end <= entry.start) {
                mapEntry.setValue(entry.copy(start = entry.start + delta, end = entry.end + delta))
            } else if (start < entry.end) {
                iterator.remove()
            }
        }
    }

    /**
     * A selection end inside the old label snaps to the end of the new label.
     */
    private fun clickMapped(entry: Entry, delta: Int, label: String, inputPosition: Int): Int = when {
        inputPosition <= entry.start -> inputPosition
        inputPosition >= entry.end -> inputPosition + delta
        else -> entry.start + label.length
    }

    /**
     * Count 1 gives the bare remark; count 3 gives "remarkx3".
     */
    private fun label(remark: String, count: Int) = if (count == 1) remark else "${remark}x$count"

    private fun Char.isSeparator() = isWhitespace() || this in "，；、,;"

    private data class Entry(
        val start: Int,
        val end: Int,
        val count: Int
    )
}
