/*
 * Drives DashboardActivity against the shared host. Each test seeds a session, local rows and
 * server replies, launches the screen, and waits for what its background download, upload or
 * counts put on screen. It then checks both the views and the stored rows. Together the tests fix
 * how a download merges with scans still waiting to upload, what force sync sends and in which
 * order, and what the screen does offline or on errors.
 */
package app.ixsavel.checkin

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.WorkManager
import com.google.android.material.card.MaterialCardView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class DashboardTest : AppTest() {

    private fun DashboardActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheDayAndRefreshesFromTheServerKeepingPendingScans() {
        session()
        // Row 3 is used only locally and still pending (sync 1), while the server's page below
        // reports it unused.
        store(
            ticket(1, "T-0001", "Ana", type = "VIP", used = true, scannedAt = "2026-12-15 18:30:00"),
            ticket(2, "T-0002", "Bea"),
            ticket(3, "T-0003", "Carlos", used = true, sync = 1, scannedAt = "2026-12-15 19:05:00"),
        )
        reply("GET", "event/7/tickets", page(
            json(1, "T-0001", used = true, type = "VIP", history = "✓ 18:30 15/12/2026", name = "Ana"),
            json(2, "T-0002", used = true, history = "✓ 19:10 15/12/2026", name = "Bea", from = "2026-12-15 18:00", until = "2026-12-16 06:00"),
            json(3, "T-0003", name = "Carlos"),
        ))

        val activity = launch<DashboardActivity>().get()
        // The count reads 3 / 3 only because pending row 3 keeps its local check-in, while rows 1
        // and 2 take the server's used state.
        waitFor("the refreshed count") { activity.text(R.id.tvCheckedCount) == "3 / 3" }
        assertEquals("⚠ 1 scans pendientes de sincronizar", activity.text(R.id.tvPendingSync))
        // General counts rows 2 and 3, and VIP counts row 1. Each line shows used over total for
        // that type.
        assertEquals("General:  2 / 2\nVIP:  1 / 1", activity.text(R.id.tvTypeBreakdown))
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tvOfflineBanner).visibility)
        val recent = activity.findViewById<LinearLayout>(R.id.llDashboardRecentScans)
        waitFor("three recent scans") { recent.childCount == 3 }
        val times = (0 until 3).map { recent.getChildAt(it).findViewById<TextView>(R.id.tvRecentTime).text.toString() }
        // Newest first: 19:10 comes from row 2's server history, 19:05 from row 3's local scan
        // time and 18:30 from row 1.
        assertEquals(listOf("19:10", "19:05", "18:30"), times)

        val carlos = row(3)
        assertTrue(carlos.isUsed)
        assertEquals(1, carlos.syncStatus)
        // The merge keeps the pending row's own scan time rather than clearing it.
        assertEquals("2026-12-15 19:05:00", carlos.lastScannedAt)
        // The check-in window sent with a ticket is saved in preferences as a JSON object keyed by
        // ticket type name.
        assertEquals("2026-12-15 18:00", JSONObject(prefs.getString("TICKET_TYPE_WINDOWS", "{}")!!).getJSONObject("General").getString("from"))
        // Opening the dashboard schedules the unique periodic sync exactly once.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("periodic_ticket_sync").get().size)

        recent.getChildAt(0).performClick()
        // The first recent entry is row 2, the 19:10 scan, so row 2's id is what the detail screen
        // receives.
        val detail = nextActivity(activity)!!
        assertEquals(TicketDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(2, detail.getIntExtra("TICKET_ID", -1))
        // Each nextActivity below takes the intent that the previous click just started.
        activity.findViewById<MaterialCardView>(R.id.cardSearchTrigger).performClick()
        assertEquals(SearchActivity::class.java.name, nextActivity(activity)!!.component!!.className)
        activity.findViewById<Button>(R.id.btnOpenScanner).performClick()
        assertEquals(ScannerActivity::class.java.name, nextActivity(activity)!!.component!!.className)
        activity.findViewById<ImageView>(R.id.ibSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, nextActivity(activity)!!.component!!.className)
    }

    @Test
    fun offlineItShowsTheBannerAndDownloadsNothing() {
        session()
        store(ticket(1, "T-0001"))
        setOnline(false)
        val activity = launch<DashboardActivity>().get()
        waitFor("the stats") { activity.text(R.id.tvPendingSync) == "✓ Todo sincronizado" }
        assertEquals("0 / 1", activity.text(R.id.tvCheckedCount))
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.tvOfflineBanner).visibility)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun forceSyncUploadsPendingScansThenDownloads() {
        session()
        store(ticket(1, "T-0001", used = true, sync = 1, scannedAt = "2026-12-15 19:05:00"), ticket(2, "T-0002"))
        reply("POST", "event/7/sync", """{"success":1,"failed":0,"errors":[],"results":[{"code":"T-0001","status":"ok"}]}""")
        reply("GET", "event/7/tickets", page(json(1, "T-0001", used = true, history = "✓ 19:05 15/12/2026"), json(2, "T-0002")))
        // The screen starts offline, so no automatic download runs and the only calls are the ones
        // the button makes.
        setOnline(false)
        val activity = launch<DashboardActivity>().get()
        val button = activity.findViewById<Button>(R.id.btnForceSync)

        button.performClick()
        // The button is disabled at once, before any call returns.
        assertTrue(!button.isEnabled)
        // The count in the toast matches the event's two tickets. The toast shows only after both
        // the upload and the download have finished.
        waitFor("the sync toast") { ShadowToast.getTextOfLatestToast() == "2 entradas al día ✓" }
        assertTrue(button.isEnabled)
        val body = calls("event/7/sync").single().body.readUtf8()
        // Only the pending row is uploaded, as its code plus its stored scan time.
        assertEquals("""{"scans":[{"code":"T-0001","scannedAt":"2026-12-15 19:05:00"}]}""", body)
        assertEquals(0, row(1).syncStatus)
        assertTrue(row(1).isUsed)
        waitFor("the synced line") { activity.text(R.id.tvPendingSync) == "✓ Todo sincronizado" }
    }

    @Test
    fun scansStoredWhileADownloadOrUploadIsInFlightStayPending() {
        session()
        store(ticket(1, "T-0001", used = true, sync = 1, scannedAt = "2026-12-15 19:05:00"), ticket(2, "T-0002"), ticket(3, "T-0003"), ticket(4, "T-0004"))
        // Row 1 is pending locally but unused on the server, and row 3 is used only on the server.
        reply("GET", "event/7/tickets", page(json(1, "T-0001"), json(2, "T-0002"), json(3, "T-0003", used = true), json(4, "T-0004")))
        reply("POST", "event/7/sync", """{"success":2,"failed":0,"errors":[],"results":[]}""")
        // Row 2 is checked in while the download is in flight, and the check below shows that the
        // merge leaves it pending.
        duringCall("GET", "event/7/tickets") { scannedElsewhere(2) }
        val activity = launch<DashboardActivity>().get()
        // The count is 3 / 4 because rows 1 and 2 keep their pending check-ins and row 3 takes the
        // server's used state.
        waitFor("the silent download") { activity.text(R.id.tvCheckedCount) == "3 / 4" }
        assertEquals(1, row(2).syncStatus)

        duringCall("POST", "event/7/sync") { scannedElsewhere(4) }
        activity.findViewById<Button>(R.id.btnForceSync).performClick()
        waitFor("the sync toast") { ShadowToast.getTextOfLatestToast() == "4 entradas al día ✓" }
        // Rows 1 and 2 were uploaded and became 0. Row 4 was checked in during the upload, so it
        // stays pending and keeps its check-in.
        assertEquals(listOf(0, 0, 0, 1), (1..4).map { row(it).syncStatus })
        assertTrue(row(4).isUsed)
    }

    @Test
    fun forceSyncErrorsReenableTheButton() {
        // There is no session yet, so force sync is refused on the spot with a toast and no
        // request is made.
        setOnline(false)
        store(ticket(1, "T-0001", used = true, sync = 1))
        val activity = launch<DashboardActivity>().get()
        val button = activity.findViewById<Button>(R.id.btnForceSync)
        button.performClick()
        assertEquals("Sin sesión activa", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled)

        session()
        reply("POST", "event/7/sync", "{}", code = 500)
        button.performClick()
        waitFor("the upload error") { ShadowToast.getTextOfLatestToast() == "Error subiendo scans (500)" }
        assertTrue(button.isEnabled)
        // A failed upload leaves the row pending, and no download follows it.
        assertEquals(1, row(1).syncStatus)
        assertEquals(0, calls("event/7/tickets").size)
    }
}
