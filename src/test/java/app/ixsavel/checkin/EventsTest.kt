/*
 * Covers the admin path through EventsActivity. The event list is fetched from the server, and
 * picking an event and confirming downloads its tickets over whatever was stored before. HTTP
 * errors and network failures each end in their own toast.
 */
package app.ixsavel.checkin

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class EventsTest : AppTest() {

    @Test
    fun pickingAnEventDownloadsItsTicketsAndOpensTheDashboard() {
        session(admin = true)
        // This is an admin session with no event chosen yet.
        prefs.edit().remove("EVENT_ID").commit()
        store(ticket(99, "OLD-1"))
        reply("GET", "events", """[{"id":7,"title":"Feria","date":"2027-04-20"},{"id":8,"title":"Gala","date":null}]""")
        reply("GET", "event/8/tickets", page(json(1, "G-0001"), json(2, "G-0002", used = true)))

        val activity = launch<EventsActivity>().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvEvents)
        // The wait also covers the layout pass, since a view holder exists only once the row at
        // that position has been laid out.
        waitFor("the events") { list.adapter?.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Gala", row.findViewById<TextView>(R.id.tvEventTitle).text.toString())
        assertEquals("Feria", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvEventTitle).text.toString())
        assertEquals("2027-04-20", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvEventDate).text.toString())

        // The tap opens a confirmation dialog, and only its positive button starts the download.
        row.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(DashboardActivity::class.java.name, startedBy(activity, "the dashboard").component!!.className)
        // The earlier row 99 is gone, so the download replaces the stored tickets instead of
        // adding to them.
        assertEquals(listOf("G-0001", "G-0002"), runBlocking { dao.getAllTickets() }.map { it.code }.sorted())
        assertEquals(8, prefs.getInt("EVENT_ID", -1))
        // The chosen event's title is saved even for an admin.
        assertEquals("Gala", prefs.getString("AUTO_EVENT_TITLE", null))
    }

    @Test
    fun serverErrorsShowTheirToast() {
        session(admin = true)
        reply("GET", "events", "[]", code = 500)
        launch<EventsActivity>()
        waitFor("the error toast") { ShadowToast.getTextOfLatestToast() == "Error al obtener eventos" }

        // With the server down the call fails before any HTTP status arrives, which gives the
        // network toast instead of the error one.
        server.shutdown()
        launch<EventsActivity>()
        waitFor("the network toast") { ShadowToast.getTextOfLatestToast() == "Error de red" }
    }
}
