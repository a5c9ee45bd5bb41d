/*
 * Room data access for the tickets table: lookups, search, recent scans and a sync queue. Rows
 * with syncStatus 1 form the queue, which getPendingSyncTickets reads and markPendingAsSynced
 * clears by id.
 */
package app.ixsavel.checkin.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface TicketDao {
    /**
     * code is not the primary key, so if codes repeat, LIMIT 1 returns just one of the matches.
     */
    @Query("SELECT * FROM tickets WHERE code = :ticketCode LIMIT 1")
    suspend fun getTicketByCode(ticketCode: String): Ticket?

    @Query("SELECT * FROM tickets WHERE id = :id LIMIT 1")
    suspend fun getTicketById(id: Int): Ticket?

    @Query("SELECT * FROM tickets WHERE isUsed = 1 AND lastScannedAt IS NOT NULL ORDER BY lastScannedAt DESC")
    suspend fun getRecentlyScannedTickets(): List<Ticket>

    /**
     * The text is bound as given, so callers add % for partial matches; NULL email or order id
     * never matches.
     */
    @Query("SELECT * FROM tickets WHERE code LIKE :query OR buyerName LIKE :query OR buyerEmail LIKE :query OR orderId LIKE :query")
    suspend fun searchTickets(query: String): List<Ticket>

    /**
     * 1 is Ticket.SYNC_STATUS_PENDING.
     */
    @Query("SELECT * FROM tickets WHERE syncStatus = 1")
    suspend fun getPendingSyncTickets(): List<Ticket>

    /**
     * Flips only the listed pending rows, those just uploaded, so a scan stored while the upload
     * was in flight stays pending.
     */
    @Query("UPDATE tickets SET syncStatus = 0 WHERE syncStatus = 1 AND id IN (:ids)")
    suspend fun markPendingAsSynced(ids: List<Int>)

    /**
     * Finds the row by id; if no row has that id, nothing changes.
     */
    @Update
    suspend fun updateTicket(ticket: Ticket)

    /**
     * REPLACE rewrites a row with the same id, so the incoming scan fields overwrite the stored
     * ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTickets(tickets: List<Ticket>)

    @Query("DELETE FROM tickets")
    suspend fun deleteAll()

    @Query("SELECT * FROM tickets")
    suspend fun getAllTickets(): List<Ticket>

    @Query("SELECT COUNT(*) FROM tickets")
    suspend fun getTicketsCount(): Int
}
