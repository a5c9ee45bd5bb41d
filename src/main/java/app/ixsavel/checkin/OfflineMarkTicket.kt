/*
 * Hands an offline check-in of the ticket to the scanner activity's offlineMark.
 */
package app.ixsavel.checkin

import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket

suspend fun offlineMarkTicket(activity: ScannerActivity, ticket: Ticket, db: AppDatabase) {
    activity.offlineMark(ticket, db)
}
