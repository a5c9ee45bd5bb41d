/*
 * Shows one stored ticket, found by the id passed in the launching intent, and lets staff record a
 * manual check-in or, as admin, undo one. onCreate reads the id and the admin flag, then
 * loadTicketDetails reads the row from AppDatabase and fills the labels, the history list and the
 * two buttons. markAsUsed writes the check-in locally, marks it pending and queues
 * OfflineSyncWorker. resetTicket calls the server first and clears the local row only after a
 * successful response. Both end by calling loadTicketDetails again, so the screen always redraws
 * from the stored row.
 */
package app.ixsavel.checkin

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.ixsavel.checkin.api.ApiClient
import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket
import app.ixsavel.checkin.sync.OfflineSyncWorker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The only state kept between renders is the ticket id and the admin flag; the ticket itself is
 * read again from the database on every render.
 */
class TicketDetailActivity : AppCompatActivity() {

    /**
     * Stays -1 until onCreate reads the intent; loadTicketDetails and markAsUsed both look up the
     * row by this id.
     */
    private var ticketId = -1
    private var isAdmin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_detail)

        ticketId = intent.getIntExtra("TICKET_ID", -1)
        // A missing extra yields -1, so the activity closes before any database read or listener
        // setup.
        if (ticketId == -1) {
            finish()
            return
        }

        // Admin when no auto event is configured; only admins see the Reset button
        val prefs = getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)
        // Read once in onCreate, so a change to the preference while this screen is open has no
        // effect until the activity is created again.
        isAdmin = prefs.getInt("AUTO_EVENT_ID", -1) == -1

        // 🔙 Back button
        findViewById<ImageView>(R.id.btnBackDetail).setOnClickListener {
            finish()
        }

        loadTicketDetails()
    }

    private fun loadTicketDetails() {
        // The coroutine belongs to the activity's lifecycle, so a load still running is cancelled
        // when the activity is destroyed.
        lifecycleScope.launch {
            val db = AppDatabase.getDatabase(applicationContext)
            val ticket = db.ticketDao().getTicketById(ticketId)

            withContext(Dispatchers.Main) {
                // When no row matches the id, nothing is filled in and neither button gets a
                // listener, so the layout's defaults stay on screen.
                if (ticket != null) {
                    findViewById<TextView>(R.id.tvDetailName).text = ticket.buyerName
                    findViewById<TextView>(R.id.tvDetailType).text = ticket.ticketTypeName
                    findViewById<TextView>(R.id.tvDetailCode).text = "Código: ${ticket.code}"
                    // A null orderId renders as "Pedido: #-".
                    findViewById<TextView>(R.id.tvDetailOrder).text = "Pedido: #${ticket.orderId ?: "-"}"
                    findViewById<TextView>(R.id.tvDetailEmail).text = "Email: ${ticket.buyerEmail ?: "No disponible"}"
                    findViewById<TextView>(R.id.tvDetailPhone).text = "Teléfono: ${ticket.buyerPhone ?: "No disponible"}"

                    // Status TV
                    val tvStatus = findViewById<TextView>(R.id.tvDetailStatus)
                    if (ticket.isUsed) {
                        tvStatus.text = "USADO / CANJEADO"
                        tvStatus.setTextColor(Color.parseColor("#F87171")) // Red error
                    } else {
                        tvStatus.text = "VÁLIDO / PENDIENTE"
                        tvStatus.setTextColor(Color.parseColor("#4ADE80")) // Green success
                    }

                    // Checkin History
                    val llHistory = findViewById<LinearLayout>(R.id.llDetailHistory)
                    // Clearing is needed because this method runs again after every mark or reset;
                    // without it the history rows would pile up.
                    llHistory.removeAllViews()

                    val history = ticket.checkinsHistory
                    if (history.isNullOrEmpty()) {
                        val emptyTv = TextView(this@TicketDetailActivity).apply {
                            text = "No se registran escaneos previos."
                            setTextColor(Color.parseColor("#888888"))
                            textSize = 14f
                        }
                        llHistory.addView(emptyTv)
                    } else {
                        // History is one newline-separated string that markAsUsed appends to, so
                        // reversing puts the newest entry first; for example "- A\n\n- B " becomes
                        // the rows B, then A.
                        val historyLines = history.trim().split("\n").map { it.trim() }.filter { it.isNotEmpty() }.reversed()
                        for (line in historyLines) {
                            val isSuccess = line.startsWith("✓")
                            // Only a leading "✗" gives ❌; "✓" and any other prefix, including the
                            // "- " entries written by markAsUsed, show ✅.
                            val statusEmoji = if (isSuccess) "✅" else if (line.startsWith("✗")) "❌" else "✅"
                            // Each prefix is stripped only if it sits at the start, so "✓ 10:00"
                            // and "- 10:00" both render as "10:00".
                            val timeStr = line.removePrefix("✓ ").removePrefix("✗ ").removePrefix("- ")

                            // Reuse the recent scan row layout for each history entry
                            val itemView = LayoutInflater.from(this@TicketDetailActivity).inflate(R.layout.item_recent_scan, llHistory, false)
                            itemView.findViewById<TextView>(R.id.tvRecentStatus).text = statusEmoji
                            itemView.findViewById<TextView>(R.id.tvRecentName).text = ticket.buyerName
                            itemView.findViewById<TextView>(R.id.tvRecentType).text = ticket.ticketTypeName
                            itemView.findViewById<TextView>(R.id.tvRecentTime).text = timeStr
                            llHistory.addView(itemView)
                        }
                    }

                    // Check-button
                    val btnMarkUsed = findViewById<Button>(R.id.btnMarkUsed)
                    val btnResetTicket = findViewById<Button>(R.id.btnResetTicket)

                    // An unused ticket offers only the manual check-in; a used one offers only the
                    // reset, and only to admins.
                    if (!ticket.isUsed) {
                        btnMarkUsed.visibility = View.VISIBLE
                        btnResetTicket.visibility = View.GONE

                        // setOnClickListener replaces any earlier listener, so re-rendering does
                        // not stack up dialogs.
                        btnMarkUsed.setOnClickListener {
                            AlertDialog.Builder(this@TicketDetailActivity)
                                .setTitle("Marcar como Usado")
                                .setMessage("¿Confirmar acceso manual para ${ticket.buyerName}?\nEsta acción se sincronizará con el servidor.")
                                .setPositiveButton("Confirmar") { _, _ ->
                                    markAsUsed()
                                }
                                .setNegativeButton("Cancelar", null)
                                .show()
                        }
                    } else {
                        btnMarkUsed.visibility = View.GONE
                        // Non-admins see neither button once the ticket is used.
                        if (isAdmin) {
                            btnResetTicket.visibility = View.VISIBLE
                            btnResetTicket.setOnClickListener {
                                AlertDialog.Builder(this@TicketDetailActivity)
                                    .setTitle("Deshacer acceso")
                                    .setMessage("¿Marcar esta entrada como no usada?\nSe borrará el historial de accesos de ${ticket.buyerName}.")
                                    .setPositiveButton("Confirmar") { _, _ ->
                                        resetTicket(ticket)
                                    }
                                    .setNegativeButton("Cancelar", null)
                                    .show()
                            }
                        } else {
                            btnResetTicket.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the row again instead of using the rendered copy, so fields changed since the last
     * render are kept; if the row is gone it returns without a message.
     */
    private fun markAsUsed() {
        lifecycleScope.launch(Dispatchers.IO) {
            val db = AppDatabase.getDatabase(applicationContext)
            val ticket = db.ticketDao().getTicketById(ticketId) ?: return@launch

            val nowDate = Date()
            val sdfHistory = SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault())
            // Locale.US keeps the digits in this stored timestamp fixed whatever the device
            // language is.
            val sdfApi = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

            val historyStatus = "- ${sdfHistory.format(nowDate)}"
            // New entries are appended after a newline; the first one has none, so a null history
            // becomes the single line "- HH:mm dd/MM/yyyy".
            val nextHistory = if (ticket.checkinsHistory.isNullOrEmpty()) historyStatus else "${ticket.checkinsHistory}\n${historyStatus}"

            // syncStatus = 1 flags the row for OfflineSyncWorker. lastScannedAt uses the
            // "yyyy-MM-dd HH:mm:ss" form, and history uses the shorter display form.
            val updatedTicket = ticket.copy(
                isUsed = true,
                syncStatus = Ticket.SYNC_STATUS_PENDING,
                lastScannedAt = sdfApi.format(nowDate),
                checkinsHistory = nextHistory
            )
            // The row is written before the worker is enqueued, so the pending flag is already
            // stored when the sync job runs.
            db.ticketDao().updateTicket(updatedTicket)

            // Trigger Sync
            val syncRequest = OneTimeWorkRequest.Builder(OfflineSyncWorker::class.java).build()
            // Each confirmation enqueues a new unnamed request with no constraints.
            WorkManager.getInstance(applicationContext).enqueue(syncRequest)

            // Toasts and view updates need the main thread; reloading hides the mark button now
            // that isUsed is true.
            withContext(Dispatchers.Main) {
                Toast.makeText(this@TicketDetailActivity, "Acceso registrado", Toast.LENGTH_SHORT).show()
                loadTicketDetails()
            }
        }
    }

    private fun resetTicket(ticket: Ticket) {
        val prefs = getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)
        val baseUrl = prefs.getString("URL", "") ?: return
        val token = prefs.getString("TOKEN", "") ?: return
        // A missing event id is sent to the server as -1.
        val eventId = prefs.getInt("EVENT_ID", -1)

        // The server call comes first; the local row changes only after a successful response.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val api = ApiClient.getInstance(baseUrl)
                // The ticket is identified to the server by the event id and its code, with the
                // stored token sent as a Bearer header.
                val response = api.resetTicket("Bearer $token", eventId, ticket.code)
                withContext(Dispatchers.Main) {
                    // On a non-success status the local row is left as it was, and the HTTP code
                    // is shown, for example "Error al deshacer (404)".
                    if (response.isSuccessful) {
                        // Reset locally in Room
                        lifecycleScope.launch(Dispatchers.IO) {
                            val db = AppDatabase.getDatabase(applicationContext)
                            // This copies the ticket captured when the screen was rendered.
                            // syncStatus = 0 also drops any check-in still waiting to sync.
                            val updatedTicket = ticket.copy(
                                isUsed = false,
                                lastScannedAt = null,
                                syncStatus = Ticket.SYNC_STATUS_SYNCED,
                                checkinsHistory = null
                            )
                            // A null history makes the next render show the empty-history message,
                            // and isUsed = false brings back the mark button.
                            db.ticketDao().updateTicket(updatedTicket)
                            withContext(Dispatchers.Main) {
                                Toast.makeText(this@TicketDetailActivity, "Acceso deshecho ✓", Toast.LENGTH_SHORT).show()
                                loadTicketDetails()
                            }
                        }
                    } else {
                        Toast.makeText(this@TicketDetailActivity, "Error al deshacer (${response.code()})", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                // Any exception from the request or from the main-thread block above ends here and
                // is reported as having no connection.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@TicketDetailActivity, "Sin conexión para deshacer el acceso", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
