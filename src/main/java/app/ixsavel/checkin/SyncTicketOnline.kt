/*
 * Sends one scan to the sync endpoint. The ticket code and the nowApi timestamp go in a
 * one-element list, passed with the event id and the token as a Bearer credential, and the raw
 * Retrofit response is returned.
 */
package app.ixsavel.checkin

import app.ixsavel.checkin.api.SyncRequest
import app.ixsavel.checkin.api.SyncResponse
import app.ixsavel.checkin.api.SyncScanPayload
import app.ixsavel.checkin.api.TickeraApi
import app.ixsavel.checkin.data.Ticket

import retrofit2.Response

suspend fun syncTicketOnline(
    api: TickeraApi,
    token: String,
    eventId: Int,
    ticket: Ticket,
    nowApi: String
): Response<SyncResponse> {
    val scans = listOf(SyncScanPayload(code = ticket.code, scannedAt = nowApi))
    return api.syncOfflineTickets("Bearer $token", eventId, SyncRequest(scans))
}
