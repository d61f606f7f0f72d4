/*
 * Lists the placeholder names allowed in pending-collection and ledger text templates, checks user
 * templates against them and fills them in from a name-to-value map. The pendingCollection flag
 * chooses which name set applies. render always calls validate first, so a bad template or a
 * missing value throws IllegalArgumentException with a Chinese message. shareValues is a separate
 * step that callers can run on the values before rendering, to shorten numeric fields.
 */
package com.zendalia.deviceinfo.data

object InformationTemplateFormat {
    val pending = listOf(
        "客户名称",
        "日期", "今日单价", "今日合计金额", "送货箱数", "今日回箱",
        "总共欠款(含本次)", "总计空箱(含本次)", "账本欠款(不含本次)", "账本空箱(不含本次)", "备注信息"
    )
    val ledger = listOf(
        "客户名称",
        "日期", "货款总额(含应收)", "空箱总额(含应收)",
        "货款总额(不含应收)", "空箱总额(不含应收)", "押金余额"
    )

    private val legacyPending = listOf("店铺名称", "收款方式", "应收金额", "收款信息")
    private val legacyLedger = listOf("店铺名称", "客户编号", "联系人", "联系电话", "货款余额", "空箱余额")

    /**
     * Matches one brace-wrapped name that has no braces inside it, and group 1 holds that name.
     */
    private val token = Regex("\\{([^{}]+)\\}")
    /**
     * Holds the names whose values shareValues compacts: every known placeholder except the
     * text-valued ones such as name, date, contact and remark fields.
     */
    private val shareNumberNames = (pending + ledger + legacyPending + legacyLedger)
        .toSet() - setOf("客户名称", "日期", "店铺名称", "收款方式", "收款信息", "客户编号", "联系人", "联系电话", "备注信息")
    /**
     * Accepts forms such as "12", "-12.", ".5" and "+3.25", but no exponent or digit grouping.
     */
    private val decimalText = Regex("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)")

    const val ledgerExplanation = "含应收合计包含尚未处理且尚未记入欠账的应收。不含应收显示当前账本余额。已记入" +
        "欠账的货款、空箱只计一次，已收款和已处理应收不再累加。"

    val example = mapOf(
        "客户名称" to "示例客户",
        "店铺名称" to "示例店铺",
        "日期" to "2026-11-06",
        "客户编号" to "1001",
        "联系人" to "张先生",
        "联系电话" to "138****0000",
        "货款余额" to "120.00",
        "空箱余额" to "6",
        "押金余额" to "60.00",
        "收款方式" to "微信",
        "应收金额" to "120.00",
        "送货箱数" to "3",
        "收款信息" to "请备注客户名称",
        "今日单价" to "40.00", "今日合计金额" to "120.00",
        "今日回箱" to "2", "总共欠款(含本次)" to "240.00",
        "总计空箱(含本次)" to "6", "账本欠款(不含本次)" to "120.00",
        "账本空箱(不含本次)" to "5", "备注信息" to "下午送达，已核对箱数",
        "货款总额(含应收)" to "240.00", "空箱总额(含应收)" to "6",
        "货款总额(不含应收)" to "120.00", "空箱总额(不含应收)" to "6"
    )

    fun shareValues(values: Map<String, String>): Map<String, String> =
        values.mapValues { (name, value) ->
            if (name in shareNumberNames) compactShareNumber(value) else value
        }

    // Shortens a decimal to at most two fraction digits without trailing zeros; non-numbers pass through unchanged.
    private fun compactShareNumber(value: String): String {
        val text = value.trim()
        // Non-numbers come back as given, not trimmed.
        if (!decimalText.matches(text)) return value
        val unsigned = text.removePrefix("-").removePrefix("+").split('.', limit = 2)
        val whole = unsigned[0].trimStart('0').ifEmpty { "0" }
        // Truncates rather than rounds, so "1.239" gives "1.23" and "120.00" gives "120".
        val fraction = unsigned.getOrNull(1).orEmpty().take(2).trimEnd('0')
        // Drops the minus when the result is zero, so "-0.004" becomes "0", not "-0".
        val sign = text.startsWith('-') && !(whole == "0" && fraction.isEmpty())
        return "${if (sign) "-" else ""}$whole${if (fraction.isEmpty()) "" else ".$fraction"}"
    }

    fun validate(template: String, pendingCollection: Boolean): String {
        // Line endings are normalised before counting, so each break counts once toward the 4000
        // code-point limit and render can split on "\n".
        val source = template.replace("\r\n", "\n")
        require(source.isNotBlank() && source.codePointCount(0, source.length) <= 4000) { "模板需要1至4000个字符" }
        val names = if (pendingCollection) pending + legacyPending else ledger + legacyLedger
        // Legacy names stay accepted, so older templates still validate.
        token.findAll(source).forEach { require(it.groupValues[1] in names) { "不支持的参数：${it.groupValues[1]}" } }
        val withoutTokens = token.replace(source, "")
        // After every well-formed token is removed, any brace left over is unbalanced or nested:
        // "{a{b}" leaves "{a" and fails.
        require(withoutTokens.none { it == '{' || it == '}' }) { "参数括号不完整" }
        return source
    }

    fun render(template: String, values: Map<String, String>, pendingCollection: Boolean): String {
        val validated = validate(template, pendingCollection)
        // Without a remark, drop the remark placeholder with its label, and any line left blank by that.
        val withoutRemarks = if (pendingCollection && values["备注信息"].isNullOrBlank()) {
            validated.split("\n").mapNotNull {
                // A line that becomes blank turns into null, and mapNotNull removes it.
                val next = if ("{备注信息}" in it) it
                    .replace(Regex("(?:备注信息|其他)[：:]?\\s*\\{备注信息\\}"), "")
                    .replace("{备注信息}", "")
                    .takeIf(String::isNotBlank)
                else it
                next
            }.joinToString("\n")
        } else validated
        // Every token in the template needs a map entry, even a blank one. Map keys that are not
        // in the template are ignored.
        return token.replace(withoutRemarks) { match ->
            values[match.groupValues[1]] ?: throw IllegalArgumentException("缺少参数：${match.groupValues[1]}")
        }
    }
}
