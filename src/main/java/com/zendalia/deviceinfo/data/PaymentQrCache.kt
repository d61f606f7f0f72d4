/*
 * Ensures a payment QR image sits in the viewed-image disk cache under its content identity. It
 * reuses bytes cached under other identities or with matching content before downloading. Every
 * candidate must match the expected size, Qiniu ETag and normalised MIME type. A generation token
 * stops work for an outdated cache generation from being reported as ready.
 */
package com.zendalia.deviceinfo.data

import java.io.ByteArrayInputStream

/** 收款码文件缓存的 URL、大小和 Qiniu ETag 校验入口。 */
internal class PaymentQrCache(
    private val cache: ViewedImageDiskCache,
    private val download: (String, Long) -> ByteArray?,
    private val imageMime: (ByteArray) -> String?,
) {
    fun prepare(scope: String, image: PaymentQrImage, generation: Long): Boolean {
        require(image.fileKey.isNotBlank() && image.objectHash.isNotBlank() && image.size in 1L..MAX_SIZE) {
            "收款码元数据不完整"
        }
        require(image.url.startsWith("https://") || image.url.startsWith("http://")) {
            "收款码地址无效"
        }
        // This returns false without any work if the cache generation has changed; the same check
        // is repeated after loading.
        if (cache.generationToken() != generation) return false
        val stable = image.contentIdentity
        // A valid entry is reused at once; an invalid one is removed so that load can refill it.
        cache.cached(scope, stable)?.takeIf { it.valid(image) }?.let { return true }
        cache.cached(scope, stable)
            ?.takeIf { !it.valid(image) }
            ?.let { cache.remove(scope, stable) }
        cache.load(scope, stable, generation) {
            // Sources are tried in order: older identities, any same-size cached entry that
            // validates, then a download with the URL fragment stripped.
            val bytes = sequenceOf(image.identity, viewedImageIdentity(image.url), image.url)
                .firstNotNullOfOrNull { identity -> cache.cached(scope, identity)?.takeIf { it.valid(image) } }
                ?: cache.matchingContent(scope, image.size) { it.valid(image) }
                ?: download(image.url.substringBefore('#'), image.size)
                ?: error("收款码下载失败，请重试")
            require(bytes.valid(image)) { "收款码校验失败，请重试" }
            bytes
        }
        return cache.generationToken() == generation && ready(scope, image)
    }

    fun ready(scope: String, image: PaymentQrImage): Boolean = bytes(scope, image) != null

    fun bytes(scope: String, image: PaymentQrImage): ByteArray? {
        return sequenceOf(image.contentIdentity, image.identity)
            .firstNotNullOfOrNull { identity -> cache.cached(scope, identity)?.takeIf { it.valid(image) } }
    }

    /**
     * The declared and the detected MIME types must normalise to the same supported image type.
     */
    private fun ByteArray.valid(image: PaymentQrImage): Boolean {
        return size.toLong() == image.size &&
            calculateQiniuEtag(ByteArrayInputStream(this)) == image.objectHash &&
            normalizeMime(image.mimeType) != null &&
            normalizeMime(imageMime(this)) == normalizeMime(image.mimeType)
    }

    private fun normalizeMime(value: String?): String? = when (value?.lowercase()) {
        "image/png" -> "image/png"
        "image/jpeg", "image/jpg" -> "image/jpeg"
        "image/gif" -> "image/gif"
        "image/bmp", "image/x-bmp", "image/x-ms-bmp" -> "image/bmp"
        "image/webp" -> "image/webp"
        else -> null
    }

    private companion object {
        const val MAX_SIZE: Long = 5L * 1024 * 1024
    }
}
