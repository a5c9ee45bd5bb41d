package app.ixsavel.checkin.api

// Eventi
data class EventResponse(
    val id: Int,
    val title: String,
    val date: String?
)
