/*
 * Runs once per process before any activity, turning one boolean from the private preferences into
 * AppCompat's process-wide default night mode, which each later activity picks up.
 */
package app.ixsavel.checkin

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate

/**
 * Applies the dark mode saved in Settings (on by default) when the app starts, before any screen.
 */
class CheckinApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val darkMode = getSharedPreferences("Tickera_Prefs", MODE_PRIVATE).getBoolean("DARK_MODE", true)
        AppCompatDelegate.setDefaultNightMode(
            if (darkMode) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
    }
}
