/*
 * Drives ScannerActivity without a camera. open grants the camera permission and launches the
 * screen, and scan hands a decoded string straight to the barcode view's callback. scanAndSee
 * waits until the result panel shows the expected title and Next is enabled again. The tests cover
 * the online path, where each scan is posted to the sync endpoint and the answer decides the
 * outcome. They also cover local rules that deny without a call, offline or failed calls that
 * check in locally and queue work, late sales looked up by code, uploads when the network returns,
 * and the sync worker run through a real WorkManager.
 */
package app.ixsavel.checkin

import android.Manifest
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.WorkInfo
import app.ixsavel.checkin.sync.OfflineSyncWorker
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class ScannerTest : AppTest() {
    /**
     * open sets this, so every test calls open before touching activity.
     */
    private lateinit var controller: ActivityController<ScannerActivity>
    private val activity get() = controller.get()
    /**
     * A history entry's time and day: two digits for each part except a four-digit year. scanTime
     * below is the stored form, year first with seconds, in ASCII digits.
     */
    private val historyLine = Regex("""\d\d:\d\d \d\d/\d\d/\d{4}""")
    private val scanTime = Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""")

    /** Opens the scanner as the dashboard does, with CAMERA granted, and waits out the arming delay. */
    private fun open() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        controller = launch()
        // Advances the paused looper's clock by 700 ms, so delayed posts run without any real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    /** Hands a decoded code to the callback that startCamera registered, as the camera would. */
    private fun scan(code: String) {
        val view = activity.findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).barcodeView
        // The callback is a private field of BarcodeView, so it is read by reflection.
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(view) as BarcodeCallback
        // Only the text and a QR format are given, with no source image or transform.
        callback.barcodeResult(BarcodeResult(Result(code, null, null, BarcodeFormat.QR_CODE), null))
    }

    private fun result() = activity.findViewById<TextView>(R.id.tvScanResult).text.toString()

    private fun scanAndSee(code: String, title: String) {
        // After an earlier result, Next is pressed and 700 ms are let pass before scanning again,
        // as a user would re-arm the scanner.
        if (activity.findViewById<View>(R.id.resultPanel).visibility == View.VISIBLE) {
            activity.findViewById<Button>(R.id.btnScanNext).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        }
        scan(code)
        // Checking the Next button as well as the title waits for the screen to leave its busy
        // state, not just for the title to show.
        waitFor(title) { result() == title && activity.findViewById<Button>(R.id.btnScanNext).isEnabled }
    }

    private fun syncWork() = workFor(OfflineSyncWorker::class.java.name)

    private fun okFor(code: String) =
        reply("POST", "event/7/sync", """{"success":1,"failed":0,"errors":[],"results":[{"code":"$code","status":"ok"}]}""")

    @Test
    fun onlineScanIsVerifiedAndCheckedIn() {
        session()
        store(ticket(1, "T-0001", history = "✓ 10:00 14/12/2026"))
        okFor("T-0001")
        open()

        scanAndSee("T-0001", "✅ ACCESO PERMITIDO")
        // The row is written after the result shows, so it is polled separately.
        waitFor("the check-in") { row(1).isUsed }
        val row = row(1)
        // The ticket was checked in online, so the row is stored as 0 rather than pending.
        assertEquals(0, row.syncStatus)
        assertTrue(row.lastScannedAt!!.matches(scanTime))
        val lines = row.checkinsHistory!!.split("\n")
        assertEquals("✓ 10:00 14/12/2026", lines[0])
        // The new entry is appended below the existing history with a "- " prefix.
        assertTrue(lines[1].startsWith("- ") && historyLine.matches(lines[1].removePrefix("- ")))
        val body = calls("event/7/sync").single().body.readUtf8()
        // The verify call sends the same scan time that is stored on the row.
        assertEquals("""{"scans":[{"code":"T-0001","scannedAt":"${row.lastScannedAt}"}]}""", body)

        val recent = activity.findViewById<LinearLayout>(R.id.llRecentScans)
        assertEquals(1, recent.childCount)
        // The recent-scans list holds this one entry, and tapping it opens that ticket's detail.
        recent.getChildAt(0).performClick()
        val detail = nextActivity(activity)!!
        assertEquals(TicketDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(1, detail.getIntExtra("TICKET_ID", -1))
    }

    @Test
    fun serverDenialsAreShownAndRecorded() {
        session()
        store(ticket(2, "T-0002", history = "✓ 10:00 14/12/2026"), ticket(3, "T-0003"))
        open()

        reply("POST", "event/7/sync", """{"success":0,"failed":1,"errors":[],"results":[{"code":"T-0002","status":"already_used"}]}""")
        // The server's already_used answer shows as a duplicate. The row is then marked used, kept
        // at 0, and given a ✗ line under its history.
        scanAndSee("T-0002", "❌ YA USADO")
        waitFor("the duplicate entry") { row(2).checkinsHistory!!.contains("✗") }
        assertTrue(row(2).isUsed)
        assertEquals(0, row(2).syncStatus)
        assertTrue(row(2).checkinsHistory!!.startsWith("✓ 10:00 14/12/2026\n✗ "))

        reply("POST", "event/7/sync", """{"success":0,"failed":1,"errors":[],"results":[{"code":"T-0003","status":"date_invalid"}]}""")
        scanAndSee("T-0003", "⛔ FECHA INCORRECTA")
        // A date_invalid answer leaves the row exactly as it was stored.
        assertEquals(ticket(3, "T-0003"), row(3))
        // Both denied scans still appear in the recent list.
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.llRecentScans).childCount)

        reply("POST", "event/7/sync", """{"success":0,"failed":1,"errors":[],"results":[{"code":"T-0003","status":"not_found"}]}""")
        // not_found is shown as a rejection.
        scanAndSee("T-0003", "❌ RECHAZADA")
        reply("POST", "event/7/sync", """{"success":1,"failed":0,"errors":[],"results":[]}""")
        // An answer whose results carry no entry for the code is also a rejection, even with
        // success 1.
        scanAndSee("T-0003", "❌ RECHAZADA")
        assertEquals(ticket(3, "T-0003"), row(3))
    }

    @Test
    fun localRulesDenyWithoutCallingTheServer() {
        session()
        prefs.edit().putString("TICKET_TYPE_WINDOWS", """{"Preventa":{"from":"2026-01-10 18:00","until":"2026-01-10 23:59"}}""").commit()
        val pending = ticket(4, "T-0004", used = true, sync = 1, history = "- 09:00 15/12/2026", scannedAt = "2026-12-15 09:00:00")
        val synced = ticket(5, "T-0005", used = true, sync = 0, history = "✓ 09:30 15/12/2026")
        store(ticket(1, "T-0001"), ticket(6, "T-0006", type = "Preventa"), pending, synced)
        open()

        // Neither of these two codes produces a result, so no panel appears.
        scan("AB1")
        scan("AB 12")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.resultPanel).visibility)

        // The window saved for ticket 6's type does not contain the current time, which gives a
        // local date denial.
        scanAndSee("T-0006", "⛔ FECHA INCORRECTA")
        // A used row that is still pending upload is denied as a duplicate.
        scanAndSee("T-0004", "❌ YA USADO")
        waitFor("the pending duplicate") { row(4).checkinsHistory!!.contains("✗") }
        // Only the history changes: a ✗ line is appended and everything else stays as stored.
        assertEquals(pending.copy(checkinsHistory = row(4).checkinsHistory), row(4))
        assertTrue(row(4).checkinsHistory!!.startsWith("- 09:00 15/12/2026\n✗ "))
        // A used row that is already synced is denied the same way.
        scanAndSee("T-0005", "❌ YA USADO")
        waitFor("the synced duplicate") { row(5).checkinsHistory!!.contains("✗") }
        assertEquals(synced.copy(checkinsHistory = row(5).checkinsHistory), row(5))

        prefs.edit().putString("TICKET_TYPE_FILTER", "VIP").commit()
        // The type filter is read again on resume, so pausing and resuming picks up VIP.
        controller.pause().resume()
        scanAndSee("T-0001", "❌ TIPO INCORRECTO")
        assertEquals(ticket(1, "T-0001"), row(1))
        // Every denial here came from local data, and the server was never called.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun scanTimesAreWrittenWithAsciiDigitsInALocaleWithOtherDigits() {
        val locale = Locale.getDefault()
        // This locale's default digits are not ASCII. The finally block restores the previous
        // default, so later tests are unaffected.
        Locale.setDefault(Locale.forLanguageTag("fa-IR"))
        try {
            session()
            store(ticket(1, "T-0001"), ticket(2, "T-0002"))
            okFor("T-0001")
            open()
            scanAndSee("T-0001", "✅ ACCESO PERMITIDO")
            // The online verify body carries the scan time in ASCII digits.
            assertTrue(scanTime.containsMatchIn(calls("event/7/sync").single().body.readUtf8()))

            setOnline(false)
            scanAndSee("T-0002", "✅ ACCESO PERMITIDO")
            waitFor("the offline check-in") { row(2).isUsed }
            // The time stored by an offline check-in uses ASCII digits as well.
            assertTrue(scanTime.matches(row(2).lastScannedAt!!))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun offlineOrUnconfiguredScansAreCheckedInLocallyAndQueued() {
        session()
        store(ticket(1, "T-0001"), ticket(2, "T-0002"))
        setOnline(false)
        open()

        scanAndSee("T-0001", "✅ ACCESO PERMITIDO")
        // The offline check-in is written and a sync worker is enqueued, though the hosted
        // WorkManager never runs it.
        waitFor("the offline check-in") { row(1).isUsed && syncWork().isNotEmpty() }
        assertEquals(1, row(1).syncStatus)
        // The history holds a single entry with the "- " prefix.
        assertTrue(historyLine.matches(row(1).checkinsHistory!!.removePrefix("- ")))
        assertTrue(row(1).lastScannedAt != null)

        setOnline(true)
        // The device is back online but has no server URL, so the scan is still handled locally.
        prefs.edit().remove("URL").commit()
        scanAndSee("T-0002", "✅ ACCESO PERMITIDO")
        // Each local check-in enqueues its own work request, so there are two now.
        waitFor("the unconfigured check-in") { row(2).isUsed && syncWork().size == 2 }
        assertEquals(1, row(2).syncStatus)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun failedVerifyFallsBackToOfflineMarking() {
        session()
        store(ticket(1, "T-0001"), ticket(2, "T-0002"))
        // A 500 from the verify call is treated like no connection: the scan is allowed and stored
        // as pending.
        reply("POST", "event/7/sync", "{}", code = 500)
        open()

        scanAndSee("T-0001", "✅ ACCESO PERMITIDO")
        waitFor("the fallback check-in") { row(1).isUsed }
        assertEquals(1, row(1).syncStatus)

        // A refused connection falls back the same way.
        server.shutdown()
        scanAndSee("T-0002", "✅ ACCESO PERMITIDO")
        waitFor("the fallback check-in") { row(2).isUsed }
        assertEquals(1, row(2).syncStatus)
    }

    @Test
    fun lateSaleIsLookedUpAndStoredForTheNextSync() {
        session()
        // LS-0001 is in no stored row, so the scanner asks the server for that single ticket.
        reply("GET", "event/7/ticket/LS-0001", json(40, "LS-0001"))
        open()

        scanAndSee("LS-0001", "✅ ACCESO PERMITIDO")
        // row throws until the looked-up ticket has been inserted.
        waitFor("the stored late sale") { runCatching { row(40) }.isSuccess }
        assertTrue(row(40).isUsed)
        // The ticket is stored as checked in and pending, for the next sync to upload.
        assertEquals(1, row(40).syncStatus)
        assertTrue(row(40).lastScannedAt != null)
    }

    @Test
    fun lateSaleDenialsAndFailures() {
        session()
        reply("GET", "event/7/ticket/LS-0002", json(41, "LS-0002", used = true, history = "✓ 11:00 15/12/2026"))
        reply("GET", "event/7/ticket/LS-0003", json(42, "LS-0003", from = "2026-01-10 18:00", until = "2026-01-10 23:59"))
        reply("GET", "event/7/ticket/LS-0004", json(43, "LS-0004", type = "Pista"))
        prefs.edit().putString("TICKET_TYPE_FILTER", "General").commit()
        open()

        scanAndSee("LS-0002", "❌ YA USADO")
        waitFor("the stored used ticket") { runCatching { row(41) }.isSuccess }
        assertTrue(row(41).isUsed)
        // A ticket already used on the server is stored as the server sent it: used, and at 0.
        assertEquals(0, row(41).syncStatus)
        scanAndSee("LS-0003", "⛔ FECHA INCORRECTA")
        // Pista does not match the General filter set above.
        scanAndSee("LS-0004", "❌ TIPO INCORRECTO")
        // No reply is registered for this code, so the lookup gets the default 404.
        scanAndSee("LS-0404", "❌ NO EXISTE")
        server.shutdown()
        // A lookup with the server down shows a coverage message instead of a check-in.
        scanAndSee("LS-0005", "❌ SIN COBERTURA")
        // Only the already-used late sale was stored, and denied or failed lookups add no row.
        assertEquals(listOf(41), kotlinx.coroutines.runBlocking { dao.getAllTickets() }.map { it.id })
    }

    @Test
    fun pendingScansAreUploadedWhenTheNetworkComesBack() {
        session()
        store(ticket(1, "T-0001", used = true, sync = 1, scannedAt = "2026-12-15 09:00:00"))
        okFor("T-0001")
        open()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Calls onAvailable on every network callback registered with the ConnectivityManager, as
        // the system would when a network connects.
        val available = { shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) } }

        available()
        // The pending row uploads and drops to 0 without any scan.
        waitFor("the upload") { row(1).syncStatus == 0 }
        assertEquals("""{"scans":[{"code":"T-0001","scannedAt":"2026-12-15 09:00:00"}]}""", calls("event/7/sync").single().body.readUtf8())

        store(ticket(2, "T-0002", used = true, sync = 1))
        reply("POST", "event/7/sync", "{}", code = 503)
        available()
        waitFor("the failed upload") { calls("event/7/sync").size == 2 }
        // A few more looper passes give a late write the chance to land before the row is checked.
        repeat(3) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        // A 503 leaves the row pending.
        assertEquals(1, row(2).syncStatus)
    }

    @Test
    fun workerUploadsAnOfflineCheckInThenDownloadsTheEvent() {
        // The worker must run here, so WorkManager is rebuilt with its schedulers.
        hostWorkManager(run = true)
        session()
        store(ticket(1, "T-0001"), ticket(2, "T-0002"), ticket(3, "T-0003"))
        okFor("T-0001")
        reply("GET", "event/7/tickets", page(json(1, "T-0001", used = true, history = "✓ 12:00 15/12/2026"), json(2, "T-0002", used = true, history = "✓ 12:01 15/12/2026"), json(3, "T-0003")))
        // Row 3 is checked in while the worker's upload is in flight.
        duringCall("POST", "event/7/sync") { scannedElsewhere(3) }
        setOnline(false)
        open()

        scanAndSee("T-0001", "✅ ACCESO PERMITIDO")
        // The offline scan's worker ran to completion, doing the upload first and then the
        // download.
        waitFor("the worker") { syncWork().singleOrNull()?.state == WorkInfo.State.SUCCEEDED }
        val body = calls("event/7/sync").single().body.readUtf8()
        assertTrue(body.startsWith("""{"scans":[{"code":"T-0001","scannedAt":"""))
        assertEquals(0, row(1).syncStatus)
        assertTrue(row(2).isUsed)
        // Row 2 takes the server's used state, with its scan time built from the history entry's
        // time and day in year-month-day order and zero seconds.
        assertEquals("2026-12-15 12:01:00", row(2).lastScannedAt)
        assertTrue(row(3).isUsed)
        // Row 3 was checked in during the upload, so it keeps its check-in and stays pending
        // although the page lists it unused.
        assertEquals(1, row(3).syncStatus)
    }

    @Test
    fun workerRetriesAFailedUploadAndFailsWithoutSettings() {
        hostWorkManager(run = true)
        session()
        store(ticket(1, "T-0001"), ticket(2, "T-0002"))
        reply("POST", "event/7/sync", "{}", code = 500)
        setOnline(false)
        open()

        scanAndSee("T-0001", "✅ ACCESO PERMITIDO")
        // A failed upload makes the worker ask for a retry. It goes back to ENQUEUED after one
        // attempt, and no download is tried.
        waitFor("the retry") { syncWork().singleOrNull()?.let { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 } == true }
        assertEquals(1, row(1).syncStatus)
        assertEquals(0, calls("event/7/tickets").size)

        // Without the key the worker fails for good instead of retrying.
        prefs.edit().remove("TOKEN").commit()
        scanAndSee("T-0002", "✅ ACCESO PERMITIDO")
        waitFor("the failure") { syncWork().any { it.state == WorkInfo.State.FAILED } }
        assertEquals(1, row(2).syncStatus)
        // The failing worker made no second upload call.
        assertNull(calls("event/7/sync").getOrNull(1))
    }
}
