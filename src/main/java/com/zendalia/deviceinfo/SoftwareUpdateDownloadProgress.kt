/*
 * Holds one DownloadManager entry's id and byte counts, and derives a whole-number percentage from
 * them.
 */
package com.zendalia.deviceinfo

import java.math.BigInteger

data class SoftwareUpdateDownloadProgress(
    val id: Long,
    val downloadedBytes: Long,
    val totalBytes: Long
) {
    val percent: Int?
        get() {
            // An unknown total (0 or less) or a negative count gives null. The downloaded count is
            // capped at the total, so the result stays between 0 and 100. BigInteger keeps
            // downloaded times 100 from overflowing Long. For example, 1,500 of 4,000 bytes gives
            // 150,000 / 4,000 = 37, because integer division drops the fraction.
            if (totalBytes <= 0L || downloadedBytes < 0L) return null
            val downloaded = BigInteger.valueOf(downloadedBytes.coerceAtMost(totalBytes))
            return downloaded
                .multiply(BigInteger.valueOf(100L))
                .divide(BigInteger.valueOf(totalBytes))
                .toInt()
        }
}
