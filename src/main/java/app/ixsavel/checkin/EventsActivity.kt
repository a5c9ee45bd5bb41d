/*
 * Lets the user pick an event from the server and replace the offline ticket store with that
 * event's tickets. onCreate sets up the list and calls loadEvents, which reads the saved URL and
 * token from the "Tickera_Prefs" preferences and fetches the events inside lifecycleScope. Tapping
 * an event opens a confirmation dialog whose positive button runs downloadTicketsOffline. That
 * method stores the tickets through AppDatabase, saves the event id and title in the same
 * preferences, then opens DashboardActivity. The progress bar is shared by both requests: each one
 * shows it and each of its finishing branches hides it.
 */
package app.ixsavel.checkin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ixsavel.checkin.api.ApiClient
import app.ixsavel.checkin.api.EventResponse
import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EventsActivity : AppCompatActivity() {

    private lateinit var rvEvents: RecyclerView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events)

        // Both views must be assigned here before loadEvents runs, because it and the coroutine
        // callbacks use these lateinit fields.
        rvEvents = findViewById(R.id.rvEvents)
        progressBar = findViewById(R.id.progressBarEvents)
        rvEvents.layoutManager = LinearLayoutManager(this)

        loadEvents()
    }

    private fun loadEvents() {
        val sharedPrefs = getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)
        // The early returns happen before the progress bar is shown, so leaving here never strands
        // a visible spinner.
        val url = sharedPrefs.getString("URL", "") ?: return
        val token = sharedPrefs.getString("TOKEN", "") ?: return

        progressBar.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                val response = ApiClient.getInstance(url).getEvents("Bearer $token")
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful && response.body() != null) {
                        val events = response.body()!!
                        // The click lambda captures the same url and token used for listing, so
                        // the ticket download goes to the same server with the same credentials.
                        rvEvents.adapter = EventsAdapter(events) { clickedEvent ->
                            confirmEventDownload(clickedEvent, url, token)
                        }
                    } else {
                        Toast.makeText(this@EventsActivity, "Error al obtener eventos", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@EventsActivity, "Error de red", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun confirmEventDownload(event: EventResponse, url: String, token: String) {
        AlertDialog.Builder(this)
            .setTitle("Descargar Entradas")
            .setMessage("¿Deseas descargar TODAS las entradas (offline) para el evento: ${event.title}?")
            .setPositiveButton("Sí, Descargar") { _, _ ->
                downloadTicketsOffline(event, url, token)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun downloadTicketsOffline(event: EventResponse, url: String, token: String) {
        val sharedPrefs = getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)
        progressBar.visibility = View.VISIBLE
        Toast.makeText(this, "Iniciando descarga masiva...", Toast.LENGTH_LONG).show()

        lifecycleScope.launch {
            try {
                // Descargamos hasta 10,000 entradas de este evento
                val response = ApiClient.getInstance(url).getEventTickets("Bearer $token", event.id, 1, 10000)
                if (response.isSuccessful && response.body() != null) {
                    // Each API ticket becomes a local Ticket marked SYNC_STATUS_SYNCED, since its
                    // used state comes straight from the server, and the seventh constructor
                    // argument is always null here.
                    val apiTickets = response.body()!!.tickets
                    // Agregamos los checkinsHistory al mapear
                    val dbTickets = apiTickets.map { apiTicket -> 
                        Ticket(apiTicket.id, apiTicket.code, apiTicket.buyerName, apiTicket.buyerEmail, apiTicket.buyerPhone, apiTicket.orderId, null, apiTicket.ticketTypeName, apiTicket.isUsed, Ticket.SYNC_STATUS_SYNCED, apiTicket.checkinsHistory) 
                    }
                    
                    val db = AppDatabase.getDatabase(applicationContext)
                    
                    // Deleting first keeps the table to one event, so tickets from a previously
                    // downloaded event never mix with the new ones.
                    db.ticketDao().deleteAll() // Limpiamos memoria offline anterior
                    db.ticketDao().insertTickets(dbTickets) // Guardamos el nuevo evento completo
                    
                    // Guardamos el ID de este evento en la memoria principal
                    sharedPrefs.edit()
                        .putInt("EVENT_ID", event.id)
                        .putString("AUTO_EVENT_TITLE", event.title) // Guardamos el título del evento
                        .apply()

                    withContext(Dispatchers.Main) {
                        progressBar.visibility = View.GONE
                        // The count comes from the response list, so a download of 250 tickets
                        // shows "¡250 Entradas descargadas con éxito!".
                        Toast.makeText(this@EventsActivity, "¡${apiTickets.size} Entradas descargadas con éxito!", Toast.LENGTH_LONG).show()
                        
                        // The preferences are already edited above, so EVENT_ID and
                        // AUTO_EVENT_TITLE hold the new event before the next screen starts, and
                        // finish drops this screen from the back stack.
                        startActivity(Intent(this@EventsActivity, DashboardActivity::class.java))
                        finish()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        progressBar.visibility = View.GONE
                        Toast.makeText(this@EventsActivity, "Error al descargar entradas", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    // Unlike the event list's network toast, this one appends the exception
                    // message, which may be null and then shows as "null".
                    Toast.makeText(this@EventsActivity, "Error de red: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
