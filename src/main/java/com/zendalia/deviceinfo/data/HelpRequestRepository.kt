/*
 * Validates help-request input, sends it through EggApiClient and turns the returned payloads into
 * HelpRequestSummary and HelpRequestDetail models. Each public suspend method first checks its
 * arguments with require, which throws IllegalArgumentException before any network call. It then
 * hands the API result to mapDetail or mapSummary. Those mappers check the server's type, status,
 * version and author values with check, which throws IllegalStateException on unknown data.
 * mapDetail reuses mapSummary by first copying the detail payload into a summary payload.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.HelpRequestCreateRequest
import com.zendalia.deviceinfo.data.network.HelpRequestDetailPayload
import com.zendalia.deviceinfo.data.network.HelpRequestReplyRequest
import com.zendalia.deviceinfo.data.network.HelpRequestSummaryPayload
import java.time.Instant

/**
 * Only FEEDBACK and HELP can be sent through create, and PHONE_HELP is sent only by
 * createPhoneHelp. RECHARGE_APPEAL is accepted only when mapping payloads returned by the API.
 */
const val HELP_REQUEST_TYPE_FEEDBACK = "FEEDBACK"
const val HELP_REQUEST_TYPE_HELP = "HELP"
const val HELP_REQUEST_TYPE_PHONE = "PHONE_HELP"
const val HELP_REQUEST_TYPE_RECHARGE_APPEAL = "RECHARGE_APPEAL"

/**
 * mapSummary rejects any status outside these four values.
 */
const val HELP_REQUEST_STATUS_OPEN = "OPEN"
const val HELP_REQUEST_STATUS_IN_PROGRESS = "IN_PROGRESS"

const val HELP_REQUEST_STATUS_REPLIED = "REPLIED"

const val HELP_REQUEST_STATUS_CLOSED = "CLOSED"

/**
 * mapDetail validates each message's authorType against these two values.
 */
const val HELP_MESSAGE_AUTHOR_USER = "USER"

const val HELP_MESSAGE_AUTHOR_ADMIN = "ADMIN"



class HelpRequestRepository(
    private val api: EggApiClient,
) {
    /**
     * A single element with an unknown type or status, or a version of zero or less, makes the
     * whole list call throw.
     */
    suspend fun list(): List<HelpRequestSummary> {
        return api.helpRequests().map { mapSummary(it) }
    }

    suspend fun create(
        requestType: String,
        title: String,
        content: String,
    ): HelpRequestDetail {
        require(requestType in setOf(HELP_REQUEST_TYPE_FEEDBACK, HELP_REQUEST_TYPE_HELP))
        val cleanTitle = title.trim()
        // Length is measured after trimming, so "  abc  " counts as 3 characters, and a title of
        // only spaces fails.
        require(cleanTitle.isNotEmpty() && cleanTitle.length <= 120)
        val cleanContent = content.trim()
        require(cleanContent.isNotEmpty() && cleanContent.length <= 4000)
        return mapDetail(
            api.createHelpRequest(
                HelpRequestCreateRequest(
                    requestType = requestType,
                    title = cleanTitle,
                    content = cleanContent,
                ),
            ),
        )
    }

    suspend fun createPhoneHelp(
        contactName: String,
        contactPhone: String,
        preferredContactAt: String,
    ): HelpRequestDetail {
        val cleanName = contactName.trim()
        val cleanPhone = contactPhone.trim()
        // Instant.parse accepts only an ISO-8601 instant ending in Z. A string without an offset
        // throws DateTimeParseException here, before the name and phone checks run.
        val preferredInstant = Instant.parse(preferredContactAt)
        require(cleanName.isNotEmpty() && cleanName.length <= 80)
        require(cleanPhone.isNotEmpty() && cleanPhone.length <= 30)
        // The time must be strictly later than the device clock at the moment of the call.
        require(preferredInstant.isAfter(Instant.now()))
        // Title and content are sent as empty strings, because the contact fields carry this
        // request. The parsed instant is written back with Instant.toString, so the API receives a
        // normalised form of the input.
        return mapDetail(
            api.createHelpRequest(
                HelpRequestCreateRequest(
                    requestType = HELP_REQUEST_TYPE_PHONE,
                    title = "",
                    content = "",
                    contactName = cleanName,
                    contactPhone = cleanPhone,
                    preferredContactAt = preferredInstant.toString(),
                ),
            ),
        )
    }

    suspend fun detail(requestKey: String): HelpRequestDetail {
        require(requestKey.isNotBlank())
        return mapDetail(api.helpRequest(requestKey))
    }

    suspend fun reply(
        requestKey: String,
        content: String,
        expectedVersion: Long,
    ): HelpRequestDetail {
        // A positive version is required, matching the version > 0 rule that mapSummary applies to
        // every returned payload.
        require(requestKey.isNotBlank() && expectedVersion > 0)
        val cleanContent = content.trim()
        require(cleanContent.isNotEmpty() && cleanContent.length <= 4000)
        val payload = api.replyHelpRequest(
            requestKey,
            HelpRequestReplyRequest(content = cleanContent, expectedVersion = expectedVersion),
        )
        // Requests with a recharge appeal are reloaded in full after replying.
        if (payload.rechargeAppeal != null) {
            // This makes a second network call, and its result replaces the reply payload
            // entirely.
            return mapDetail(api.helpRequest(requestKey))
        }
        return mapDetail(payload)
    }

    internal fun mapDetail(payload: HelpRequestDetailPayload): HelpRequestDetail {
        val summary = mapSummary(payload.toSummary())
        return HelpRequestDetail(
            summary = summary,
            messages = payload.messages.map { message ->
                check(message.authorType in setOf(HELP_MESSAGE_AUTHOR_USER, HELP_MESSAGE_AUTHOR_ADMIN))
                HelpRequestMessage(
                    messageKey = message.messageKey,
                    authorType = message.authorType,
                    authorName = message.authorName,
                    content = message.content,
                    createdAt = message.createdAt,
                )
            },
            rechargeAppeal = payload.rechargeAppeal,
        )
    }

    /**
     * All three checks must pass before any field is copied. Optional fields are passed through
     * unchanged.
     */
    internal fun mapSummary(payload: HelpRequestSummaryPayload): HelpRequestSummary {
        check(payload.requestType in setOf(
            HELP_REQUEST_TYPE_FEEDBACK,
            HELP_REQUEST_TYPE_HELP,
            HELP_REQUEST_TYPE_PHONE,
            HELP_REQUEST_TYPE_RECHARGE_APPEAL,
        ))
        check(payload.status in setOf(
            HELP_REQUEST_STATUS_OPEN,
            HELP_REQUEST_STATUS_IN_PROGRESS,
            HELP_REQUEST_STATUS_REPLIED,
            HELP_REQUEST_STATUS_CLOSED,
        ))
        check(payload.version > 0)
        return HelpRequestSummary(
            requestKey = payload.requestKey,
            storeName = payload.storeName,
            requestType = payload.requestType,
            title = payload.title,
            contactName = payload.contactName,
            contactPhone = payload.contactPhone,
            preferredContactAt = payload.preferredContactAt,
            status = payload.status,
            version = payload.version,
            lastMessage = payload.lastMessage,
            lastAuthorType = payload.lastAuthorType,
            lastMessageAt = payload.lastMessageAt,
            createdAt = payload.createdAt,
        )
    }
}

/**
 * Copies only the fields shared with the summary payload, so messages and rechargeAppeal are
 * dropped. mapDetail takes those two directly from the original payload.
 */
private fun HelpRequestDetailPayload.toSummary(): HelpRequestSummaryPayload {
    return HelpRequestSummaryPayload(
        requestKey = requestKey,
        storeId = storeId,
        storeName = storeName,
        userName = userName,
        userPhone = userPhone,
        requestType = requestType,
        title = title,
        contactName = contactName,
        contactPhone = contactPhone,
        preferredContactAt = preferredContactAt,
        status = status,
        version = version,
        lastMessage = lastMessage,
        lastAuthorType = lastAuthorType,
        lastMessageAt = lastMessageAt,
        createdAt = createdAt,
        updatedAt = updatedAt,
        closedAt = closedAt,
    )
}
