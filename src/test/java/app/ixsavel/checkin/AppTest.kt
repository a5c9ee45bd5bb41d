/*
 * Before each test it clears the statics a new process would not have, opens a fresh Room database
 * and a WorkManager that holds work without running it, and starts a MockWebServer whose
 * dispatcher records every request and answers from replies. A test then seeds preferences with
 * session, rows with store and answers with reply. It launches an activity and polls with waitFor,
 * which drives the paused main looper while Room's threads and the server make progress. After
 * each test the server is shut down and all work is cancelled.
 */
package app.ixsavel.checkin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.Processor
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket
import app.ixsavel.checkin.data.TicketDao
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * What the tests share: a fresh Room database and WorkManager for each test's Application (the host
 * would start both with the process), a MockWebServer on 127.0.0.1 that answers by method and path,
 * the app's preferences, the network state the activities read, and a wait that runs the paused
 * main looper until a result shows.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences = app.getSharedPreferences("Tickera_Prefs", Context.MODE_PRIVATE)
    val server = MockWebServer()
    /**
     * Each key is the method, a space and the encoded path, for example GET followed by the API
     * prefix and event/7/tickets. Any key with no entry is answered 404 with {}. The maps are
     * concurrent because the dispatcher reads them on the server's thread while the test writes
     * them.
     */
    val replies = java.util.concurrent.ConcurrentHashMap<String, Pair<Int, String>>()
    val whileAnswering = java.util.concurrent.ConcurrentHashMap<String, () -> Unit>()
    /**
     * This is a plain list, so every read and write goes through synchronized(requests).
     */
    val requests = mutableListOf<RecordedRequest>()
    lateinit var dao: TicketDao

    @Before
    fun startHost() {
        // Statics that a new process would start without: Room's instance, AppCompat's live screens.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        // The dao is taken after the reset, so it belongs to a database built for this test's
        // Application and not to one kept from an earlier test.
        dao = AppDatabase.getDatabase(app).ticketDao()
        // Tests that need the sync worker to actually run call hostWorkManager(run = true) again
        // themselves.
        hostWorkManager(run = false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests.add(request) }
                // encodedPath leaves out the query string, so a download with per_page in its
                // query still matches the key set by reply.
                val key = "${request.method} ${request.requestUrl!!.encodedPath}"
                // remove before invoke makes the action run at most once. It also runs before the
                // reply is chosen, so whatever it writes lands while the app's call is still
                // waiting for its answer.
                whileAnswering.remove(key)?.invoke()
                // The late-sale tests rely on this 404 for a code that has no registered reply.
                val (code, body) = replies[key] ?: (404 to "{}")
                return MockResponse().setResponseCode(code).setBody(body)
            }
        }
        server.start()
        setOnline(true)
    }

    /** WorkManager as the manifest's startup provider would start it for this test's Application. With
     *  run false it keeps enqueued work without running it, so no background upload races a check. */
    fun hostWorkManager(run: Boolean) {
        val config = Configuration.Builder().build()
        val executor = WorkManagerTaskExecutor(Executors.newSingleThreadExecutor())
        // The explicit constructor takes an empty scheduler list, which is why enqueued work is
        // stored but never started. workFor can still read that work from the WorkDatabase.
        WorkManagerImpl.setDelegate(
            if (run) WorkManagerImpl(app, config, executor)
            else WorkDatabase.create(app, executor.serialTaskExecutor, true).let { db ->
                WorkManagerImpl(app, config, executor, db, emptyList(), Processor(app, config, executor, db, emptyList()))
            }
        )
    }

    @After
    fun stopHost() {
        server.shutdown()
        // get() blocks until the cancellation is applied, so no work from this test is left over
        // for the next one.
        WorkManager.getInstance(app).cancelAllWork().result.get()
    }

    val url get() = server.url("/").toString()
    fun reply(method: String, path: String, body: String, code: Int = 200) {
        replies["$method /wp-json/tickera-boost/v1/$path"] = code to body
    }
    /** Runs action once, when the next such request has arrived and before it is answered. */
    fun duringCall(method: String, path: String, action: () -> Unit) {
        whileAnswering["$method /wp-json/tickera-boost/v1/$path"] = action
    }
    /**
     * This is a substring match on the full path, query included, so auth or event/7/sync select
     * those calls. The result is a copy taken under the lock.
     */
    fun calls(path: String) = synchronized(requests) { requests.filter { it.path!!.contains("/v1/$path") } }

    /** A staff session on event 7, as a log-in leaves it. */
    fun session(eventId: Int = 7, admin: Boolean = false) {
        // commit writes synchronously, so the values are stored before the next launch reads them.
        // AUTO_EVENT_ID is written only for a staff session.
        prefs.edit().putString("URL", url).putString("TOKEN", "k").putInt("EVENT_ID", eventId)
            .putBoolean("IS_ADMIN", admin).apply { if (!admin) putInt("AUTO_EVENT_ID", eventId) }.commit()
    }

    /**
     * Fills Ticket positionally. The email is built from the code, the phone is 600 and the order
     * id is 10 followed by the id (id 3 gives 103). sync defaults to 0, with no scan time unless
     * one is given.
     */
    fun ticket(id: Int, code: String, name: String = "Ana García", type: String = "General", used: Boolean = false,
               sync: Int = 0, history: String? = null, scannedAt: String? = null) =
        Ticket(id, code, name, "$code@mail.es", "600", "10$id", scannedAt, type, used, sync, history)
    fun store(vararg tickets: Ticket) = runBlocking { dao.insertTickets(tickets.toList()) }
    /**
     * Throws when the row is missing, which is why tests waiting for a row to appear wrap the call
     * in runCatching.
     */
    fun row(id: Int) = runBlocking { dao.getTicketById(id)!! }
    /** An offline check-in stored by another screen, as the scanner stores one. */
    fun scannedElsewhere(id: Int) = runBlocking {
        dao.updateTicket(row(id).copy(isUsed = true, syncStatus = 1, lastScannedAt = "2026-12-15 20:00:00"))
    }

    /** One server ticket as the API sends it. */
    fun json(id: Int, code: String, used: Boolean = false, type: String = "General", history: String? = null,
             from: String? = null, until: String? = null, name: String = "Ana García") =
        """{"id":$id,"code":"$code","buyer_name":"$name","buyer_email":"a@b.es","buyer_phone":null,"order_id":"5$id",
           "ticket_type_name":"$type","is_used":$used,"checkins_history":${q(history)},"checkin_from":${q(from)},"checkin_until":${q(until)}}"""
    fun page(vararg tickets: String) = """{"tickets":[${tickets.joinToString(",")}],"total":${tickets.size},"page":1,"per_page":10000}"""
    /**
     * Wraps a string in quotes without escaping it, and turns null into a JSON null.
     */
    private fun q(s: String?) = if (s == null) "null" else "\"$s\""

    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // A fresh capabilities object has none at all, so offline means neither INTERNET nor
        // VALIDATED.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper until check passes, as Room's threads and the server answer. */
    fun waitFor(what: String = "the expected state", seconds: Int = 10, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // The main looper is paused under Robolectric, so callbacks posted from Room's or
            // OkHttp's threads only run when it is idled here.
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    inline fun <reified A : Activity> launch(intent: Intent? = null): ActivityController<A> =
        Robolectric.buildActivity(A::class.java, intent).setup()

    /**
     * Each call takes the next started intent off Robolectric's queue, so asking twice returns the
     * following intent, or null.
     */
    fun nextActivity(from: Activity): Intent? = shadowOf(from).nextStartedActivity

    /** Waits until the activity starts another screen, and returns that screen's intent. */
    fun startedBy(from: Activity, what: String): Intent {
        var next: Intent? = null
        // also keeps the intent as it is taken, because a second nextActivity call would return
        // the one after it.
        waitFor(what) { nextActivity(from)?.also { next = it } != null }
        return next!!
    }

    /**
     * WorkManager tags every request with its worker's class name, so the scanner tests pass that
     * name here.
     */
    fun workFor(tag: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosByTag(tag).get()
}
