/*
 * Success and failure counts, error strings and per-ticket statuses returned by the offline batch
 * sync.
 */
package app.ixsavel.checkin.api

import com.google.gson.annotations.SerializedName

data class SyncResponse(
    val success: Int,
    val failed: Int,
    val errors: List<String>,
    @SerializedName("results") val results: List<SyncTicketResult> = emptyList()
)
