/*
 * Delegates straight to syncPendingWhenOnline with no logic of its own.
 */
package app.ixsavel.checkin

internal suspend fun ScannerActivity.syncWhenAvailable() {
    syncPendingWhenOnline()
}
