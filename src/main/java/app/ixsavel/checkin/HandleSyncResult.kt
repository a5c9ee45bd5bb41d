/*
 * Turns the server's reply to a single-ticket sync into on-screen feedback and a local record. A
 * successful reply with a body is searched for the entry matching the scanned ticket's code, and
 * that entry's status picks a branch. Every branch shows a result on the activity and adds a
 * recent-scan row. The "ok" and "already_used" branches also write the ticket back to the database
 * on an IO coroutine. A failed reply, or one without a body, goes to offline marking instead.
 */
package app.ixsavel.checkin

import androidx.core.text.HtmlCompat

import app.ixsavel.checkin.api.SyncResponse
import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import retrofit2.Response

/**
 * The receiver scope is what the database writes are launched in. dateNow is only formatted into
 * the history line, while nowApi is the timestamp saved as the last scan time of an accepted
 * ticket.
 */
suspend fun CoroutineScope.handleSyncResult(
    response: Response<SyncResponse>,
    ticket: Ticket,
    activity: ScannerActivity,
    sdfHist: SimpleDateFormat,
    dateNow: Date,
    db: AppDatabase,
    nowApi: String
) {
    if (response.isSuccessful && response.body() != null) {
            // find returns the first result whose code equals the ticket's, so duplicates after it
            // are ignored. If no result matches, for example a reply listing only code A for
            // ticket B, resultado is null and the else branch runs.
            val resultado = response.body()!!.results.find { it.code == ticket.code }?.status
            when (resultado) {
                "date_invalid" -> {
                    val msg = "<b><big>${ticket.buyerName}</big></b><br>" +
                            "${ticket.ticketTypeName}<br><br>" +
                            "<small>Esta entrada no es válida hoy</small>"
                    activity.showResult(
                        "⛔ FECHA INCORRECTA",
                        HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_COMPACT),
                        "#B91C1C",
                        ScannerActivity.FeedbackType.DENIED,
                        ticketTypeName = ticket.ticketTypeName
                    )
                    activity.addRecentScan(
                        ticket.buyerName,
                        ticket.ticketTypeName,
                        "⛔",
                        ticket.id,
                        ticket.code
                    )
                }
                "already_used" -> {
                    // The "✗ " prefix marks this history line as a rejection, as opposed to the "-
                    // " lines written for accepted scans.
                    val failEntry = "✗ ${sdfHist.format(dateNow)}"
                    // The write is a child coroutine on the IO dispatcher, so the result below is
                    // shown without waiting for it. Locally the ticket becomes used and synced
                    // because the server already counts it as used.
                    launch(Dispatchers.IO) {
                        recordDuplicateScan(db, ticket, failEntry)
                    }
                    val msg = "<b><big>${ticket.buyerName}</big></b><br>" +
                            "${ticket.ticketTypeName}<br>" +
                            "<small>Escaneado por otro operador</small>"
                    activity.showResult(
                        "❌ YA USADO",
                        HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_COMPACT),
                        "#DC2626",
                        ScannerActivity.FeedbackType.DENIED,
                        ticketTypeName = ticket.ticketTypeName
                    )
                    activity.addRecentScan(
                        ticket.buyerName,
                        ticket.ticketTypeName,
                        "❌",
                        ticket.id,
                        ticket.code
                    )
                }
                "ok" -> {
                    // A "- " line records an accepted check-in in the ticket's history.
                    val histEntry = "- ${sdfHist.format(dateNow)}"
                    launch(Dispatchers.IO) {
                        // Runs off the main thread like the duplicate case, and stores nowApi as
                        // the ticket's last scan time.
                        recordValidScan(db, ticket, histEntry, nowApi)
                    }
                    val msg = "<b><big>${ticket.buyerName}</big></b><br>" +
                            "${ticket.ticketTypeName}<br><br>" +
                            "<small>Entrada válida — acceso registrado</small>"
                    activity.showResult(
                        "✅ ACCESO PERMITIDO",
                        HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_COMPACT),
                        "#166534",
                        ScannerActivity.FeedbackType.SUCCESS,
                        ticketTypeName = ticket.ticketTypeName
                    )
                    activity.addRecentScan(
                        ticket.buyerName,
                        ticket.ticketTypeName,
                        "✅",
                        ticket.id,
                        ticket.code
                    )
                }
                else -> {
                    // No result for this code, or another rejection status: the server did not
                    // accept the check-in, so nothing is recorded.
                    val msg = "<b><big>${ticket.buyerName}</big></b><br>" +
                            "${ticket.ticketTypeName}<br><br>" +
                            "<small>El servidor no aceptó la entrada (${resultado ?: "sin respuesta"})</small>"
                    activity.showResult(
                        "❌ RECHAZADA",
                        HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_COMPACT),
                        "#DC2626",
                        ScannerActivity.FeedbackType.DENIED,
                        ticketTypeName = ticket.ticketTypeName
                    )
                    activity.addRecentScan(
                        ticket.buyerName,
                        ticket.ticketTypeName,
                        "❌",
                        ticket.id,
                        ticket.code
                    )
                }
            }
    } else {
        // Respuesta fallida o vacía — modo offline
        offlineMarkTicket(activity, ticket, db)
    }
}
