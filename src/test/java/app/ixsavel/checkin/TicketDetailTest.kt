/*
 * Exercises the ticket detail screen, opened with a "TICKET_ID" extra. It covers manual check-in,
 * the scan history list, an absent id, and the admin-only reset with its success, server-error and
 * offline outcomes. Besides the views, tests check side effects through the stored row, the
 * recorded server calls and the enqueued work. Confirmation dialogs are accepted by confirm(),
 * which presses the latest AlertDialog's positive button.
 */
package app.ixsavel.checkin

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ixsavel.checkin.sync.OfflineSyncWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class TicketDetailTest : AppTest() {

    private fun open(id: Int) = launch<TicketDetailActivity>(Intent(app, TicketDetailActivity::class.java).putExtra("TICKET_ID", id)).get()
    private fun TicketDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /** Opens a used ticket as an admin and confirms its reset, as many times as asked. */
    private fun resetAsAdmin(used: app.ixsavel.checkin.data.Ticket, vararg toasts: String, between: () -> Unit = {}): TicketDetailActivity {
        session(admin = true)
        store(used)
        val activity = open(used.id)
        val reset = activity.findViewById<Button>(R.id.btnResetTicket)
        // Clicks are made only once the reset button shows, since before that they would do
        // nothing.
        waitFor("the reset button") { reset.visibility == View.VISIBLE }
        // Toasts are awaited in the given order; between runs after each one, so a test can change
        // conditions before the next attempt.
        for (toast in toasts) {
            reset.performClick()
            confirm()
            waitFor(toast) { ShadowToast.getTextOfLatestToast() == toast }
            between()
        }
        return activity
    }

    @Test
    fun manualCheckInMarksTheTicketPendingAndQueuesTheSync() {
        store(ticket(1, "FV-0001", "Ana García"))
        val activity = open(1)
        waitFor("the ticket") { activity.text(R.id.tvDetailName) == "Ana García" }
        assertEquals("Código: FV-0001", activity.text(R.id.tvDetailCode))
        assertEquals("Pedido: #101", activity.text(R.id.tvDetailOrder))
        assertEquals("Email: FV-0001@mail.es", activity.text(R.id.tvDetailEmail))
        // No session is set here, so the reset button stays GONE.
        assertEquals("VÁLIDO / PENDIENTE", activity.text(R.id.tvDetailStatus))
        val history = activity.findViewById<LinearLayout>(R.id.llDetailHistory)
        assertEquals("No se registran escaneos previos.", (history.getChildAt(0) as TextView).text.toString())
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnResetTicket).visibility)

        // Check-in asks for confirmation, then the screen reloads the row.
        activity.findViewById<Button>(R.id.btnMarkUsed).performClick()
        confirm()
        waitFor("the reload") { activity.text(R.id.tvDetailStatus) == "USADO / CANJEADO" }
        assertEquals("Acceso registrado", ShadowToast.getTextOfLatestToast())
        val row = row(1)
        assertTrue(row.isUsed)
        // The row is marked used with syncStatus 1, and exactly one OfflineSyncWorker is queued.
        // Its new history line begins with "- ", which the history view shows as ✅, the same as
        // "✓".
        assertEquals(1, row.syncStatus)
        assertTrue(row.lastScannedAt != null && row.checkinsHistory!!.startsWith("- "))
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnMarkUsed).visibility)
        assertEquals(1, workFor(OfflineSyncWorker::class.java.name).size)
    }

    @Test
    fun historyIsShownNewestFirstAndAMissingIdCloses() {
        // History is stored oldest first, one entry per line. It is shown reversed, with "✓" and
        // "- " as ✅ and "✗" as ❌.
        store(ticket(1, "FV-0001", used = true, history = "✓ 10:00 14/12/2026\n✗ 10:05 14/12/2026\n- 11:00 14/12/2026"))
        val activity = open(1)
        val history = activity.findViewById<LinearLayout>(R.id.llDetailHistory)
        waitFor("the history") { history.childCount == 3 }
        val shown = (0 until 3).map { i ->
            history.getChildAt(i).let { it.findViewById<TextView>(R.id.tvRecentStatus).text.toString() + " " + it.findViewById<TextView>(R.id.tvRecentTime).text }
        }
        assertEquals(listOf("✅ 11:00 14/12/2026", "❌ 10:05 14/12/2026", "✅ 10:00 14/12/2026"), shown)

        // Built with no extra, the activity finishes itself at once.
        assertTrue(Robolectric.buildActivity(TicketDetailActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun adminResetsAUsedTicket() {
        reply("POST", "event/7/ticket/FV-0001/reset", """{"success":true,"code":"FV-0001","message":"ok"}""")
        val used = ticket(1, "FV-0001", used = true, history = "✓ 10:00 14/12/2026", scannedAt = "2026-12-14 10:00:00")
        val activity = resetAsAdmin(used, "Acceso deshecho ✓")
        // A successful reset must leave a row equal to a fresh ticket 1, with the used flag,
        // history and scan time all cleared, after exactly one POST.
        assertEquals(ticket(1, "FV-0001"), row(1))
        assertEquals(1, calls("event/7/ticket/FV-0001/reset").size)
        waitFor("the reload") { activity.text(R.id.tvDetailStatus) == "VÁLIDO / PENDIENTE" }
    }

    @Test
    fun resetErrorsLeaveTheTicketAndStaffCannotReset() {
        val used = ticket(1, "FV-0001", used = true, history = "✓ 10:00 14/12/2026")
        reply("POST", "event/7/ticket/FV-0001/reset", "{}", code = 500)
        // The first attempt gets HTTP 500 and its toast shows the code. The server is then shut
        // down, so the second attempt cannot connect and shows the offline toast.
        resetAsAdmin(used, "Error al deshacer (500)", "Sin conexión para deshacer el acceso") { server.shutdown() }
        // Neither failure changes the stored row.
        assertEquals(used, row(1))

        // A staff session over the same used row must keep the reset button hidden.
        session(admin = false)
        val staff = open(1)
        waitFor("the ticket") { staff.text(R.id.tvDetailStatus) == "USADO / CANJEADO" }
        assertEquals(View.GONE, staff.findViewById<Button>(R.id.btnResetTicket).visibility)
    }
}
