/*
 * Authenticates a user against a server URL and API token, then routes them by role: admins go to
 * the event list, and staff download their assigned event's tickets into the local Room database
 * before opening the dashboard. onCreate first checks whether tickets are already stored locally
 * and, if so, skips login entirely. The click handler verifies the token, saves URL, token and
 * role in shared preferences, and hands staff logins to downloadAndGoToDashboard. setLoading and
 * showError are the only places that change the progress bar, the button state and the status
 * text, so a failure always re-enables the button.
 */
package app.ixsavel.checkin

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import app.ixsavel.checkin.api.ApiClient
import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket

import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The three views are bound in onCreate before any coroutine or click can reach setLoading or
 * showError, which dereference them.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var btnConnect: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvLoginStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        btnConnect = findViewById(R.id.btnConnect)
        val etUrl = findViewById<TextInputEditText>(R.id.etUrl)
        val etToken = findViewById<TextInputEditText>(R.id.etToken)
        progressBar = findViewById(R.id.progressBar)
        tvLoginStatus = findViewById(R.id.tvLoginStatus)
        val sharedPrefs = getSharedPreferences("Tickera_Prefs", MODE_PRIVATE)

        // Si ya tenemos entradas en la BD, saltamos al dashboard directamente
        lifecycleScope.launch {
            // This query runs concurrently with the field setup below, so the login form may
            // appear briefly before the jump. Any stored ticket, from any event, is enough to skip
            // authentication.
            val ticketsCount = AppDatabase.getDatabase(applicationContext).ticketDao().getTicketsCount()
            if (ticketsCount > 0) {
                withContext(Dispatchers.Main) {
                    startActivity(Intent(this@LoginActivity, DashboardActivity::class.java))
                    finish()
                }
            }
        }

        // Rellenar campos con credenciales guardadas
        etUrl.setText(sharedPrefs.getString("URL", ""))
        // Missing keys fall back to an empty string, which leaves the fields blank on first
        // launch.
        etToken.setText(sharedPrefs.getString("TOKEN", ""))

        // ══════════════════════════════════════════════════════
        // BOTÓN CONECTAR — lógica por rol:
        // Admin → EventsActivity (lista de eventos)
        // Staff con evento asignado → descarga entradas → DashboardActivity directo
        // Staff sin evento asignado → mensaje de error, no puede entrar
        // ══════════════════════════════════════════════════════
        btnConnect.setOnClickListener {
            val url = etUrl.text.toString().trim()
            val token = etToken.text.toString().trim()

            // Both values are trimmed first, so whitespace-only input counts as empty and only
            // shows the toast.
            if (url.isNotEmpty() && token.isNotEmpty()) {
                setLoading(true, "Verificando acceso...")

                lifecycleScope.launch {
                    try {
                        val apiService = ApiClient.getInstance(url)
                        // The token is sent as a bearer credential, for example "abc" becomes
                        // "Bearer abc".
                        val authResponse = apiService.checkAuth("Bearer $token")

                        if (authResponse.isSuccessful) {
                            val authBody = authResponse.body()
                            // A successful HTTP status alone is not enough: a null body or valid
                            // == false falls through to the generic credentials error below.
                            if (authBody != null && authBody.valid) {

                                // Guardar credenciales y rol
                                sharedPrefs.edit()
                                    .putString("URL", url)
                                    .putString("TOKEN", token)
                                    .putBoolean("IS_ADMIN", authBody.isAdmin)
                                    .apply()

                                // Credentials are saved before branching, so they are kept even
                                // when a staff key turns out to have no event or the ticket
                                // download fails.
                                if (authBody.isAdmin) {
                                    // Admin: va a la lista de Eventos
                                    sharedPrefs.edit()
                                        .remove("AUTO_EVENT_ID")
                                        .remove("AUTO_EVENT_TITLE")
                                        .apply()

                                    withContext(Dispatchers.Main) {
                                        setLoading(false)
                                        startActivity(Intent(this@LoginActivity, EventsActivity::class.java))
                                        finish()
                                    }
                                } else {
                                    // Staff: entra directamente a su evento asignado
                                    val event = authBody.assignedEvent
                                    if (event != null) {
                                        // The same id is written under both AUTO_EVENT_ID and
                                        // EVENT_ID.
                                        sharedPrefs.edit()
                                            .putInt("AUTO_EVENT_ID", event.id)
                                            .putString("AUTO_EVENT_TITLE", event.title)
                                            .putInt("EVENT_ID", event.id)
                                            .apply()

                                        // Descarga las entradas del evento y va al dashboard
                                        withContext(Dispatchers.Main) {
                                            // The loading state stays on with a new message, so
                                            // the button remains disabled while the download runs.
                                            setLoading(true, "Descargando entradas\n${event.title}...")
                                        }
                                        // This call handles its own errors and navigation, so
                                        // nothing after it in this coroutine depends on its
                                        // outcome.
                                        downloadAndGoToDashboard(url, token, event.id)
                                    } else {
                                        // Staff sin evento asignado: sin acceso
                                        withContext(Dispatchers.Main) {
                                            showError("Esta clave no tiene un evento asignado. Contacta con el administrador.")
                                        }
                                    }
                                }
                                // Leaving here keeps every valid-auth path from also reaching the
                                // "API Key o URL incorrecta" message below.
                                return@launch
                            }
                        }

                        // API key incorrecta o respuesta negativa del servidor
                        withContext(Dispatchers.Main) {
                            showError("API Key o URL incorrecta. Revisa los datos e inténtalo de nuevo.")
                        }

                    } catch (e: Exception) {
                        // Sin conexión o URL inválida
                        withContext(Dispatchers.Main) {
                            // Any exception from building the client or calling checkAuth lands
                            // here, shown as a connectivity problem.
                            showError("Sin conexión con el servidor. Comprueba la URL y tu red.")
                        }
                    }
                }
            } else {
                // Validation feedback uses a toast, while server outcomes use the status text.
                Toast.makeText(this, "Rellena ambos campos", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Descarga todas las entradas del evento y las guarda en Room → va al dashboard
    private suspend fun downloadAndGoToDashboard(url: String, token: String, eventId: Int) {
        try {
            val apiService = ApiClient.getInstance(url)
            // A single request is made for page 1 with perPage 10000; no further pages are
            // requested.
            val ticketsResponse = apiService.getEventTickets("Bearer $token", eventId, page = 1, perPage = 10000)

            if (ticketsResponse.isSuccessful && ticketsResponse.body() != null) {
                // The null check on the line above is what supports this non-null assertion.
                val responseBody = ticketsResponse.body()!!

                // syncStatus always starts at 0 for freshly downloaded tickets.
                val dbTickets = responseBody.tickets.map { remote ->
                    Ticket(
                        id = remote.id,
                        code = remote.code,
                        buyerName = remote.buyerName,
                        buyerEmail = remote.buyerEmail,
                        buyerPhone = remote.buyerPhone,
                        orderId = remote.orderId,
                        lastScannedAt = null,
                        ticketTypeName = remote.ticketTypeName,
                        isUsed = remote.isUsed,
                        syncStatus = Ticket.SYNC_STATUS_SYNCED,
                        checkinsHistory = remote.checkinsHistory
                    )
                }

                val db = AppDatabase.getDatabase(applicationContext)
                val dao = db.ticketDao()
                // All existing local tickets are deleted before the insert, so the database holds
                // only this event's downloaded set.
                dao.deleteAll()
                dao.insertTickets(dbTickets)

                withContext(Dispatchers.Main) {
                    startActivity(Intent(this@LoginActivity, DashboardActivity::class.java))
                    finish()
                }
            } else {
                withContext(Dispatchers.Main) {
                    // The HTTP status is included in the message, for example a 403 response reads
                    // "(403)".
                    showError("Error al descargar las entradas (${ticketsResponse.code()}). Inténtalo de nuevo.")
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                // This covers failures in the request as well as in the database delete and
                // insert.
                showError("Sin red para descargar las entradas. Comprueba tu conexión e inténtalo de nuevo.")
            }
        }
    }

    // ══════════════════════════════════════════════════════
    // Helpers de UI — loading state sin Toast
    // ══════════════════════════════════════════════════════

    private fun setLoading(loading: Boolean, message: String = "") {
        // Calling setLoading(false) with the default empty message hides the spinner, re-enables
        // the button and hides the status text.
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        btnConnect.isEnabled = !loading
        tvLoginStatus.text = message
        tvLoginStatus.setTextColor(Color.parseColor("#9CA3AF"))
        // Only a non-empty message makes the status line visible.
        tvLoginStatus.visibility = if (message.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * This resets the same state that setLoading sets, so the user can retry after any failure.
     */
    private fun showError(message: String) {
        progressBar.visibility = View.GONE
        btnConnect.isEnabled = true
        tvLoginStatus.text = message
        // The error color is applied here and is replaced by the next setLoading call.
        tvLoginStatus.setTextColor(Color.parseColor("#F87171"))
        tvLoginStatus.visibility = View.VISIBLE
    }
}
