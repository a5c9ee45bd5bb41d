/*
 * Saves a ticket the server reported as already used. It is marked used and synced, and the entry
 * is appended to its history on a new line, or becomes the whole history when that is empty.
 */
package app.ixsavel.checkin

import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket

suspend fun recordDuplicateScan(db: AppDatabase, ticket: Ticket, failEntry: String) {
    val dao = db.ticketDao()
    dao.updateTicket(
        ticket.copy(
            isUsed = true,
            syncStatus = Ticket.SYNC_STATUS_SYNCED,
            checkinsHistory = if (ticket.checkinsHistory.isNullOrEmpty()) failEntry else "${ticket.checkinsHistory}\n$failEntry"
        )
    )
}
