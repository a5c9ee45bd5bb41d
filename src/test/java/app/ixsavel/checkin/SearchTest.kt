/*
 * Drives the search screen with typed queries and state chips over three stored tickets. After
 * each change it checks both the result-count label and the buyer names in list order. Local
 * helpers read the visible rows, wait out the debounce and type into the query field, so each step
 * builds on the query and chip state left by the one before. The test ends by opening a result and
 * by checking the empty-result view.
 */
package app.ixsavel.checkin

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SearchTest : AppTest() {

    @Test
    fun searchFindsPartialMatchesAndFiltersByState() {
        store(
            ticket(1, "FV-0001", "Ana García"),
            ticket(2, "FV-0002", "Luis Pérez", used = true),
            ticket(3, "CO-0003", "Mariana Ruiz", used = true),
        )
        val activity = launch<SearchActivity>().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvSearchResults)
        val count = activity.findViewById<TextView>(R.id.tvResultCount)
        // Reads names through bound view holders, so it throws while rows are not laid out yet;
        // shown() wraps it in runCatching and keeps polling instead of failing.
        fun names() = (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvBuyerName).text.toString()
        }
        // A typed query waits out the 300 ms debounce before the results show.
        fun shown(expected: String, vararg expectedNames: String) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            // The count and the names must match together; the description lets a timeout name the
            // state that was expected.
            waitFor("$expected ${expectedNames.toList()}") {
                count.text.toString() == expected && runCatching { names() }.getOrNull() == expectedNames.toList()
            }
        }
        fun type(text: String, expected: String, vararg expectedNames: String) {
            activity.findViewById<EditText>(R.id.etSearchQuery).setText(text)
            shown(expected, *expectedNames)
        }
        shown("3 entradas", "Ana García", "Luis Pérez", "Mariana Ruiz")

        type("ana", "2 entradas", "Ana García", "Mariana Ruiz")
        type("fv-0002@mail", "1 entradas", "Luis Pérez")
        // No code or name holds "103", yet one ticket matches, so search reaches other fields of
        // the ticket.
        type("103", "1 entradas", "Mariana Ruiz")
        type("CO-00", "1 entradas", "Mariana Ruiz")
        assertEquals("USADO", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvStatus).text.toString())

        // Returns to two matches first, so each chip then filters within this query; the label's
        // word changes with the chip, as in "válidas" or "usadas".
        type("ana", "2 entradas", "Ana García", "Mariana Ruiz")
        val chips = activity.findViewById<ChipGroup>(R.id.chipGroup)
        chips.check(R.id.chipValid)
        shown("1 válidas", "Ana García")
        chips.check(R.id.chipUsed)
        shown("1 usadas", "Mariana Ruiz")

        // The only used match is ticket 3, so the detail screen must get 3 as "TICKET_ID".
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = nextActivity(activity)!!
        assertEquals(TicketDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(3, detail.getIntExtra("TICKET_ID", -1))

        // The used chip stays checked, so the label keeps "usadas" even at zero; the no-results
        // view then replaces the list.
        type("zzz", "0 usadas")
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.tvNoResults).visibility)
        assertEquals(View.GONE, list.visibility)
    }
}
