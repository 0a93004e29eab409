/*
 * Shows the venue's web page in a WebView and gives its JavaScript a DaltavoBridge as
 * window.Daltavo. The bridge is backed by one PrintAgent that lives as long as the activity. The
 * saved server address decides start-up: when it is blank the settings dialog opens first,
 * otherwise the page loads at once. A main-page error shows the offline panel, and both retry and
 * saving settings go through load(), which hides the panel again.
 */
package by.daltavo.pos

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import by.daltavo.pos.bridge.DaltavoBridge
import by.daltavo.pos.print.PrintAgent

/** Оболочка для веб-страницы заведения: WebView, мост для JavaScript и агент печати. */
class MainActivity : Activity() {
    /**
     * Created once in onCreate, shared with the bridge, and stopped in onDestroy.
     */
    private lateinit var agent: PrintAgent
    private lateinit var web: WebView
    private lateinit var offline: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        agent = PrintAgent(this)
        web = requireViewById(R.id.web)
        offline = requireViewById(R.id.offline)
        web.settings.javaScriptEnabled = true
        // Registered before any loadUrl, so the first page load already sees the bridge.
        web.addJavascriptInterface(DaltavoBridge(this, agent), BRIDGE_NAME)
        web.webViewClient = object : WebViewClient() {
            // Вызывается только для главной страницы.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                offline.visibility = View.VISIBLE
            }
        }
        requireViewById<View>(R.id.retry).setOnClickListener { load() }
        // With no saved address there is nothing to load, so only the dialog is shown.
        if (Settings.baseUrl(this).isBlank()) showSettings() else load()
    }

    private fun load() {
        // Hidden before each load, so only a new error shows the panel again.
        offline.visibility = View.GONE
        web.loadUrl(Settings.baseUrl(this))
    }

    private fun showSettings() {
        val field = EditText(this).apply {
            setHint(R.string.server)
            setText(Settings.baseUrl(this@MainActivity))
        }
        // The field starts with the current address; the positive button stores the trimmed text
        // and loads it at once.
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_title)
            .setView(field)
            .setPositiveButton(R.string.save) { _, _ ->
                Settings.setBaseUrl(this, field.text.toString().trim())
                load()
            }
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(R.string.settings_title)
        return true
    }

    /**
     * The menu holds just the one settings item, so any selection opens the dialog.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        showSettings()
        return true
    }

    override fun onDestroy() {
        // Stops the agent before the activity is torn down.
        agent.stop()
        super.onDestroy()
    }

    companion object {
        /** Имя, под которым страница видит мост: `window.Daltavo`. */
        const val BRIDGE_NAME = "Daltavo"
    }
}
