/*
 * Saves an accepted check-in. The ticket gets nowApi as its last scan time and is marked used and
 * synced. The entry is appended to its history on a new line, or becomes the whole history when
 * that is empty.
 */
package app.ixsavel.checkin

import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket

suspend fun recordValidScan(db: AppDatabase, ticket: Ticket, histEntry: String, nowApi: String) {
    val dao = db.ticketDao()
    dao.updateTicket(
        ticket.copy(
            lastScannedAt = nowApi,
            isUsed = true,
            syncStatus = Ticket.SYNC_STATUS_SYNCED,
            checkinsHistory = if (ticket.checkinsHistory.isNullOrEmpty()) histEntry else "${ticket.checkinsHistory}\n$histEntry"
        )
    )
}
