package app.ixsavel.checkin.api

// Struttura del payload per ogni singolo ticket scannerizzato offline
data class SyncScanPayload(
    val code: String,
    val scannedAt: String
)
