/*
 * Sends scan records to the event's offline sync endpoint, prefixing the token with "Bearer", and
 * returns the raw Retrofit response unchecked.
 */
package app.ixsavel.checkin

import app.ixsavel.checkin.api.SyncRequest
import app.ixsavel.checkin.api.SyncResponse
import app.ixsavel.checkin.api.SyncScanPayload
import app.ixsavel.checkin.api.TickeraApi

import retrofit2.Response

internal suspend fun fetchSyncResponse(
    api: TickeraApi,
    token: String,
    eventId: Int,
    scans: List<SyncScanPayload>
): Response<SyncResponse> =
    api.syncOfflineTickets("Bearer $token", eventId, SyncRequest(scans))
