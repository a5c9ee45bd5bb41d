/*
 * Confirms one scan with the server by sending it as a single-item sync batch, then passes the
 * response to handleSyncResult on the main thread. Any exception, including the timeout, falls
 * back to offlineMarkTicket on the main thread instead.
 */
package app.ixsavel.checkin

import app.ixsavel.checkin.api.ApiClient
import app.ixsavel.checkin.api.SyncScanPayload
import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal suspend fun ScannerActivity.verifyTicketOnline(
    url: String, token: String, eventId: Int, ticket: Ticket, db: AppDatabase
) {
    val dateNow = Date()
    val sdfApi  = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    val sdfHist = SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault())
    // The same timestamp goes into the server payload and to handleSyncResult, so both record one
    // moment.
    val nowApi  = sdfApi.format(dateNow)

    try {
        val api = ApiClient.getInstance(url)

        // withTimeout throws TimeoutCancellationException, which is an Exception, so a server
        // slower than 20 seconds ends in the catch branch.
        val response = withTimeout(20000L) {
            fetchSyncResponse(api, token, eventId, listOf(SyncScanPayload(ticket.code, nowApi)))
        }

        withContext(Dispatchers.Main) {
            handleSyncResult(
                response,
                ticket,
                this@verifyTicketOnline,
                sdfHist,
                dateNow,
                db,
                nowApi
            )
        }

    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            offlineMarkTicket(this@verifyTicketOnline, ticket, db)
        }
    }
}
