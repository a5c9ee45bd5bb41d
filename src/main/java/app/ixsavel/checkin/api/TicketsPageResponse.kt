/*
 * Gson reads one page of tickets, plus the total count and the page number and size.
 */
package app.ixsavel.checkin.api

import com.google.gson.annotations.SerializedName

data class TicketsPageResponse(
    @SerializedName("tickets") val tickets: List<TicketResponse>,
    @SerializedName("total") val total: Int,
    @SerializedName("page") val page: Int,
    @SerializedName("per_page") val perPage: Int
)
