/*
 * Binds a fixed list of EventResponse items to RecyclerView rows. Each ViewHolder looks up its two
 * TextViews once, when it is inflated from item_event. Every bind then refills those views and
 * replaces the row's click listener.
 */
package app.ixsavel.checkin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ixsavel.checkin.api.EventResponse

/**
 * Lists the server's events, one row with title and date each. A tap hands that event to onClick.
 */
class EventsAdapter(
    private val events: List<EventResponse>,
    private val onClick: (EventResponse) -> Unit
) : RecyclerView.Adapter<EventsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_event, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val event = events[position]
        holder.bind(event)
        // The listener is set on every bind, so a recycled row reports the event it now shows and
        // not the one it first held.
        holder.itemView.setOnClickListener { onClick(event) }
    }

    override fun getItemCount(): Int = events.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvTitle = view.findViewById<TextView>(R.id.tvEventTitle)
        private val tvDate  = view.findViewById<TextView>(R.id.tvEventDate)

        fun bind(event: EventResponse) {
            tvTitle.text = event.title
            // A null date becomes empty text, so a recycled row never keeps another event's date.
            tvDate.text = event.date ?: ""
        }
    }
}
