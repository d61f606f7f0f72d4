/*
 * Computes a Qiniu-style content etag for a stream. The stream is read through readFullBlock into
 * one reused 4 MiB buffer, and each block's SHA-1 is collected. The result is a prefix byte plus
 * the final digest, encoded as URL-safe Base64.
 */
package com.zendalia.deviceinfo.data

import java.io.InputStream
import java.security.MessageDigest
import java.util.Base64

// Hashes the stream in 4 MiB blocks with SHA-1; a single block is encoded directly,
// multiple blocks are hashed again over their concatenated digests. Closes the stream.
fun calculateQiniuEtag(input: InputStream): String {
    val blockDigests = mutableListOf<ByteArray>()
    val buffer = ByteArray(QINIU_ETAG_BLOCK_BYTES)
    input.use { stream ->
        while (true) {
            // A short count comes back only at end of stream, so every block except the last is
            // exactly 4 MiB.
            val length = stream.readFullBlock(buffer)
            if (length == 0) break
            // copyOf trims the buffer so that a partial last block hashes only the bytes actually
            // read.
            val digest = MessageDigest.getInstance("SHA-1").digest(buffer.copyOf(length))
            blockDigests += digest
            // A short block is known to be the last, which saves one read; a stream that is an
            // exact multiple of 4 MiB ends on the read that returns 0.
            if (length < QINIU_ETAG_BLOCK_BYTES) break
        }
    }
    val (digest, prefix) = if (blockDigests.size <= 1) {
        // An empty stream yields the SHA-1 of zero bytes with the single-block prefix.
        val digest = blockDigests.firstOrNull()
            ?: MessageDigest.getInstance("SHA-1").digest(ByteArray(0))
        digest to QINIU_SINGLE_BLOCK_PREFIX
    } else {
        val combined = ByteArray(blockDigests.size * SHA1_BYTES)
        blockDigests.forEachIndexed { index, blockDigest ->
            blockDigest.copyInto(combined, index * SHA1_BYTES)
        }
        MessageDigest.getInstance("SHA-1").digest(combined) to QINIU_MULTI_BLOCK_PREFIX
    }
    // One prefix byte plus a 20-byte digest makes 21 bytes, which encode to exactly 28 characters.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(byteArrayOf(prefix) + digest)
}

/**
 * Keeps reading until the buffer is full or read returns -1, retries zero-length reads, and
 * returns the number of bytes filled.
 */
private fun InputStream.readFullBlock(buffer: ByteArray): Int {
    var offset = 0
    while (offset < buffer.size) {
        val length = read(buffer, offset, buffer.size - offset)
        if (length < 0) break
        if (length != 0) offset += length
    }
    return offset
}

private const val QINIU_ETAG_BLOCK_BYTES = 4 * 1024 * 1024
private const val SHA1_BYTES = 20
private const val QINIU_SINGLE_BLOCK_PREFIX = 0x16.toByte()
private const val QINIU_MULTI_BLOCK_PREFIX = 0x96.toByte()
