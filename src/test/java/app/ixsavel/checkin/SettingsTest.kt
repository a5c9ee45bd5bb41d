/*
 * Checks the settings screen against the stored session: what it shows, how an admin switches
 * event, how the ticket-type filter is chosen, how the dark-mode switch persists and applies at
 * start, and how log-out clears state. Each test first seeds the session, preferences, the ticket
 * store and canned server replies. It then launches the activity and drives it through its views
 * and the latest AlertDialog. List choices go through pick(), which clicks a dialog row by
 * position.
 */
package app.ixsavel.checkin

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.card.MaterialCardView
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTest() {

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Builds the row view from the dialog's adapter and clicks it by position, so the list needs
     * no layout pass; positions follow the order of the shown options.
     */
    private fun pick(position: Int) = dialog().listView.let { it.performItemClick(it.adapter.getView(position, null, it), position, position.toLong()) }

    @Test
    fun showsTheSessionAndTheVersion() {
        // A non-admin session; such a user gets no chevron on the event card.
        session()
        val staff = launch<SettingsActivity>().get()
        assertEquals(url, staff.text(R.id.tvSettingsUrl))
        assertEquals("Evento 7", staff.text(R.id.tvSettingsEventName))
        assertEquals("1.0 (build 1)", staff.text(R.id.tvSettingsVersion))
        // With no filter stored, the label reads "Todas".
        assertEquals("Todas", staff.text(R.id.tvSettingsTypeFilter))
        assertEquals(View.GONE, staff.findViewById<TextView>(R.id.tvEventChevron).visibility)

        // Removing only EVENT_ID makes a fresh launch show "Sin evento".
        prefs.edit().remove("EVENT_ID").commit()
        assertEquals("Sin evento", launch<SettingsActivity>().get().text(R.id.tvSettingsEventName))
    }

    @Test
    fun adminSwitchesTheEvent() {
        session(admin = true)
        prefs.edit().putString("TICKET_TYPE_FILTER", "VIP").commit()
        store(ticket(1, "FV-0001"))
        // The events reply holds the current event 7 and event 8 in that order. Only event 8's
        // tickets are served, so after the switch the store must hold tickets 20 and 21 in place
        // of ticket 1.
        reply("GET", "events", """[{"id":7,"title":"Feria","date":null},{"id":8,"title":"Gala","date":null}]""")
        reply("GET", "event/8/tickets", page(json(20, "GA-0020"), json(21, "GA-0021", used = true)))
        val activity = launch<SettingsActivity>().get()
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.tvEventChevron).visibility)
        waitFor("the current event's title") { activity.text(R.id.tvSettingsEventName) == "Feria" }

        activity.findViewById<MaterialCardView>(R.id.cardEvent).performClick()
        // Position 1 is "Gala", id 8, following the reply's order.
        pick(1)
        val next = startedBy(activity, "the dashboard")
        assertEquals(DashboardActivity::class.java.name, next.component!!.className)
        // CLEAR_TOP with SINGLE_TOP returns to an existing dashboard instead of stacking a new
        // one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, next.flags)
        assertEquals(listOf(20, 21), runBlocking { dao.getAllTickets() }.map { it.id }.sorted())
        assertEquals(8, prefs.getInt("EVENT_ID", -1))
        assertEquals("Gala", prefs.getString("AUTO_EVENT_TITLE", null))
        // Switching event drops the stored "VIP" filter, and the label falls back to "Todas".
        assertEquals("", prefs.getString("TICKET_TYPE_FILTER", null))
        assertEquals("Todas", activity.text(R.id.tvSettingsTypeFilter))
    }

    @Test
    fun typeFilterOffersTheStoredTypes() {
        session()
        // Two VIP tickets and one of the helper's default type; each type must appear once after
        // "Todas".
        store(ticket(1, "FV-0001", type = "VIP"), ticket(2, "FV-0002"), ticket(3, "FV-0003", type = "VIP"))
        val activity = launch<SettingsActivity>().get()
        // The stored types load in the background.
        Thread.sleep(300)
        // Idling after the sleep runs what the background load posted to the main looper before
        // the dialog opens.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<MaterialCardView>(R.id.cardTypeFilter).performClick()
        val options = dialog().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
        assertEquals(listOf("Todas", "General", "VIP"), options)

        // Position 2 is "VIP" in the options checked above.
        pick(2)
        assertEquals("VIP", prefs.getString("TICKET_TYPE_FILTER", null))
        assertEquals("VIP", activity.text(R.id.tvSettingsTypeFilter))
    }

    @Test
    fun darkModeIsOnByDefaultAndTheSavedChoiceAppliesAtStart() {
        // Keeps only the night bits of the activity's configuration.
        val night = { a: android.app.Activity -> a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK }
        val first = launch<LoginActivity>()
        // With no saved choice, a fresh activity starts in night mode.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night(first.get()))
        first.pause().stop().destroy()
        // Not made visible: the switch recreates it, which Robolectric can't do to a shown window.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).create().start().resume()
        val switch = settings.get().findViewById<SwitchMaterial>(R.id.switchDarkMode)
        assertTrue(switch.isChecked)

        // Unchecking saves DARK_MODE as false and sets the default mode to day at once, before any
        // idling; idling then lets the recreated activity take the day configuration.
        switch.isChecked = false
        assertFalse(prefs.getBoolean("DARK_MODE", true))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Configuration.UI_MODE_NIGHT_NO, night(settings.get()))
        settings.pause().stop().destroy()

        // The next start applies the saved choice.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        // Night mode is forced first, so day mode after onCreate() can only come from the stored
        // false.
        app.onCreate()
        val next = launch<LoginActivity>()
        assertEquals(Configuration.UI_MODE_NIGHT_NO, night(next.get()))
        next.pause().stop().destroy()
        // AppCompatDelegate's default mode is static for the process, so it is set back to night
        // for later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
    }

    @Test
    fun logOutEndsTheSession() {
        session()
        // Seeds the keys that log-out must remove, beside those set by session().
        prefs.edit().putString("TICKET_TYPE_WINDOWS", "{}").putString("TICKET_TYPE_FILTER", "VIP").putString("AUTO_EVENT_TITLE", "Feria").commit()
        store(ticket(1, "FV-0001"))
        // The dashboard is launched first; the last check expects exactly one
        // "periodic_ticket_sync" entry, now cancelled.
        launch<DashboardActivity>()
        val activity = launch<SettingsActivity>().get()

        activity.findViewById<Button>(R.id.btnSettingsLogout).performClick()
        // Log-out asks first; only the positive button goes on.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val next = startedBy(activity, "the log-in screen")
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to the staff
        // screens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertEquals(0, runBlocking { dao.getTicketsCount() })
        // Each key is checked by name, so a failure reports which key was left.
        for (key in listOf("AUTO_EVENT_ID", "AUTO_EVENT_TITLE", "EVENT_ID", "TICKET_TYPE_FILTER", "IS_ADMIN", "TICKET_TYPE_WINDOWS")) {
            assertFalse(key, prefs.contains(key))
        }
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("periodic_ticket_sync").get().single()
        assertEquals(WorkInfo.State.CANCELLED, periodic.state)
    }
}
