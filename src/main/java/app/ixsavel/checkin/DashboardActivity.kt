/*
 * Shows the check-in dashboard: checked-in totals, pending uploads, a per-ticket-type breakdown
 * and recent scans, all read from the local Room database, and keeps that cache current with the
 * server. onCreate wires navigation and schedules a background WorkManager job. onResume refreshes
 * the views, downloads once and starts a 10-minute loop that onPause cancels. silentDownload and
 * forceSync both fetch the event's tickets, save check-in windows per ticket type in shared
 * preferences, and merge server data with unsynced local scans in one transaction. forceSync first
 * uploads pending scans and stops if that upload fails.
 */
package app.ixsavel.checkin

import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.room.withTransaction
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.ixsavel.checkin.api.ApiClient
import app.ixsavel.checkin.api.SyncRequest
import app.ixsavel.checkin.api.SyncScanPayload
import app.ixsavel.checkin.api.TicketResponse
import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket
import app.ixsavel.checkin.sync.OfflineSyncWorker
import com.google.android.material.card.MaterialCardView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DashboardActivity : AppCompatActivity() {

    private lateinit var tvCheckedCount: TextView
    private lateinit var tvPendingSync: TextView
    private lateinit var btnForceSync: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        // These views are bound here, before onResume first calls refreshStats, which writes to
        // them.
        tvCheckedCount = findViewById(R.id.tvCheckedCount)
        tvPendingSync  = findViewById(R.id.tvPendingSync)
        btnForceSync   = findViewById(R.id.btnForceSync)

        findViewById<MaterialCardView>(
            R.id.cardSearchTrigger
        ).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }

        findViewById<Button>(R.id.btnOpenScanner).setOnClickListener {
            startActivity(Intent(this, ScannerActivity::class.java))
        }

        btnForceSync.setOnClickListener { forceSync() }

        findViewById<ImageView>(R.id.ibSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // With the KEEP policy, calling this on every onCreate leaves an already scheduled job and
        // its timing unchanged instead of replacing it.
        schedulePeriodicSync()
    }

    /**
     * Holds the foreground polling loop while the screen is visible; it is null after onPause.
     */
    private var pollingJob: Job? = null

    override fun onResume() {
        super.onResume()
        refreshStats()
        updateOfflineBanner()
        // Descarga silenciosa al volver a la app
        lifecycleScope.launch { silentDownload() }
        // Polling cada 10 min mientras la app está visible
        startForegroundPolling()
    }

    override fun onPause() {
        super.onPause()
        // lifecycleScope is only cancelled when the activity is destroyed, so without this the
        // loop would keep downloading while the screen is hidden.
        pollingJob?.cancel()
        pollingJob = null
    }

    private fun startForegroundPolling() {
        // Cancelling first means repeated onResume calls never leave two loops running.
        pollingJob?.cancel()
        pollingJob = lifecycleScope.launch {
            while (true) {
                // onResume has already downloaded once, so the loop waits before each later
                // download. Cancellation from onPause takes effect at this suspension.
                delay(10 * 60 * 1000L) // 10 min
                silentDownload()
            }
        }
    }

    /**
     * Descarga silenciosa de tickets del servidor.
     * NO empuja scans. Solo actualiza el caché local combinando con el historial real.
     * Errores de red se ignoran completamente.
     */
    private suspend fun silentDownload() {
        if (!isOnline()) return
        val prefs   = getSharedPreferences("Tickera_Prefs", MODE_PRIVATE)
        val baseUrl = prefs.getString("URL", "") ?: return
        val token   = prefs.getString("TOKEN", "") ?: return
        val eventId = prefs.getInt("EVENT_ID", -1)
        // If any session value is missing, the method returns without a request or any message to
        // the user.
        if (baseUrl.isEmpty() || token.isEmpty() || eventId == -1) return

        // Every exception in the request, parse or database write is swallowed, so a failed
        // background download leaves the cache and the screen unchanged.
        try {
            val dao = AppDatabase.getDatabase(applicationContext).ticketDao()
            val api = ApiClient.getInstance(baseUrl)

            // All tickets are requested in one call with a page size of 10000, and no further page
            // is fetched.
            val response   = api.getEventTickets("Bearer $token", eventId, perPage = 10000)

            if (response.isSuccessful && response.body() != null) {
                val apiTickets = response.body()!!.tickets
                saveTypeWindows(apiTickets)
                // The unsynced local scans are read after the download and in one transaction with
                // the insert, so server data cannot overwrite a check-in stored while the download
                // ran. Merge rule: for a ticket with a pending local scan, its local isUsed,
                // lastScannedAt and syncStatus win. Any other ticket takes the server state and is
                // stored with syncStatus 0.
                AppDatabase.getDatabase(applicationContext).withTransaction {
                    // Pending rows are matched to server tickets by code, not by id.
                    val pendingMap = dao.getPendingSyncTickets().associateBy { it.code }
                    val dbTickets = apiTickets.map { t ->
                        val pending = pendingMap[t.code]
                        // Example: the server reports a ticket as unused, but it was scanned here
                        // and not yet uploaded. It is stored as used with its local time and
                        // pending status. A ticket with no pending scan that the server marks used
                        // gets its time from the newest entry in its check-in history.
                        Ticket(
                            id = t.id,
                            code = t.code,
                            buyerName = t.buyerName,
                            buyerEmail = t.buyerEmail,
                            buyerPhone = t.buyerPhone,
                            orderId = t.orderId,
                            lastScannedAt = pending?.lastScannedAt
                                ?: if (t.isUsed) parseLastScannedAt(t.checkinsHistory) else null,
                            ticketTypeName = t.ticketTypeName,
                            isUsed = pending?.isUsed ?: t.isUsed,
                            syncStatus = pending?.syncStatus ?: Ticket.SYNC_STATUS_SYNCED,
                            checkinsHistory = t.checkinsHistory
                        )
                    }
                    // Only rows for the downloaded tickets are written; this method deletes
                    // nothing.
                    dao.insertTickets(dbTickets)
                }
                withContext(Dispatchers.Main) { refreshStats() }
            }
        } catch (_: Exception) { /* sin red, ignorar */ }
    }

    private fun schedulePeriodicSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Fifteen minutes is the shortest interval WorkManager allows for periodic work, and the
        // job runs only while a network is connected.
        val periodicRequest = PeriodicWorkRequestBuilder<OfflineSyncWorker>(
            15, TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()

        // The unique name ties every call to one scheduled job.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            "periodic_ticket_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            periodicRequest
        )
    }

    /**
     * Connectivity is checked once per call rather than observed, so the banner changes only on
     * resume or after a failed network step in forceSync.
     */
    fun updateOfflineBanner() {
        val banner = findViewById<TextView>(R.id.tvOfflineBanner)
        banner.visibility = if (isOnline()) View.GONE else View.VISIBLE
    }

    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps    = cm.getNetworkCapabilities(network) ?: return false
        // This checks only that the active network claims internet access, not that the server can
        // be reached.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Builds a JSON object keyed by ticket type name. Each qualifying ticket overwrites its type's
     * entry, so the last ticket of a type decides that type's window. A missing bound is stored as
     * an empty string. The preference is replaced as a whole each call, so a type that no longer
     * has a window drops out.
     */
    private fun saveTypeWindows(tickets: List<TicketResponse>) {
        val json = JSONObject()
        for (t in tickets) {
            // Tickets with neither bound set add nothing to the object.
            if (t.checkinFrom == null && t.checkinUntil == null) continue
            val obj = JSONObject()
            obj.put("from",  t.checkinFrom  ?: "")
            obj.put("until", t.checkinUntil ?: "")
            json.put(t.ticketTypeName, obj)
        }
        getSharedPreferences("Tickera_Prefs", MODE_PRIVATE).edit()
            .putString("TICKET_TYPE_WINDOWS", json.toString()).apply()
    }

    /**
     * Devuelve la fecha del scan más reciente desde el checkins_history del servidor.
     * Formato historial: "HH:mm dd/MM/yyyy"
     */
    private fun parseLastScannedAt(history: String?): String? {
        // Null or empty history yields null, and the caller then stores no scan time.
        if (history.isNullOrEmpty()) return null
        val sdfIn  = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        val sdfOut = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // A line such as "09:15 " followed by a day/month/year date matches. The two groups are
        // swapped into "day/month/year 09:15" to suit sdfIn.
        val pattern = Regex("""(\d{2}:\d{2})\s+(\d{2}/\d{2}/\d{4})""")
        return history.split("\n")
            .mapNotNull { line ->
                val match = pattern.find(line) ?: return@mapNotNull null
                val date  = "${match.groupValues[2]} ${match.groupValues[1]}"
                // The output format sorts as plain text in time order, so maxOrNull on these
                // strings picks the latest scan. Lines that do not match or parse are dropped, and
                // if none remain the result is null.
                try { sdfOut.format(sdfIn.parse(date)!!) } catch (_: Exception) { null }
            }
            .maxOrNull() // fecha más reciente
    }

    /**
     * The counts are built from one full read of the tickets table, and the views are updated in
     * the withContext(Dispatchers.Main) block below.
     */
    fun refreshStats() {
        lifecycleScope.launch {
            val db = AppDatabase.getDatabase(applicationContext)
            val dao = db.ticketDao()

            // Un solo getAllTickets() para todas las estadísticas
            val allTickets = dao.getAllTickets()
            val totalCount   = allTickets.size
            // Validated counts used tickets whatever their sync state, while pendingCount counts
            // only rows still waiting to upload.
            val validatedCount = allTickets.count { it.isUsed }
            val pendingCount   = allTickets.count { it.syncStatus == Ticket.SYNC_STATUS_PENDING }

            // Breakdown calculado aquí, sin queries separadas
            val breakdownText = allTickets
                .groupBy { it.ticketTypeName }
                .entries
                .sortedByDescending { it.value.size }
                .joinToString("\n") { (type, tickets) ->
                    val used  = tickets.count { it.isUsed }
                    val total = tickets.size
                    "$type:  $used / $total"
                }

            // Which tickets count as recent, and their order, is decided by this DAO query.
            val recentTickets = dao.getRecentlyScannedTickets()

            withContext(Dispatchers.Main) {
                tvCheckedCount.text = "$validatedCount / $totalCount"

                if (pendingCount > 0) {
                    tvPendingSync.text = "⚠ $pendingCount scans pendientes de sincronizar"
                    tvPendingSync.setTextColor(Color.parseColor("#FBBF24"))
                } else {
                    tvPendingSync.text = "✓ Todo sincronizado"
                    tvPendingSync.setTextColor(Color.parseColor("#4ADE80"))
                }

                findViewById<TextView>(R.id.tvTypeBreakdown).text = breakdownText

                val llRecentScans = findViewById<LinearLayout>(R.id.llDashboardRecentScans)
                val tvRecentLabel = findViewById<TextView>(R.id.tvDashboardRecentLabel)
                // The list is cleared first so that repeated refreshes do not stack duplicate
                // rows.
                llRecentScans.removeAllViews()

                if (recentTickets.isEmpty()) {
                    tvRecentLabel.visibility = View.GONE
                } else {
                    tvRecentLabel.visibility = View.VISIBLE
                    // Scan times are stored as "yyyy-MM-dd HH:mm:ss", the format produced by
                    // parseLastScannedAt and forceSync's fallback, and only the hour and minute
                    // are shown. A missing or unparseable time shows as empty text.
                    val sdfIn  = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    val sdfOut = SimpleDateFormat("HH:mm", Locale.getDefault())

                    for (ticket in recentTickets) {
                        val item = LayoutInflater.from(this@DashboardActivity)
                            .inflate(R.layout.item_recent_scan, llRecentScans, false)
                        // Every row shows the same check mark whatever the ticket's state.
                        item.findViewById<TextView>(R.id.tvRecentStatus).text = "✅"
                        item.findViewById<TextView>(R.id.tvRecentName).text   = ticket.buyerName
                        item.findViewById<TextView>(R.id.tvRecentType).text   = ticket.ticketTypeName
                        item.findViewById<TextView>(R.id.tvRecentCode).text   = ticket.code
                        val timeStr = ticket.lastScannedAt?.let { raw ->
                            try { sdfOut.format(sdfIn.parse(raw)!!) } catch (_: Exception) { "" }
                        } ?: ""
                        item.findViewById<TextView>(R.id.tvRecentTime).text = timeStr
                        item.setOnClickListener {
                            val intent = Intent(this@DashboardActivity, TicketDetailActivity::class.java)
                            // The detail screen gets the ticket's id, not its code.
                            intent.putExtra("TICKET_ID", ticket.id)
                            startActivity(intent)
                        }
                        llRecentScans.addView(item)
                    }
                }
            }
        }
    }

    private fun forceSync() {
        val prefs   = getSharedPreferences("Tickera_Prefs", MODE_PRIVATE)
        val baseUrl = prefs.getString("URL", "")
        val token   = prefs.getString("TOKEN", "")
        val eventId = prefs.getInt("EVENT_ID", -1)

        // Unlike silentDownload, a missing session is reported to the user.
        if (baseUrl.isNullOrEmpty() || token.isNullOrEmpty() || eventId == -1) {
            Toast.makeText(this, "Sin sesión activa", Toast.LENGTH_SHORT).show()
            return
        }

        // The button stays disabled until one of the exit paths below turns it back on. Each path
        // that ends the sync sets isEnabled back to true.
        btnForceSync.isEnabled = false
        Toast.makeText(this, "Sincronizando...", Toast.LENGTH_SHORT).show()

        lifecycleScope.launch {
            val dao = AppDatabase.getDatabase(applicationContext).ticketDao()
            val api = ApiClient.getInstance(baseUrl)

            // This list is read once. Scans recorded while the upload runs are not in it and stay
            // pending.
            val pendingScans = dao.getPendingSyncTickets()

            // PASO 1 — subir pendientes
            if (pendingScans.isNotEmpty()) {
                try {
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    val listToSync = pendingScans.map { t ->
                        SyncScanPayload(
                            code = t.code,
                            scannedAt = t.lastScannedAt ?: sdf.format(Date())
                        )
                    }
                    val syncResp = api.syncOfflineTickets("Bearer $token", eventId, SyncRequest(listToSync))
                    if (syncResp.isSuccessful) {
                        // Only the ids that were actually uploaded are marked as synced.
                        dao.markPendingAsSynced(pendingScans.map { it.id })
                    } else {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@DashboardActivity, "Error subiendo scans (${syncResp.code()})", Toast.LENGTH_LONG).show()
                            btnForceSync.isEnabled = true
                        }
                        // A rejected upload ends the sync before the download, so the pending rows
                        // keep their local state.
                        return@launch
                    }
                } catch (_: Exception) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@DashboardActivity, "Sin red para subir scans pendientes", Toast.LENGTH_LONG).show()
                        btnForceSync.isEnabled = true
                        updateOfflineBanner()
                    }
                    return@launch
                }
            }

            // PASO 2 — descargar estado del día
            try {
                // The download uses the same single call and page size as silentDownload.
                val resp = api.getEventTickets("Bearer $token", eventId, perPage = 10000)
                if (resp.isSuccessful && resp.body() != null) {
                    val apiTickets = resp.body()!!.tickets
                    saveTypeWindows(apiTickets)

                    // Re-leer pendientes después del push y de la descarga, junto con el insert
                    AppDatabase.getDatabase(applicationContext).withTransaction {
                        // This second read runs after the upload, so tickets marked synced in step
                        // 1 now take the server's state. Scans recorded during the sync keep their
                        // local values.
                        val pendingAfterPush = dao.getPendingSyncTickets()
                        val pendingMap = pendingAfterPush.associateBy { it.code }
                        val dbTickets = apiTickets.map { t ->
                            val pending = pendingMap[t.code]
                            Ticket(
                                id = t.id,
                                code = t.code,
                                buyerName = t.buyerName,
                                buyerEmail = t.buyerEmail,
                                buyerPhone = t.buyerPhone,
                                orderId = t.orderId,
                                lastScannedAt = pending?.lastScannedAt
                                    ?: if (t.isUsed) parseLastScannedAt(t.checkinsHistory) else null,
                                ticketTypeName = t.ticketTypeName,
                                isUsed = pending?.isUsed ?: t.isUsed,
                                syncStatus = pending?.syncStatus ?: Ticket.SYNC_STATUS_SYNCED,
                                checkinsHistory = t.checkinsHistory
                            )
                        }
                        dao.insertTickets(dbTickets)
                    }

                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@DashboardActivity, "${apiTickets.size} entradas al día ✓", Toast.LENGTH_SHORT).show()
                        btnForceSync.isEnabled = true
                        refreshStats()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@DashboardActivity, "Error descargando entradas (${resp.code()})", Toast.LENGTH_LONG).show()
                        btnForceSync.isEnabled = true
                        // Stats are refreshed even on a failed download, because step 1 may
                        // already have changed the pending count.
                        refreshStats()
                    }
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@DashboardActivity, "Sin red para descargar entradas", Toast.LENGTH_LONG).show()
                    btnForceSync.isEnabled = true
                    // Reaching this means any upload in step 1 already succeeded. Only the
                    // download failed, and the local cache is left unchanged.
                    updateOfflineBanner()
                }
            }
        }
    }
}
