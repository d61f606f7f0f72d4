/*
 * Fetches the latest Android release for a build number and checks the reply against both the
 * request and itself. Any mismatch throws IllegalStateException instead of returning a partial
 * result.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EggApiClient

class AppReleaseRepository(private val api: EggApiClient) {
    suspend fun checkLatest(currentBuildNumber: Long): AppReleaseCheck {
        require(currentBuildNumber > 0)
        val response = api.latestAppRelease("ANDROID", currentBuildNumber)
        // The echoed platform and build number must match the request, so a reply for another
        // query is rejected.
        check(response.platform == "ANDROID") { "服务端返回了错误的客户端平台" }
        check(response.currentBuildNumber == currentBuildNumber) { "服务端返回了错误的当前构建号" }

        val latest = response.latest?.let { payload ->
            check(payload.platform == "ANDROID") { "服务端返回了无效的软件发布记录" }
            check(
                payload.updatePriority in setOf(
                    "LOW",
                    "MEDIUM",
                    "HIGH",
                ),
            )
            val build = payload.buildNumber
            val minimumSupportedBuild = payload.minimumSupportedBuild
            // For example, build 120 with minimum 100 passes, while a minimum of 0 or 130 fails.
            check(
                build > 0 &&
                    1 <= minimumSupportedBuild &&
                    minimumSupportedBuild <= build,
            )
            PublishedAppRelease(
                payload.versionName,
                payload.buildNumber,
                payload.minimumSupportedBuild,
                payload.releaseNotes,
                payload.downloadUrl,
                payload.forceUpdate,
                payload.publishedAt,
                payload.updatePriority,
            )
        }
        // Availability is recomputed here and must agree with the server. With current 110 and
        // latest 120 it must be true. With no latest release it must be false.
        val expectedUpdateAvailable = latest != null && currentBuildNumber < latest.buildNumber
        check(response.updateAvailable == expectedUpdateAvailable) { "服务端返回了错误的更新判定" }
        // A required update must also be an available one.
        check(!response.updateRequired || response.updateAvailable) { "强制更新判定无效" }
        return AppReleaseCheck(latest, response.updateAvailable, response.updateRequired)
    }
}
