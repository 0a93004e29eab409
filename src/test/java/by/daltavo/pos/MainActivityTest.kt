/*
 * Drives MainActivity under Robolectric through startApp. It checks start-up with and without a
 * saved address, the settings dialog and menu, and the offline panel with its retry button. It
 * also checks the version and server values the bridge reports.
 */
package by.daltavo.pos

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsSavedAddressWithBridge() {
        val app = startApp("http://shop.test/")
        assertTrue(app.web.settings.javaScriptEnabled)
        assertEquals("http://shop.test/", shadowOf(app.web).lastLoadedUrl)
        // No session has been set yet, so the agent reports that it is not running.
        assertTrue(app.bridge.printerStatus().contains("не запущен"))
        // A saved address means start-up opens no settings dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        app.destroy()
    }

    @Test
    fun settingsDialogSavesAddressAndLoadsIt() {
        // No address is saved, so start-up opens the settings dialog instead of loading.
        val app = startApp(null)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.get().getString(R.string.settings_title), shadowOf(dialog).title)
        val field = shadowOf(dialog).view as EditText
        assertEquals(app.get().getString(R.string.server), field.hint)
        // Surrounding spaces must be trimmed away before the address is saved and loaded.
        field.setText(" http://shop.test/ ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work that the button click queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("http://shop.test/", Settings.baseUrl(app.get()))
        assertEquals("http://shop.test/", shadowOf(app.web).lastLoadedUrl)

        // The options menu opens a new dialog rather than reusing the first one.
        shadowOf(app.get()).clickMenuItem(0)
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        app.destroy()
    }

    @Test
    @Suppress("DEPRECATION")
    fun offlinePanelShowsOnErrorAndRetryLoadsAgain() {
        val app = startApp("http://shop.test/")
        val offline = app.get().requireViewById<View>(R.id.offline)
        assertEquals(View.GONE, offline.visibility)
        // Simulates a failed main-page load through the client the activity registered.
        shadowOf(app.web).webViewClient.onReceivedError(app.web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://shop.test/")
        assertEquals(View.VISIBLE, offline.visibility)

        // Loads another URL first, so the later check proves that retry reloaded the saved
        // address.
        app.web.loadUrl("about:blank")
        app.get().requireViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals("http://shop.test/", shadowOf(app.web).lastLoadedUrl)
        app.destroy()
    }

    @Test
    fun versionComesFromBuildConfig() {
        val version = JSONObject(startApp("http://shop.test/").bridge.version())
        // Expects the version name and code from BuildConfig, so these values must change with the
        // build.
        assertEquals("1.0.4", version.getString("app"))
        assertEquals(5, version.getInt("code"))
        assertEquals("android", version.getString("platform"))
    }

    @Test
    fun serverIsTheSavedAddress() {
        assertEquals("http://shop.test/", startApp("http://shop.test/").bridge.server())
    }
}
