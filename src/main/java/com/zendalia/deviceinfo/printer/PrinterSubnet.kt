/*
 * Derives the address range to scan from an address and prefix. Prefixes shorter than 22 are
 * narrowed to the /24 around the address, and limited reports that this happened.
 */
package com.zendalia.deviceinfo.printer

data class PrinterSubnet(val address: String, val prefix: Int) {
    val scanPrefix: Int
        get() = if (prefix < 22) 24 else prefix
    val limited: Boolean
        get() = scanPrefix != prefix
    val network: String
        get() = LanPrinterProtocol.format(LanPrinterProtocol.number(address) and mask(scanPrefix))
    val display: String
        get() = "$network/$scanPrefix"

    fun hosts(): List<String> {
        if (prefix < 1 || prefix >= 31) return emptyList()
        val ip = LanPrinterProtocol.number(address)
        val network = ip and mask(scanPrefix)
        val broadcast = network or (mask(scanPrefix) xor 0xffff_ffffL)
        return ((network + 1)..<broadcast)
            .filter { it != ip }
            .map(LanPrinterProtocol::format)
    }

    companion object {
        /**
         * For 24, the shift gives 0xffffff00. The and removes any bits the Long shift carries
         * above 32.
         */
        private fun mask(prefix: Int): Long = 0xffff_ffffL and (0xffff_ffffL shl (32 - prefix))
    }
}
