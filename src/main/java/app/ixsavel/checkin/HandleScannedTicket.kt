package app.ixsavel.checkin

import android.content.Context

import androidx.core.text.HtmlCompat

import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Checks run in a fixed order: unknown code, wrong ticket type, wrong date, then already used.
 * Each denial returns before any check-in is attempted.
 */
internal suspend fun ScannerActivity.handleScannedTicket(
    scope: CoroutineScope,
    ticket: Ticket?,
    db: AppDatabase,
    code: String
) {
    // If ticket is not found locally, try to fetch it from the server (late sale).
    if (ticket == null) {
        showResult("⏳ BUSCANDO EN RED...", "Consultando si es una venta de última hora...", "#1565C0", isLoading = true)
        // The late-sale lookup runs on IO, and this function returns without waiting for it.
        scope.launch(Dispatchers.IO) { lookupScannedCode(this@handleScannedTicket, code, db) }
        return
    }

    // Check if it matches the selected ticket type (if applicable).
    if (selectedTicketType != null && ticket.ticketTypeName != selectedTicketType) {
        showResult(
            "❌ TIPO INCORRECTO",
            "Esta entrada es ${ticket.ticketTypeName}\nEsta zona es solo para: $selectedTicketType",
            "#7F1D1D",
            ScannerActivity.FeedbackType.DENIED,
            ticketTypeName = ticket.ticketTypeName
        )
        // Denied scans are added to the recent list only. The stored ticket is left unchanged.
        addRecentScan(ticket.buyerName, ticket.ticketTypeName, "⛔", ticket.id, ticket.code)
        return
    }

    // Validate date/time restrictions.
    if (!isTicketValidNow(ticket.ticketTypeName)) {
        val infoHtml = "<b><big>${ticket.buyerName}</big></b><br>${ticket.ticketTypeName}<br><br><small>Esta entrada no es válida hoy</small>"
        val displayInfo = HtmlCompat.fromHtml(infoHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
        showResult("⛔ FECHA INCORRECTA", displayInfo, "#B91C1C", ScannerActivity.FeedbackType.DENIED, ticketTypeName = ticket.ticketTypeName)
        addRecentScan(ticket.buyerName, ticket.ticketTypeName, "⛔", ticket.id, ticket.code)
        return
    }

    // If already used locally, show failure feedback and record the attempt.
    if (ticket.isUsed) {
        var historyStr = ""
        if (!ticket.checkinsHistory.isNullOrEmpty()) {
            historyStr = "<br><br><b>Último acceso:</b><br><big>${formatLastCheckin(ticket.checkinsHistory)}</big>"
        }
        val infoHtml = "<b><big>${ticket.buyerName}</big></b><br>${ticket.ticketTypeName}$historyStr"
        val displayInfo = HtmlCompat.fromHtml(infoHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
        showResult("❌ YA USADO", displayInfo, "#DC2626", ScannerActivity.FeedbackType.DENIED, ticketTypeName = ticket.ticketTypeName)
        addRecentScan(ticket.buyerName, ticket.ticketTypeName, "❌", ticket.id, ticket.code)
        // A repeat scan appends a rejected attempt, marked ✗, to the history and keeps the row's
        // used and sync state.
        val dateNow    = Date()
        val sdfHistory = SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault())
        val failEntry  = "✗ ${sdfHistory.format(dateNow)}"
        scope.launch(Dispatchers.IO) {
            recordFailedScan(db, ticket, failEntry)
        }
        return
    }

    // The ticket is valid — proceed with the check-in flow.
    val sharedPrefs = getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)
    val url     = sharedPrefs.getString("URL", "") ?: ""
    val token   = sharedPrefs.getString("TOKEN", "") ?: ""
    val eventId = sharedPrefs.getInt("EVENT_ID", -1)

    // An empty URL or token, or the -1 default for the event id, falls back to offline marking,
    // just like having no network.
    if (!isOnline() || url.isEmpty() || token.isEmpty() || eventId == -1) {
        // Offline or missing connection settings: mark locally and enqueue for later sync.
        offlineMark(ticket, db)
    } else {
        // Online: verify with the server before accepting.
        showResult("⏳ VERIFICANDO...", "Comprobando con el servidor...", "#1565C0", isLoading = true)
        // Verification runs on IO. verifyTicketOnline switches back to Main for any UI work.
        scope.launch(Dispatchers.IO) {
            verifyTicketOnline(url, token, eventId, ticket, db)
        }
    }
}
