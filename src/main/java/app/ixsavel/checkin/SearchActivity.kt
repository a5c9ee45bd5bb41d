/*
 * Lets the user search the locally stored tickets by text and narrow them to used or unused ones,
 * showing matches in a list that opens a ticket's detail screen on tap. Every text edit and chip
 * change goes through performSearch, which cancels the previous search job, queries the ticket
 * DAO, filters the list in memory by currentFilter and then updates the adapter, count label and
 * empty state. currentFilter and searchJob are the state shared between the listeners and the
 * search coroutine. onCreate ends with an empty search so the full list shows at once.
 */
package app.ixsavel.checkin

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ixsavel.checkin.data.AppDatabase
import app.ixsavel.checkin.data.Ticket
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchActivity : AppCompatActivity() {

    /**
     * Picked by the chips and applied in memory after the query, so switching filters never
     * changes the query itself.
     */
    enum class Filter { ALL, VALID, USED }

    private lateinit var etSearchQuery: EditText
    private lateinit var rvSearchResults: RecyclerView
    private lateinit var tvNoResults: TextView
    private lateinit var tvResultCount: TextView
    private lateinit var chipGroup: ChipGroup
    private lateinit var adapter: SearchAdapter

    /**
     * The one search in flight; cancelling it before each new launch stops a superseded search at
     * its next suspension point, such as the delay.
     */
    private var searchJob: Job? = null
    /**
     * Read when the coroutine reaches its filter step, not when it was launched, so a chip change
     * during the delay still takes effect.
     */
    private var currentFilter = Filter.ALL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        etSearchQuery = findViewById(R.id.etSearchQuery)
        rvSearchResults = findViewById(R.id.rvSearchResults)
        tvNoResults = findViewById(R.id.tvNoResults)
        tvResultCount = findViewById(R.id.tvResultCount)
        chipGroup = findViewById(R.id.chipGroup)

        rvSearchResults.layoutManager = LinearLayoutManager(this)
        adapter = SearchAdapter { ticket ->
            val intent = Intent(this, TicketDetailActivity::class.java)
            // The detail screen receives only the ticket id, under the "TICKET_ID" key.
            intent.putExtra("TICKET_ID", ticket.id)
            startActivity(intent)
        }
        rvSearchResults.adapter = adapter

        findViewById<ImageView>(R.id.btnBackSearch).setOnClickListener { finish() }

        // Any id other than the two status chips, including no chip checked, falls back to ALL;
        // the search then reruns with the current text.
        chipGroup.setOnCheckedChangeListener { _, checkedId ->
            currentFilter = when (checkedId) {
                R.id.chipValid -> Filter.VALID
                R.id.chipUsed  -> Filter.USED
                else           -> Filter.ALL
            }
            performSearch(etSearchQuery.text.toString())
        }

        etSearchQuery.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs after every edit, so each keystroke restarts the search.
            override fun afterTextChanged(s: Editable?) {
                performSearch(s.toString())
            }
        })

        etSearchQuery.requestFocus()
        performSearch("")
    }

    private fun performSearch(query: String) {
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            // Typing "ana" as three keystrokes launches three jobs; the first two are cancelled
            // while waiting, so only the last one queries, about 300 ms after the final key. A
            // blank query skips the wait.
            if (query.isNotBlank()) delay(300) // debounce solo mientras se escribe

            val db = AppDatabase.getDatabase(applicationContext)
            val allResults = if (query.isNotBlank()) {
                // The query is wrapped in % signs before it reaches searchTickets.
                db.ticketDao().searchTickets("%$query%")
            } else {
                db.ticketDao().getAllTickets()
            }

            // Aplicar filtro después de obtener resultados (todo en local)
            val results = when (currentFilter) {
                Filter.VALID -> allResults.filter { !it.isUsed }
                Filter.USED  -> allResults.filter { it.isUsed }
                Filter.ALL   -> allResults
            }

            // The views are only touched on the main thread.
            withContext(Dispatchers.Main) {
                adapter.updateData(results)

                // Contador dinámico según filtro
                tvResultCount.text = when (currentFilter) {
                    // With the VALID filter and three matches this reads "3 válidas".
                    Filter.VALID -> "${results.size} válidas"
                    Filter.USED  -> "${results.size} usadas"
                    Filter.ALL   -> "${results.size} entradas"
                }

                // The list and the empty message always show opposite visibility.
                tvNoResults.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
                rvSearchResults.visibility = if (results.isEmpty()) View.GONE else View.VISIBLE
            }
        }
    }

    class SearchAdapter(
        private val onClick: (Ticket) -> Unit
    ) : RecyclerView.Adapter<SearchAdapter.ViewHolder>() {

        private var tickets = listOf<Ticket>()

        fun updateData(newData: List<Ticket>) {
            tickets = newData
            // The whole list is replaced, so every row is rebound.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_ticket_search, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val ticket = tickets[position]
            holder.bind(ticket)
            // The listener is set again on each bind, so a recycled row opens the ticket it now
            // shows.
            holder.itemView.setOnClickListener { onClick(ticket) }
        }

        override fun getItemCount(): Int = tickets.size

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val tvName   = view.findViewById<TextView>(R.id.tvBuyerName)
            private val tvType   = view.findViewById<TextView>(R.id.tvTicketType)
            private val tvCode   = view.findViewById<TextView>(R.id.tvTicketCode)
            private val tvStatus = view.findViewById<TextView>(R.id.tvStatus)

            fun bind(ticket: Ticket) {
                // A blank buyer name is shown as a placeholder.
                tvName.text = if (ticket.buyerName.isBlank()) "[Sin nombre]" else ticket.buyerName
                tvType.text = ticket.ticketTypeName
                tvCode.text = ticket.code

                if (ticket.isUsed) {
                    tvStatus.text = "USADO"
                    // The 22 alpha prefix gives a faint background in the same hue as the text.
                    tvStatus.setTextColor(Color.parseColor("#F87171"))
                    tvStatus.setBackgroundColor(Color.parseColor("#22F87171"))
                } else {
                    tvStatus.text = "VÁLIDO"
                    tvStatus.setTextColor(Color.parseColor("#4ADE80"))
                    tvStatus.setBackgroundColor(Color.parseColor("#224ADE80"))
                }
            }
        }
    }
}
