/*
 * Resolves a scanned code against the server for the event stored in preferences and turns the
 * answer into a verdict on the scanner screen. Preferences and the network request are read on the
 * caller's context, while every showResult and addRecentScan call is switched to the main
 * dispatcher. Checks run in a fixed order (ticket type, check-in window, prior use), and the first
 * one that fails decides the denial. Accepted or already-used tickets are also written to the
 * local database on the IO dispatcher.
 */
package app.ixsavel.checkin

import android.content.Context
import androidx.core.text.HtmlCompat
import app.ixsavel.checkin.api.ApiClient
import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Online lookup of a scanned code; any failure is reported as "no coverage".
internal suspend fun lookupScannedCode(activity: ScannerActivity, code: String, db: AppDatabase) {
    try {
        // Settings are read again on each call, so a change to the stored event or URL applies
        // from the next scan.
        val sharedPrefs = activity.getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)
        val url = sharedPrefs.getString("URL", "") ?: ""
        val token = sharedPrefs.getString("TOKEN", "") ?: ""
        val eventId = sharedPrefs.getInt("EVENT_ID", -1)

        // -1 is the default when no event is stored; either missing value stops before any network
        // call, while an empty token is still sent.
        if (eventId == -1 || url.isEmpty()) {
            withContext(Dispatchers.Main) {
                activity.showResult("❌ ERROR DE EVENTO", "Configuración inválida", "#D32F2F")
            }
            return
        }

        val api = ApiClient.getInstance(url)
        // Any exception thrown here or later in the try block ends in the catch below.
        val response = api.getSingleTicket("Bearer $token", eventId, code)

        withContext(Dispatchers.Main) {
            if (response.isSuccessful && response.body() != null) {
                val apiTicket = response.body()!!

                // A null selectedTicketType accepts every type; otherwise names must match
                // exactly, so a "VIP" ticket is denied in a zone set to "General".
                if (activity.selectedTicketType != null && apiTicket.ticketTypeName != activity.selectedTicketType) {
                    activity.showResult(
                        "❌ TIPO INCORRECTO",
                        "Esta entrada es ${apiTicket.ticketTypeName}\nEsta zona es solo para: ${activity.selectedTicketType}",
                        "#7F1D1D",
                        ScannerActivity.FeedbackType.DENIED,
                        ticketTypeName = apiTicket.ticketTypeName
                    )
                    activity.addRecentScan(apiTicket.buyerName, apiTicket.ticketTypeName, "⛔", apiTicket.id, apiTicket.code)
                    // Only the main-thread block is left here; nothing follows it, so the function
                    // ends too.
                    return@withContext
                }

                // Checked before the used flag, so a used ticket outside its window reports the
                // date error and not "already used".
                val isDateValid = activity.isCheckinWindowValid(apiTicket.checkinFrom, apiTicket.checkinUntil)
                if (!isDateValid) {
                    val infoHtml = "<b><big>${apiTicket.buyerName}</big></b><br>${apiTicket.ticketTypeName}<br><br><small>Esta entrada no es válida hoy</small>"
                    activity.showResult(
                        "⛔ FECHA INCORRECTA",
                        HtmlCompat.fromHtml(infoHtml, HtmlCompat.FROM_HTML_MODE_COMPACT),
                        "#B91C1C",
                        ScannerActivity.FeedbackType.DENIED,
                        ticketTypeName = apiTicket.ticketTypeName
                    )
                    activity.addRecentScan(apiTicket.buyerName, apiTicket.ticketTypeName, "⛔", apiTicket.id, apiTicket.code)
                    return@withContext
                }

                // Converted once so both branches below store copies built from the same server
                // data.
                val newDbTicket = apiTicket.toDbTicket()

                if (apiTicket.isUsed) {
                    val timeInfo = if (!apiTicket.checkinsHistory.isNullOrEmpty()) {
                        "<br><br><b>Último acceso:</b><br><big>${activity.formatLastCheckin(apiTicket.checkinsHistory)}</big>"
                    } else ""
                    val infoHtml = "<b><big>${apiTicket.buyerName}</big></b><br>${apiTicket.ticketTypeName}$timeInfo"
                    activity.showResult(
                        "❌ YA USADO",
                        HtmlCompat.fromHtml(infoHtml, HtmlCompat.FROM_HTML_MODE_COMPACT),
                        "#DC2626",
                        ScannerActivity.FeedbackType.DENIED,
                        ticketTypeName = apiTicket.ticketTypeName
                    )
                    // Stored as used and synced, since the server already reports the check-in;
                    // this launch is a child of the withContext scope, so withContext waits for
                    // the insert to finish.
                    launch(Dispatchers.IO) { db.ticketDao().insertTickets(listOf(newDbTicket.copy(isUsed = true, syncStatus = Ticket.SYNC_STATUS_SYNCED))) }
                    activity.addRecentScan(apiTicket.buyerName, apiTicket.ticketTypeName, "❌", apiTicket.id, apiTicket.code)
                } else {
                    // Local time with ASCII digits, as the server reads it, e.g. "yyyy-MM-dd
                    // HH:mm:ss" gives 19 characters.
                    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    val currentTimeStr = formatter.format(Date())

                    // The row is marked used with the scan time, and copy keeps whatever
                    // syncStatus toDbTicket produced.
                    launch(Dispatchers.IO) {
                        db.ticketDao().insertTickets(listOf(newDbTicket.copy(isUsed = true, lastScannedAt = currentTimeStr)))
                    }
                    val infoHtml = "<b><big>${apiTicket.buyerName}</big></b><br>${apiTicket.ticketTypeName}<br><br><small>Entrada válida — acceso registrado</small>"
                    activity.showResult(
                        "✅ ACCESO PERMITIDO",
                        HtmlCompat.fromHtml(infoHtml, HtmlCompat.FROM_HTML_MODE_COMPACT),
                        "#166534",
                        ScannerActivity.FeedbackType.SUCCESS,
                        ticketTypeName = apiTicket.ticketTypeName
                    )
                    activity.addRecentScan(apiTicket.buyerName, apiTicket.ticketTypeName, "✅", apiTicket.id, apiTicket.code)
                }
            } else {
                // Reached both for a non-successful HTTP status and for a successful response with
                // a null body.
                activity.showResult("❌ NO EXISTE", "Este código no pertenece a ninguna entrada de este evento", "#7F1D1D", ScannerActivity.FeedbackType.DENIED)
                // The raw code takes the place of the buyer name, and no id or ticket code is
                // passed.
                activity.addRecentScan(code, "—", "❌")
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // Shown for any exception caught from the try block, whatever its cause.
            activity.showResult("❌ SIN COBERTURA", "Ticket no encontrado offline y sin internet.", "#374151", ScannerActivity.FeedbackType.ERROR)
            activity.addRecentScan(code, "—", "⚠️")
        }
    }
}
