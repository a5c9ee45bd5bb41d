/*
 * Exercises LoginActivity from the launcher through to the next screen: the form's checks, the
 * auth call with the key as a Bearer token, the admin and staff branches, and every failure
 * message. logIn fills the form against the mock server and clicks Connect, and each case then
 * waits for the status line or the started screen. The last test rebuilds WorkManager through the
 * androidx.startup provider, as a new process would. It shows that stored tickets send the
 * launcher straight to the dashboard without any request.
 */
package app.ixsavel.checkin

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    private fun logIn(token: String = "k", stored: List<app.ixsavel.checkin.data.Ticket> = emptyList()): LoginActivity {
        val activity = launch<LoginActivity>().get()
        // Tickets stored only after the start-up count has found none.
        Thread.sleep(300)
        store(*stored.toTypedArray())
        activity.findViewById<TextInputEditText>(R.id.etUrl).setText(url)
        activity.findViewById<TextInputEditText>(R.id.etToken).setText(token)
        // The click only starts the call, so callers wait for its outcome with waitFor or
        // startedBy.
        activity.findViewById<Button>(R.id.btnConnect).performClick()
        return activity
    }

    private fun status(activity: LoginActivity) = activity.findViewById<TextView>(R.id.tvLoginStatus).text.toString()

    @Test
    fun launcherShowsTheFormAndAnEmptyFieldIsRefused() {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails unless exactly one activity answers the launcher intent.
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        assertEquals(LoginActivity::class.java.name, launcher.name)

        val activity = Robolectric.buildActivity(LoginActivity::class.java, main).setup().get()
        val button = activity.findViewById<Button>(R.id.btnConnect)
        assertEquals("Conectar", button.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<TextInputEditText>(R.id.etUrl).visibility)
        // Only the URL is filled, so the key field stays empty.
        activity.findViewById<TextInputEditText>(R.id.etUrl).setText(url)

        button.performClick()
        assertEquals("Rellena ambos campos", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled)
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tvLoginStatus).visibility)
        // The refusal happens before any request is sent.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun adminKeyOpensTheEventList() {
        // These are leftovers from an earlier staff log-in, which the admin log-in removes, as
        // checked below.
        prefs.edit().putInt("AUTO_EVENT_ID", 3).putString("AUTO_EVENT_TITLE", "Viejo").commit()
        reply("GET", "auth", """{"valid":true,"is_admin":true,"assigned_event":null}""")

        val activity = logIn("admin")
        assertEquals(EventsActivity::class.java.name, startedBy(activity, "the event list").component!!.className)
        assertEquals(url, prefs.getString("URL", null))
        assertEquals("admin", prefs.getString("TOKEN", null))
        assertTrue(prefs.getBoolean("IS_ADMIN", false))
        assertFalse(prefs.contains("AUTO_EVENT_ID") || prefs.contains("AUTO_EVENT_TITLE"))
        // The key is sent as a Bearer token in the Authorization header.
        assertEquals("Bearer admin", calls("auth").single().getHeader("Authorization"))
    }

    @Test
    fun staffKeyDownloadsItsEventAndOpensTheDashboard() {
        reply("GET", "auth", """{"valid":true,"is_admin":false,"assigned_event":{"id":7,"title":"Feria","date":null}}""")
        reply("GET", "event/7/tickets", page(json(1, "T-0001"), json(2, "T-0002", used = true, history = "✓ 19:42 18/07/2026")))

        // Row 99 is stored after start-up, so the log-in still runs and its download replaces that
        // row.
        val activity = logIn(stored = listOf(ticket(99, "OLD-1")))
        assertEquals(DashboardActivity::class.java.name, startedBy(activity, "the dashboard").component!!.className)
        assertEquals(7, prefs.getInt("AUTO_EVENT_ID", -1))
        assertEquals(7, prefs.getInt("EVENT_ID", -1))
        assertEquals("Feria", prefs.getString("AUTO_EVENT_TITLE", null))
        assertFalse(prefs.getBoolean("IS_ADMIN", true))
        val rows = kotlinx.coroutines.runBlocking { dao.getAllTickets() }.sortedBy { it.id }
        assertEquals(listOf("T-0001", "T-0002"), rows.map { it.code })
        assertEquals(listOf(false, true), rows.map { it.isUsed })
        // Rows downloaded at log-in are stored as 0, not as pending.
        assertEquals(listOf(0, 0), rows.map { it.syncStatus })
        // The whole event is requested in one page of up to 10000 tickets.
        assertEquals("10000", calls("event/7/tickets").single().requestUrl!!.queryParameter("per_page"))
    }

    @Test
    fun refusedOrFailedLogInsShowTheirOwnMessageAndReenableTheButton() {
        val cases = listOf(
            """{"valid":true,"is_admin":false,"assigned_event":null}""" to "Esta clave no tiene un evento asignado",
            """{"valid":false,"is_admin":false,"assigned_event":null}""" to "API Key o URL incorrecta",
        )
        // Each pass opens a fresh LoginActivity, and reply overwrites the auth answer, so every
        // case sees only its own response.
        for ((body, message) in cases) {
            reply("GET", "auth", body)
            val activity = logIn()
            waitFor(message) { status(activity).startsWith(message) }
            assertTrue(activity.findViewById<Button>(R.id.btnConnect).isEnabled)
            assertEquals(null, nextActivity(activity))
        }
        // A 401 gives the same message as a valid:false answer.
        reply("GET", "auth", "{}", code = 401)
        val rejected = logIn()
        waitFor("a rejected key") { status(rejected).startsWith("API Key o URL incorrecta") }

        reply("GET", "auth", """{"valid":true,"is_admin":false,"assigned_event":{"id":7,"title":"Feria","date":null}}""")
        reply("GET", "event/7/tickets", "{}", code = 500)
        val noTickets = logIn()
        // The HTTP status of the failed ticket download appears in the message.
        waitFor("a failed download") { status(noTickets) == "Error al descargar las entradas (500). Inténtalo de nuevo." }
        assertTrue(noTickets.findViewById<Button>(R.id.btnConnect).isEnabled)

        // With the server down the call cannot connect at all.
        server.shutdown()
        val offline = logIn()
        waitFor("no connection") { status(offline).startsWith("Sin conexión con el servidor") }
        assertTrue(offline.findViewById<Button>(R.id.btnConnect).isEnabled)
    }

    @Test
    fun processStartSetsUpWorkManagerAndStoredTicketsGoStraightToTheDashboard() {
        // A new process has no WorkManager until the manifest's androidx.startup provider runs.
        WorkManagerImpl.setDelegate(null)
        // getInstance would otherwise return the instance kept from setup, so clearing it and the
        // delegate leaves only the provider to create one.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        // The authority is the package name followed by .androidx-startup, which is the one
        // androidx.startup's provider is registered under.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.ixsavel.checkin.androidx-startup")
        val workManager = WorkManager.getInstance(app)

        // No session is set, so a stored ticket alone sends the launcher to the dashboard.
        store(ticket(1, "T-0001"))
        val activity = launch<LoginActivity>(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get()
        val dashboard = startedBy(activity, "the dashboard")
        assertEquals(DashboardActivity::class.java.name, dashboard.component!!.className)
        // The login screen finishes as it hands over to the dashboard.
        assertTrue(activity.isFinishing)
        // No request is made on this path.
        assertEquals(0, server.requestCount)

        launch<DashboardActivity>(dashboard)
        // The periodic sync is scheduled on the WorkManager that the provider created.
        waitFor("the periodic sync") { workManager.getWorkInfosForUniqueWork("periodic_ticket_sync").get().size == 1 }
    }
}
