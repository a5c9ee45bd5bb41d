package app.ixsavel.checkin.api

import com.google.gson.annotations.SerializedName

// Risposta del server contenente l'esito dettagliato per ogni singolo biglietto
data class SyncTicketResult(
    @SerializedName("code") val code: String,
    @SerializedName("status") val status: String
)
