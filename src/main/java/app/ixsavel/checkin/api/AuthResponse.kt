package app.ixsavel.checkin.api

import com.google.gson.annotations.SerializedName

// Status Autenticazione e assegnazione evento
data class AuthResponse(
    val valid: Boolean,
    @SerializedName("is_admin") val isAdmin: Boolean = false,
    @SerializedName("assigned_event") val assignedEvent: EventResponse?
)
