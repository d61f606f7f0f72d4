/*
 * Builds and checks the location payload sent with a registration: registrationLocation validates
 * a raw fix and marks it CAPTURED, registrationLocationSnapshot rechecks the timestamp of a stored
 * payload, and resolveRegistrationAddress asks a caller-supplied lookup for an address. Any failed
 * check returns null, the unchanged payload or an UNAVAILABLE payload rather than throwing, so
 * callers always get something they can send.
 */
package com.zendalia.deviceinfo.auth

import com.zendalia.deviceinfo.data.network.CustomerLocationAddressPayload
import com.zendalia.deviceinfo.data.network.StoreApplicationLocationPayload
import com.zendalia.deviceinfo.data.network.StoreCustomerLocationPayload
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

fun registrationLocation(
    latitude: Double,
    longitude: Double,
    accuracy: Double,
    capturedAt: Long,
    precision: String,
    provider: String,
    now: Long,
): StoreApplicationLocationPayload? {
    if (!latitude.isFinite() || latitude !in -90.0..90.0) return null
    if (!longitude.isFinite() || longitude !in -180.0..180.0) return null
    if (!accuracy.isFinite() || accuracy <= 0.0 || accuracy > 10_000_000.0) return null
    // A fix older than two minutes, or one from the future, is not used.
    val age = now - capturedAt
    // Both bounds are inclusive: with now 1_000_000, capturedAt 880_000 (age 120_000) is kept,
    // 879_999 is dropped, and 1_000_001 (age -1) is dropped.
    if (age !in 0L..120_000L) return null

    return StoreApplicationLocationPayload(
        status = "CAPTURED",
        precision = precision,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracy,
        provider = provider,
        capturedAt = Instant.ofEpochMilli(capturedAt).toString(),
    )
}

fun registrationLocationSnapshot(
    value: StoreApplicationLocationPayload,
    now: Long,
): StoreApplicationLocationPayload {
    // Only CAPTURED payloads are rechecked, and unlike registrationLocation there is no age limit
    // here, only a future-time check.
    if (value.status != "CAPTURED") return value

    // An unparseable capturedAt becomes null, which turns the payload into UNAVAILABLE.
    val capturedAt = runCatching {
        Instant.parse(value.capturedAt).toEpochMilli()
    }.getOrNull()

    return if (capturedAt == null || capturedAt > now) {
        StoreApplicationLocationPayload(status = "UNAVAILABLE")
    } else {
        value
    }
}

suspend fun resolveRegistrationAddress(
    value: StoreApplicationLocationPayload,
    lookup: suspend (StoreCustomerLocationPayload) -> CustomerLocationAddressPayload?,
): StoreApplicationLocationPayload {
    if (value.status !="CAPTURED" || value.latitude == null || value.longitude == null) {
        return value
    }

    val result = try {
        lookup(
            StoreCustomerLocationPayload(
                latitude = value.latitude.toString(),
                longitude = value.longitude.toString(),
            ),
        )
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the generic catch below does not turn it into a quiet
        // fallback to the original payload.
        throw exception
    } catch (_: Exception) {
        return value
    }

    return try {
        // Throws if the coroutine was cancelled while the lookup ran, so no address is applied
        // after cancellation.
        currentCoroutineContext().ensureActive()

        val address = result?.address?.trim().orEmpty()
        val resultLatitude = result?.latitude?.toDoubleOrNull()
        val resultLongitude = result?.longitude?.toDoubleOrNull()

        // The address is only accepted when the lookup answers for the same coordinates.
        val sameCoordinates = resultLatitude == value.latitude &&
            resultLongitude == value.longitude

        // Code points are counted, so a character outside the Basic Multilingual Plane counts once
        // toward the 160 limit, and any control character such as a newline rejects the address.
        if (!sameCoordinates || address.isBlank() || address.codePointCount(0, address.length) > 160 ||
            address.any { character -> character.isISOControl() }
        ) {
            value
        } else {
            value.copy(address = address)
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        value
    }
}
