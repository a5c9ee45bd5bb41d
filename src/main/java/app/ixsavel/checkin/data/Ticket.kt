/*
 * Room entity for one locally stored ticket, keyed by id, holding its scan state and a flag that
 * marks local changes not yet uploaded.
 */
package app.ixsavel.checkin.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tickets")
data class Ticket(
    @PrimaryKey
    val id: Int,
    val code: String,
    val buyerName: String,
    val buyerEmail: String? = null,
    val buyerPhone: String? = null,
    val orderId: String? = null,
    val lastScannedAt: String? = null,
    val ticketTypeName: String,
    var isUsed: Boolean,
    var syncStatus: Int = SYNC_STATUS_SYNCED,
    var checkinsHistory: String? = null
) {
    companion object {
        /**
         * The queries in TicketDao hard-code 0 and 1, so these values must stay in step with them.
         */
        const val SYNC_STATUS_SYNCED = 0
        const val SYNC_STATUS_PENDING = 1
    }
}
