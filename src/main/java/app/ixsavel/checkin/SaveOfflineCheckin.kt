/*
 * Marks a ticket as used and pending sync in the local database, appends the scan time to its
 * history, and then enqueues a one-time OfflineSyncWorker to upload it.
 */
package app.ixsavel.checkin

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket
import app.ixsavel.checkin.sync.OfflineSyncWorker

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun ScannerActivity.saveOfflineCheckin(
    db: AppDatabase,
    ticket: Ticket
) {
    val dateNow = Date()
    val sdfHistory = SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault())
    // Locale.US keeps the stored lastScannedAt format the same on every device, unlike the
    // locale-dependent history format.
    val sdfApi = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    
    val nowStr = "- ${sdfHistory.format(dateNow)}"
    
    // History entries are newline-separated, and a null or empty history starts with this entry
    // alone.
    db.ticketDao().updateTicket(
        ticket.copy(
            isUsed = true,
            lastScannedAt = sdfApi.format(dateNow),
            syncStatus = Ticket.SYNC_STATUS_PENDING,
            checkinsHistory = if (ticket.checkinsHistory.isNullOrEmpty()) nowStr else "${ticket.checkinsHistory}\n$nowStr"
        )
    )
    // Enqueue the sync work in WorkManager
    val syncWorkRequest = OneTimeWorkRequest.Builder(OfflineSyncWorker::class.java).build()
    WorkManager.getInstance(applicationContext).enqueue(syncWorkRequest)

}
