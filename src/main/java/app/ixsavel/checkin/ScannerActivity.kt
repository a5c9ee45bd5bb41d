/*
 * Runs a camera screen that decodes QR codes continuously, accepts only codes matching
 * ticketCodeRegex, looks each one up in the local database and passes the lookup to
 * handleScannedTicket. The isScanning flag gates the decoder: it is cleared when a code is
 * accepted or the camera panel is shown, and set again 700 ms later, so only one code is handled
 * each time the camera is shown. Results replace the camera with a result panel through
 * showResult, which also sets the badge and vibration, and addRecentScan keeps a tappable list of
 * the newest 15 scans. While the activity is resumed, a network callback launches
 * syncWhenAvailable, and syncPendingWhenOnline posts pending tickets to the server, marking them
 * synced only on success.
 */
package app.ixsavel.checkin

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope

import app.ixsavel.checkin.api.ApiClient
import app.ixsavel.checkin.api.SyncScanPayload
import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket

import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

class ScannerActivity : AppCompatActivity() {

    private lateinit var barcodeScannerView: DecoratedBarcodeView
    private lateinit var tvScanResult: TextView
    private lateinit var tvTicketInfo: TextView
    private lateinit var tvTicketTypeBadge: TextView
    private lateinit var vibrator: Vibrator
    private lateinit var resultPanel: NestedScrollView
    private lateinit var btnScanNext: Button
    private lateinit var llRecentScans: LinearLayout
    private lateinit var tvRecentScansHeader: TextView
    /**
     * Holds the callback registered in onResume so that onPause can unregister it; it is null
     * while nothing is registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Newest first and capped at 15 entries by addRecentScan; refreshRecentScansList renders it
     * into llRecentScans.
     */
    private val recentScans = mutableListOf<RecentScan>()

    /**
     * Matches a whole code of four or more ASCII letters, digits, underscores or hyphens: "AB-12"
     * passes, while "ABC" (too short) and "AB 12" (space) are dropped without any feedback.
     */
    private val ticketCodeRegex = Regex("^[A-Za-z0-9_-]{4,}$")
    /**
     * Gate checked by the decoder callback; it stays false while a result is shown and for 700 ms
     * after the camera starts or returns.
     */
    private var isScanning = false
    /**
     * Reloaded from TICKET_TYPE_FILTER on every resume; a stored empty string becomes null.
     */
    internal var selectedTicketType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)
        barcodeScannerView = findViewById(R.id.barcodeScannerView)
        tvScanResult = findViewById(R.id.tvScanResult)
        tvTicketInfo = findViewById(R.id.tvTicketInfo)
        tvTicketTypeBadge = findViewById(R.id.tvTicketTypeBadge)
        resultPanel = findViewById(R.id.resultPanel)
        btnScanNext = findViewById(R.id.btnScanNext)
        llRecentScans = findViewById(R.id.llRecentScans)
        tvRecentScansHeader = findViewById(R.id.tvRecentScansHeader)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator

        findViewById<ImageView>(R.id.ivCloseScanner).setOnClickListener { finish() }
        btnScanNext.setOnClickListener { showCameraPanel() }

        // The camera starts here only if permission is already held; otherwise it starts from
        // onRequestPermissionsResult under request code 101.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 101)
        } else {
            startCamera()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If the request is denied or cancelled, the camera never starts and nothing else is
        // shown.
        if (requestCode == 101 && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back from the result panel returns to the camera instead of closing the screen.
        if (resultPanel.visibility == View.VISIBLE) showCameraPanel()
        else super.onBackPressed()
    }

    private fun startCamera() {
        isScanning = false
        barcodeScannerView.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult?) {
                // The text is trimmed before the regex check, so surrounding whitespace does not
                // reject an otherwise valid code.
                val code = result?.text?.trim() ?: return
                // Guard: ignorar lecturas latentes justo al abrir la cámara
                if (!isScanning) return
                // Guard: ignorar códigos que no tienen formato de entrada válido
                if (!ticketCodeRegex.matches(code)) return
                // Cleared before handling, so later frames of the same code are ignored until
                // showCameraPanel re-arms the flag.
                isScanning = false
                handleScannedCode(code)
            }

            override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) {}
        })
        // Habilitar escaneo tras un pequeño delay para ignorar frames latentes
        Handler(Looper.getMainLooper()).postDelayed({ isScanning = true }, 700)
    }

    private fun switchToResultPanel() {
        // Pausing the decoder stops frames from arriving while a result is visible.
        barcodeScannerView.pause()
        barcodeScannerView.visibility = View.GONE
        resultPanel.visibility = View.VISIBLE
        // showResult re-enables the button unless isLoading is true, and addRecentScan always
        // enables it, so a loading result stays locked until a scan is recorded.
        btnScanNext.isEnabled = false
    }

    private fun showCameraPanel() {
        resultPanel.visibility = View.GONE
        barcodeScannerView.visibility = View.VISIBLE
        barcodeScannerView.resume()
        // Resets the title and info text; the type badge is left as it was until the next
        // showResult.
        tvScanResult.text = "Apunta el código QR"
        tvScanResult.setBackgroundColor(Color.parseColor("#DD121212"))
        tvTicketInfo.text = ""
        isScanning = false
        // Volver a habilitar el escaneo tras un pequeño delay
        Handler(Looper.getMainLooper()).postDelayed({ isScanning = true }, 700)
    }

    /**
     * Runs in lifecycleScope, fetches the ticket by its exact scanned code, then calls
     * handleScannedTicket on the main thread with the scope, the lookup result, the database and
     * the raw code.
     */
    private fun handleScannedCode(code: String) {
        lifecycleScope.launch {
            val db = AppDatabase.getDatabase(applicationContext)
            val ticket = db.ticketDao().getTicketByCode(code)
            withContext(Dispatchers.Main) {
                handleScannedTicket(this, ticket, db, code)
            }
        }
    }

    /**
     * Grants access without contacting the server: it shows the buyer name large and bold over the
     * type name, plays the success vibration and records the scan with its id. It then runs
     * saveOfflineCheckin on the IO dispatcher, so the result is on screen before the save
     * finishes.
     */
    internal fun offlineMark(ticket: Ticket, db: AppDatabase) {
        val htmlMsg = "<b><big>${ticket.buyerName}</big></b><br>${ticket.ticketTypeName}"
        showResult(
            title = "✅ ACCESO PERMITIDO",
            info = HtmlCompat.fromHtml(htmlMsg, HtmlCompat.FROM_HTML_MODE_COMPACT),
            colorHex = "#166534",
            feedback = FeedbackType.SUCCESS,
            ticketTypeName = ticket.ticketTypeName
        )
        addRecentScan(ticket.buyerName, ticket.ticketTypeName, "✅", ticket.id, ticket.code)
        lifecycleScope.launch(Dispatchers.IO) { saveOfflineCheckin(db, ticket) }
    }

    private fun registerNetworkCallback() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                lifecycleScope.launch { syncWhenAvailable() }
            }
        }
        // Only networks reporting both internet and validated capabilities trigger onAvailable,
        // and each trigger launches a new syncWhenAvailable.
        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build(),
            callback
        )
        networkCallback = callback
    }

    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // Errors while unregistering are ignored and the field is cleared either way, so the
            // next onResume registers a fresh callback.
            try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {}
            networkCallback = null
        }
    }

    /**
     * Returns quietly when the URL, token or event id (-1 means unset) is missing, or when no
     * ticket is pending.
     */
    internal suspend fun syncPendingWhenOnline() {
        val prefs = getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)
        val url = prefs.getString("URL", "") ?: return
        val token = prefs.getString("TOKEN", "") ?: return
        val eventId = prefs.getInt("EVENT_ID", -1)
        if (url.isEmpty() || token.isEmpty() || eventId == -1) return

        val dao = AppDatabase.getDatabase(applicationContext).ticketDao()
        val pending = dao.getPendingSyncTickets()
        if (pending.isEmpty()) return

        // Any failure while building the request, calling the server, or running past 20 seconds
        // ends the sync without marking anything, so those tickets stay pending for a later
        // attempt.
        val response = try {
            val api = ApiClient.getInstance(url)
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // Each pending ticket is sent with its last scan time; a ticket without one gets the
            // current time in the yyyy-MM-dd HH:mm:ss pattern with US locale.
            val syncScans = pending.map {
                SyncScanPayload(
                    code = it.code,
                    scannedAt = it.lastScannedAt ?: fmt.format(Date())
                )
            }
            withTimeout(20_000) {
                fetchSyncResponse(api, token, eventId, syncScans)
            }
        } catch (_: Exception) {
            return
        }
        // Only the ids read at the start of this pass are marked, so tickets that become pending
        // during the request wait for the next sync; a failure while marking is ignored.
        if (response.isSuccessful) {
            try { dao.markPendingAsSynced(pending.map { it.id }) } catch (_: Exception) {}
        }
    }

    /**
     * On API 23 and later, returns true only when the active network has both internet and
     * validated capabilities; older versions only check whether the active network is connected.
     */
    internal fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork ?: return false
            val cap = cm.getNetworkCapabilities(network) ?: return false
            cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else {
            @Suppress("DEPRECATION")
            cm.activeNetworkInfo?.isConnected ?: false
        }
    }

    /**
     * Switches to the result panel, then fills the title, background colour and info. A non-null
     * feedback plays its vibration, and a non-null ticketTypeName shows a grey pill badge,
     * otherwise the badge is hidden.
     */
    internal fun showResult(
        title: String,
        info: CharSequence,
        colorHex: String,
        feedback: FeedbackType? = null,
        isLoading: Boolean = false,
        ticketTypeName: String? = null
    ) {
        switchToResultPanel()
        tvScanResult.text = title
        tvScanResult.setBackgroundColor(Color.parseColor(colorHex))
        tvTicketInfo.text = info
        btnScanNext.isEnabled = !isLoading
        feedback?.let { playFeedback(it) }
        if (ticketTypeName != null) {
            tvTicketTypeBadge.text = ticketTypeName
            val pill = GradientDrawable().apply {
                setColor(Color.parseColor("#5C5C5C"))
                // 16 dp converted to pixels, for example 48 px at density 3.0.
                cornerRadius = 16 * resources.displayMetrics.density
            }
            tvTicketTypeBadge.background = pill
            tvTicketTypeBadge.visibility = View.VISIBLE
        } else {
            tvTicketTypeBadge.visibility = View.GONE
        }
    }

    internal fun addRecentScan(name: String, ticketType: String, statusEmoji: String, ticketId: Int = -1, code: String = "") {
        // Clock time in HH:mm using the device locale.
        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        recentScans.add(0, RecentScan(name, ticketType, statusEmoji, time, ticketId, code))
        // Inserting at index 0 and dropping the last entry keeps the newest 15: the 16th scan
        // removes the oldest.
        if (recentScans.size > 15) recentScans.removeAt(recentScans.size - 1)
        refreshRecentScansList()
        btnScanNext.isEnabled = true
    }

    private fun refreshRecentScansList() {
        if (recentScans.isEmpty()) {
            tvRecentScansHeader.visibility = View.GONE
            return
        }
        tvRecentScansHeader.visibility = View.VISIBLE
        // The whole list is rebuilt on every change instead of being updated in place.
        llRecentScans.removeAllViews()
        recentScans.forEach { scan ->
            val inflater = LayoutInflater.from(this)
            val item = inflater.inflate(R.layout.item_recent_scan, llRecentScans, false)
            item.findViewById<TextView>(R.id.tvRecentStatus).text = scan.statusEmoji
            item.findViewById<TextView>(R.id.tvRecentName).text = scan.name
            item.findViewById<TextView>(R.id.tvRecentType).text = scan.ticketType
            item.findViewById<TextView>(R.id.tvRecentCode).text = scan.code
            item.findViewById<TextView>(R.id.tvRecentTime).text = scan.time
            // Entries left at the default id -1 get no click handler; the rest open
            // TicketDetailActivity with TICKET_ID.
            if (scan.ticketId != -1) {
                item.setOnClickListener {
                    val intent = Intent(this@ScannerActivity, TicketDetailActivity::class.java)
                    intent.putExtra("TICKET_ID", scan.ticketId)
                    startActivity(intent)
                }
            }
            llRecentScans.addView(item)
        }
    }

    /**
     * SUCCESS is one 120 ms pulse, DENIED is two 80 ms pulses with an 80 ms gap, and ERROR is
     * three 60 ms pulses with 60 ms gaps. The repeat index -1 plays each pattern once, and a
     * SecurityException is ignored.
     */
    private fun playFeedback(type: FeedbackType) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val effect = when (type) {
                    FeedbackType.SUCCESS ->
                        VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE)
                    FeedbackType.DENIED ->
                        VibrationEffect.createWaveform(longArrayOf(0, 80, 80, 80), -1)
                    FeedbackType.ERROR ->
                        VibrationEffect.createWaveform(longArrayOf(0, 60, 60, 60, 60, 60), -1)
                }
                vibrator.vibrate(effect)
            } else {
                @Suppress("DEPRECATION")
                when (type) {
                    FeedbackType.SUCCESS -> vibrator.vibrate(120)
                    FeedbackType.DENIED -> vibrator.vibrate(longArrayOf(0, 80, 80, 80), -1)
                    FeedbackType.ERROR -> vibrator.vibrate(longArrayOf(0, 60, 60, 60, 60, 60), -1)
                }
            }
        } catch (_: SecurityException) {}
    }

    /**
     * Bounds are parsed as yyyy-MM-dd HH:mm in device local time, and any bound that is missing,
     * empty or unparsable is skipped. The result is false only when now is before from or after
     * until, so a scan one minute before from fails and one at until's minute passes.
     */
    internal fun isCheckinWindowValid(from: String?, until: String?): Boolean {
        if (from == null && until == null) return true
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val now = Date()
        if (!from.isNullOrEmpty()) {
            val fromDate = try { sdf.parse(from) } catch (_: Exception) { null }
            if (fromDate != null && now.before(fromDate)) return false
        }
        if (!until.isNullOrEmpty()) {
            val untilDate = try { sdf.parse(until) } catch (_: Exception) { null }
            if (untilDate != null && now.after(untilDate)) return false
        }
        return true
    }

    /**
     * Reads a JSON object keyed by ticket type name, where each value may hold from and until
     * strings. No stored JSON, an unlisted type, or malformed JSON all count as valid.
     */
    internal fun isTicketValidNow(typeName: String): Boolean {
        val prefs = getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)
        val json  = prefs.getString("TICKET_TYPE_WINDOWS", null) ?: return true
        return try {
            val obj = JSONObject(json)
            if (!obj.has(typeName)) return true
            val w = obj.getJSONObject(typeName)
            val from  = w.optString("from").takeIf  { it.isNotEmpty() }
            val until = w.optString("until").takeIf { it.isNotEmpty() }
            isCheckinWindowValid(from, until)
        } catch (_: Exception) { true }
    }

    /**
     * Takes the last line of the history and strips the ✓, ✗ and "- " prefixes in that order, each
     * at most once, so "- a\n✓ door 2" gives "door 2".
     */
    internal fun formatLastCheckin(history: String?): String {
        if (history.isNullOrEmpty()) return ""
        return history.trim().split("\n").last()
            .trim()
            .removePrefix("\u2713 ")   // ✓ marca success
            .removePrefix("\u2717 ")   // ✗ marca error
            .removePrefix("- ")
    }

    enum class FeedbackType { SUCCESS, DENIED, ERROR }

    /**
     * A ticketId of -1 and an empty code mean the entry is not linked to a database ticket; time
     * holds the HH:mm text shown in the list.
     */
    data class RecentScan(
        val name: String,
        val ticketType: String,
        val statusEmoji: String,
        val time: String,
        val ticketId: Int = -1,
        val code: String = ""
    )


    override fun onResume() {
        super.onResume()
        /**
         * The camera resumes only while it is the visible panel, so a result on screen keeps the
         * decoder paused.
         */
        if (barcodeScannerView.visibility == View.VISIBLE) barcodeScannerView.resume()
        val prefs = getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)
        val saved = prefs.getString("TICKET_TYPE_FILTER", "") ?: ""
        selectedTicketType = saved.ifEmpty { null }
        /**
         * Registered on each resume and unregistered on each pause, so at most one callback from
         * this activity is registered at a time.
         */
        registerNetworkCallback()
    }

    override fun onPause() {
        super.onPause()
        barcodeScannerView.pause()
        unregisterNetworkCallback()
    }
}
