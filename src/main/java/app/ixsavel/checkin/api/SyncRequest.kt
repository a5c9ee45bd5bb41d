package app.ixsavel.checkin.api

// Invio dati offline al server al POST Request
data class SyncRequest(
    val scans: List<SyncScanPayload>
)
