/*
 * Shows and edits the check-in settings kept in the "Tickera_Prefs" shared preferences: server
 * URL, current event, ticket-type filter, dark mode and app version. For admins it fetches the
 * event list in the background. Picking a different event replaces every locally stored ticket
 * with that event's tickets from the server, then returns to DashboardActivity. The type picker
 * offers the distinct type names of the tickets already in the local database, read once when the
 * screen is created. Logout cancels the periodic sync work, clears local tickets and event-related
 * keys, and opens LoginActivity as a fresh task.
 */
package app.ixsavel.checkin

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkManager

import app.ixsavel.checkin.api.ApiClient
import app.ixsavel.checkin.api.EventResponse
import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket

import com.google.android.material.card.MaterialCardView
import com.google.android.material.switchmaterial.SwitchMaterial

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {

    // ── Cambio de evento ──
    private var isAdmin = false
    /**
     * Filled by loadTicketTypes; until that query finishes it is empty, so the type picker then
     * offers only "Todas".
     */
    private var availableTypes: List<String> = emptyList()
    /**
     * Events from the last successful getEvents call, in server order; picker row positions index
     * straight into this list.
     */
    private var adminEvents: List<EventResponse> = emptyList()
    /**
     * Assigned in onCreate before any coroutine that writes to it is launched.
     */
    private lateinit var tvEventName: TextView
    private lateinit var tvTypeFilter: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val sharedPrefs = getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)

        // ── Toolbar ──
        findViewById<ImageView>(R.id.btnBackSettings).setOnClickListener { finish() }

        // ── Evento ──
        tvEventName = findViewById(R.id.tvSettingsEventName)
        val tvUrl = findViewById<TextView>(R.id.tvSettingsUrl)

        val url = sharedPrefs.getString("URL", "—") ?: "—"
        tvUrl.text = url

        isAdmin = sharedPrefs.getBoolean("IS_ADMIN", false)
        val autoTitle = sharedPrefs.getString("AUTO_EVENT_TITLE", null)
        val autoId = sharedPrefs.getInt("EVENT_ID", -1)
        // With no cached title but EVENT_ID 42 this shows "Evento 42"; -1 is the missing marker
        // and gives "Sin evento".
        tvEventName.text = autoTitle ?: if (autoId != -1) "Evento $autoId" else "Sin evento"

        val cardEvent = findViewById<MaterialCardView>(R.id.cardEvent)
        // Only admins get the chevron and a clickable card, and the events are fetched at once so
        // a later tap usually finds the list ready.
        if (isAdmin) {
            findViewById<TextView>(R.id.tvEventChevron).visibility = View.VISIBLE
            cardEvent.setOnClickListener {
                // The list stays empty while loading and also after a failed or empty response, so
                // a tap then asks for the events again.
                if (adminEvents.isEmpty()) {
                    Toast.makeText(this, "Cargando eventos...", Toast.LENGTH_SHORT).show()
                    loadAdminEvents()
                } else {
                    showEventPickerDialog()
                }
            }
            loadAdminEvents()
        }

        // ── Versión app ──
        val tvVersion = findViewById<TextView>(R.id.tvSettingsVersion)
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = pInfo.versionName
            // longVersionCode exists from API 28 (P); older devices use the deprecated int code
            // widened to Long, so both branches yield the same type.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION") pInfo.versionCode.toLong()
            }
            tvVersion.text = "$versionName (build $versionCode)"
        } catch (e: Exception) {
            tvVersion.text = "—"
        }

        // ── Filtro tipo ──
        tvTypeFilter = findViewById(R.id.tvSettingsTypeFilter)
        val currentFilter = sharedPrefs.getString("TICKET_TYPE_FILTER", "")
        // An empty or missing filter means no filtering and is displayed as "Todas".
        tvTypeFilter.text = if (currentFilter.isNullOrEmpty()) "Todas" else currentFilter

        findViewById<MaterialCardView>(R.id.cardTypeFilter)
            .setOnClickListener { showTypePickerDialog() }

        // ── Modo oscuro ──
        val switchDark = findViewById<SwitchMaterial>(R.id.switchDarkMode)
        // Dark mode counts as on when the key was never written.
        switchDark.isChecked = sharedPrefs.getBoolean("DARK_MODE", true)
        // The choice is saved and applied at once; setDefaultNightMode is app-wide and may
        // recreate running activities.
        switchDark.setOnCheckedChangeListener { _, checked ->
            sharedPrefs.edit().putBoolean("DARK_MODE", checked).apply()
            AppCompatDelegate.setDefaultNightMode(
                if (checked) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
            )
        }

        // ── Logout ──
        findViewById<Button>(R.id.btnSettingsLogout).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Cerrar Sesión")
                .setMessage("¿Seguro? Se borrarán las entradas del dispositivo. Sincroniza antes si hay scans pendientes.")
                .setPositiveButton("Sí, salir") { _, _ -> logout() }
                .setNegativeButton("Cancelar", null)
                .show()
        }

        // Types reflect the tickets stored when this screen opened; a later event switch leaves
        // the screen through DashboardActivity.
        loadTicketTypes()
    }

    /**
     * Fetches the event list with the stored URL and bearer token, stores it in adminEvents, and
     * refreshes the displayed and cached title when the current EVENT_ID is among the results.
     */
    private fun loadAdminEvents() {
        val sharedPrefs = getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)
        val url = sharedPrefs.getString("URL", "") ?: return
        val token = sharedPrefs.getString("TOKEN", "") ?: return
        val currentEventId = sharedPrefs.getInt("EVENT_ID", -1)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val apiService = ApiClient.getInstance(url)
                val response = apiService.getEvents("Bearer $token")
                // An unsuccessful or empty-bodied response changes nothing and shows no message.
                if (response.isSuccessful && response.body() != null) {
                    val active = response.body()!!
                    val matched = active.find { it.id == currentEventId }
                    withContext(Dispatchers.Main) {
                        // Written on the main thread, where the card's click listener reads it.
                        adminEvents = active
                        if (matched != null) {
                            tvEventName.text = matched.title
                            // Caching the server title lets onCreate show the name before the
                            // network answers next time.
                            sharedPrefs.edit().putString("AUTO_EVENT_TITLE", matched.title).apply()
                        }
                    }
                }
            } catch (_: Exception) {
                // Network or parsing exceptions only show a toast; adminEvents keeps its previous
                // value.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@SettingsActivity, "Sin red para cargar eventos", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Lists adminEvents as single-choice rows with the current event pre-checked; picking another
     * event starts its download.
     */
    private fun showEventPickerDialog() {
        val sharedPrefs = getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)
        val currentEventId = sharedPrefs.getInt("EVENT_ID", -1)
        val names = adminEvents.map { it.title }.toTypedArray()
        // indexOfFirst gives -1 when the current event is not in the list, so no row is
        // pre-checked.
        val checkedItem = adminEvents.indexOfFirst { it.id == currentEventId }

        AlertDialog.Builder(this)
            .setTitle("Cambiar evento")
            .setSingleChoiceItems(names, checkedItem) { dialog, which ->
                val selectedEvent = adminEvents[which]
                // Re-selecting the active event just closes the dialog, so its local tickets are
                // not wiped and downloaded again.
                if (selectedEvent.id == currentEventId) {
                    dialog.dismiss()
                    return@setSingleChoiceItems
                }
                dialog.dismiss()
                downloadEventTickets(selectedEvent)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Downloads one event's tickets, swaps them into Room, then records the event in preferences
     * and returns to DashboardActivity; every outcome dismisses the progress dialog.
     */
    private fun downloadEventTickets(event: EventResponse) {
        val sharedPrefs = getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)
        val url = sharedPrefs.getString("URL", "") ?: return
        val token = sharedPrefs.getString("TOKEN", "") ?: return

        val progressDialog = AlertDialog.Builder(this)
            .setTitle("Cambiando evento")
            .setMessage("Descargando entradas de ${event.title}...")
            .setCancelable(false)
            .create()
        progressDialog.show()

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val apiService = ApiClient.getInstance(url)
                val response = apiService.getEventTickets("Bearer $token", event.id, 1, 10000)

                if (response.isSuccessful && response.body() != null) {
                    val serverTickets = response.body()!!.tickets

                    val db = AppDatabase.getDatabase(applicationContext)
                    val dao = db.ticketDao()

                    // Each server DTO becomes a Ticket marked SYNC_STATUS_SYNCED because it
                    // mirrors server state; the seventh constructor argument is passed as null.
                    val roomTickets = serverTickets.map { dto ->
                        Ticket(
                            dto.id,
                            dto.code,
                            dto.buyerName,
                            dto.buyerEmail,
                            dto.buyerPhone,
                            dto.orderId,
                            null,
                            dto.ticketTypeName,
                            dto.isUsed,
                            Ticket.SYNC_STATUS_SYNCED,
                            dto.checkinsHistory
                        )
                    }

                    // Runs only after a successful response, so a failed download leaves the
                    // previous event's tickets in place; deleting first keeps the old event's
                    // tickets out of the new set.
                    dao.deleteAll()
                    dao.insertTickets(roomTickets)

                    // Preferences change only after the database holds the new tickets; the filter
                    // resets to "" because the old event's type names may not exist in the new
                    // one.
                    sharedPrefs.edit()
                        .putInt("EVENT_ID", event.id)
                        .putString("AUTO_EVENT_TITLE", event.title)
                        .putString("TICKET_TYPE_FILTER", "")
                        .apply()

                    withContext(Dispatchers.Main) {
                        progressDialog.dismiss()
                        tvEventName.text = event.title
                        tvTypeFilter.text = "Todas"
                        Toast.makeText(this@SettingsActivity, "${serverTickets.size} entradas descargadas ✓", Toast.LENGTH_SHORT).show()
                        val intent = Intent(this@SettingsActivity, DashboardActivity::class.java)
                        // If DashboardActivity is already in the back stack, the activities above
                        // it, this one included, are finished and that instance gets onNewIntent
                        // instead of a new one being created.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    }
                } else {
                    // A non-2xx reply leaves the database and preferences untouched and shows the
                    // HTTP status code.
                    withContext(Dispatchers.Main) {
                        progressDialog.dismiss()
                        Toast.makeText(this@SettingsActivity, "Error al descargar entradas (${response.code()})", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    Toast.makeText(this@SettingsActivity, "Sin red para descargar entradas", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Reads all local tickets on the IO dispatcher and publishes their type names to
     * availableTypes on the main thread.
     */
    private fun loadTicketTypes() {
        lifecycleScope.launch(Dispatchers.IO) {
            val db = AppDatabase.getDatabase(applicationContext)
            val allTickets = db.ticketDao().getAllTickets()
            // Types come from local tickets: duplicates collapsed, sorted alphabetically.
            val types = allTickets.map { it.ticketTypeName }.distinct().sorted()
            withContext(Dispatchers.Main) { availableTypes = types }
        }
    }

    private fun showTypePickerDialog() {
        val sharedPrefs = getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)
        // "Todas" takes row 0, so each type sits one row below its index in availableTypes.
        val options = mutableListOf("Todas") + availableTypes
        val currentFilter = sharedPrefs.getString("TICKET_TYPE_FILTER", "") ?: ""
        // With types ["General", "VIP"] and filter "VIP", indexOf gives 1 and row 2 is checked; a
        // stored filter absent from the list falls back to row 0.
        val checkedIndex = if (currentFilter.isEmpty()) 0 else availableTypes.indexOf(currentFilter).let { if (it >= 0) it + 1 else 0 }

        AlertDialog.Builder(this)
            .setTitle("Filtrar por tipo de entrada")
            .setSingleChoiceItems(options.toTypedArray(), checkedIndex) { dialog, which ->
                val selected = if (which == 0) "" else availableTypes[which - 1]
                sharedPrefs.edit().putString("TICKET_TYPE_FILTER", selected).apply()
                tvTypeFilter.text = if (selected.isEmpty()) "Todas" else selected
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * After the user confirms, stops background sync and clears local data, then restarts the app
     * at the login screen.
     */
    private fun logout() {
        WorkManager.getInstance(applicationContext).cancelUniqueWork("periodic_ticket_sync")
        lifecycleScope.launch {
            val db = AppDatabase.getDatabase(applicationContext)
            db.ticketDao().deleteAll()
            val sharedPrefs = getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)
            // Only event, filter, admin and type-window keys are removed; URL, TOKEN and DARK_MODE
            // stay stored.
            sharedPrefs.edit()
                .remove("AUTO_EVENT_ID")
                .remove("AUTO_EVENT_TITLE")
                .remove("EVENT_ID")
                .remove("TICKET_TYPE_FILTER")
                .remove("IS_ADMIN")
                .remove("TICKET_TYPE_WINDOWS")
                .apply()
            withContext(Dispatchers.Main) {
                val intent = Intent(this@SettingsActivity, LoginActivity::class.java)
                // CLEAR_TASK with NEW_TASK finishes every activity in the task, so Back cannot
                // return to settings or the dashboard.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        }
    }
}
