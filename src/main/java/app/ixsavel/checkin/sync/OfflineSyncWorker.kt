/*
 * Uploads locally stored check-in scans that are still pending sync, then refreshes the local
 * ticket cache from the server for the current event. The URL, token and event id come from shared
 * preferences, and if any is missing the job fails at once. An HTTP error or exception during
 * upload returns retry and skips the download, so pending rows are marked synced only after a
 * successful response. Download errors are logged and ignored, so the job still succeeds. During
 * the refresh, a ticket that is still pending upload keeps its local scan fields instead of the
 * server's.
 */
package app.ixsavel.checkin.sync

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.ixsavel.checkin.api.ApiClient
import app.ixsavel.checkin.api.SyncRequest
import app.ixsavel.checkin.api.SyncScanPayload
import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OfflineSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val prefs = applicationContext.getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)
        val url = prefs.getString("URL", "") ?: ""
        val token = prefs.getString("TOKEN", "") ?: ""
        val currentEventId = prefs.getInt("EVENT_ID", -1)

        // An absent EVENT_ID reads as the -1 default, and an absent URL or TOKEN reads as an empty
        // string.
        if (url.isEmpty() || token.isEmpty() || currentEventId == -1) return@withContext Result.failure()

        val dao = AppDatabase.getDatabase(applicationContext).ticketDao()
        val api = ApiClient.getInstance(url)

        // 1. Sync upload: push pending scans.
        val pendingTickets = dao.getPendingSyncTickets()
        if (pendingTickets.isNotEmpty()) {
            // This formatter is used only when a pending ticket has no lastScannedAt, so the
            // current upload time is sent in its place.
            val sdfApi = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val payloadList = pendingTickets.map { ticket ->
                SyncScanPayload(
                    code = ticket.code,
                    scannedAt = ticket.lastScannedAt ?: sdfApi.format(Date())
                )
            }

            try {
                val response = api.syncOfflineTickets("Bearer $token", currentEventId, SyncRequest(payloadList))
                if (response.isSuccessful) {
                    // Only the ids that were sent are marked, so a scan stored after the pending
                    // query stays pending for the next run.
                    dao.markPendingAsSynced(pendingTickets.map { it.id })
                    Log.d("OfflineSync", "Upload OK: ${pendingTickets.size} scans.")
                } else {
                    Log.e("OfflineSync", "Upload error: ${response.code()}")
                    // Returning here also skips the download step, so the cache is not refreshed
                    // on this run.
                    return@withContext Result.retry()
                }
            } catch (e: Exception) {
                Log.e("OfflineSync", "Upload exception: ${e.message}")
                return@withContext Result.retry()
            }
        }

        try {
            // 2. Download: refresh the local cache from the server.
            val response = api.getEventTickets("Bearer $token", currentEventId, 1, 10000)
            if (response.isSuccessful && response.body() != null) {
                val serverPayload = response.body()!!
                // Read the pending map after the download, in one transaction with the insert, to
                // preserve local scan state, including a scan stored while the download ran.
                AppDatabase.getDatabase(applicationContext).withTransaction {
                    // For example, if the server reports a ticket as unused but it has a pending
                    // local scan, the row keeps isUsed true, its local timestamp and its pending
                    // status, so the next run still uploads it.
                    val pendingByCode = dao.getPendingSyncTickets().associateBy { it.code }
                    val newTickets = serverPayload.tickets.map { ticket ->
                        val pending = pendingByCode[ticket.code]
                        Ticket(
                            id = ticket.id,
                            code = ticket.code,
                            buyerName = ticket.buyerName,
                            buyerEmail = ticket.buyerEmail,
                            buyerPhone = ticket.buyerPhone,
                            orderId = ticket.orderId,
                            ticketTypeName = ticket.ticketTypeName,
                            // Preserve local state if ticket has an unsynced scan pending upload
                            lastScannedAt = pending?.lastScannedAt
                                ?: if (ticket.isUsed) parseLastScannedAt(ticket.checkinsHistory) else null,
                            isUsed = pending?.isUsed ?: ticket.isUsed,
                            syncStatus = pending?.syncStatus ?: Ticket.SYNC_STATUS_SYNCED,
                            checkinsHistory = ticket.checkinsHistory
                        )
                    }
                    dao.insertTickets(newTickets)
                    Log.d("OfflineSync", "Download OK: ${newTickets.size} tickets refreshed.")
                }
            }
        } catch (e: Exception) {
            // Any exception in this block, including a database or transaction error, is logged
            // here and the job still returns success.
            Log.d("OfflineSync", "Download skipped (no network): ${e.message}")
        }

        return@withContext Result.success()
    }

    // Parses the newest timestamp from the checkins_history string (entries like "HH:mm dd/MM/yyyy").
    private fun parseLastScannedAt(history: String?): String? {
        if (history.isNullOrEmpty()) return null
        val sdfIn = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        val sdfOut = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val regex = Regex("(\\d{2}:\\d{2})\\s+(\\d{2}/\\d{2}/\\d{4})")
        // Lines that don't match or don't parse are dropped, and an empty result gives null. The
        // output format is zero-padded from year down to second, so maxOrNull on the strings picks
        // the newest moment.
        return history.split("\n")
            .mapNotNull { line ->
                val m = regex.find(line) ?: return@mapNotNull null
                try {
                    val date = sdfIn.parse("${m.groupValues[2]} ${m.groupValues[1]}")
                    sdfOut.format(date!!)
                } catch (e: Exception) { null }
            }
            .maxOrNull()
    }
}
