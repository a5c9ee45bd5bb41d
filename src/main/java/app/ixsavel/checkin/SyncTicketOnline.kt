package app.ixsavel.checkin

import app.ixsavel.checkin.api.TickeraApi
import app.ixsavel.checkin.data.Ticket

suspend fun syncTicketOnline(
    api: TickeraApi,
    token: String,
    eventId: Int,
    ticket: Ticket,
    nowApi: String
): retrofit2.Response<app.ixsavel.checkin.api.SyncResponse> {
    val scans = listOf(app.ixsavel.checkin.api.SyncScanPayload(code = ticket.code, scannedAt = nowApi))
    return api.syncOfflineTickets("Bearer $token", eventId, app.ixsavel.checkin.api.SyncRequest(scans))
}
