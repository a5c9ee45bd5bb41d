package app.ixsavel.checkin

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    @Test
    fun launcherShowsTheFormAndAnEmptyFieldIsRefused() {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        assertEquals(LoginActivity::class.java.name, launcher.name)

        val activity = Robolectric.buildActivity(LoginActivity::class.java, main).setup().get()
        val button = activity.findViewById<Button>(R.id.btnConnect)
        assertEquals("Conectar", button.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<TextInputEditText>(R.id.etUrl).visibility)
        activity.findViewById<TextInputEditText>(R.id.etUrl).setText(url)

        button.performClick()
        assertEquals("Rellena ambos campos", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled)
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tvLoginStatus).visibility)
        assertEquals(0, server.requestCount)
    }
}
