package by.daltavo.pos

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example, not part of the test command: starts the real app against the
 * stand-ins and plays the page's part through the bridge it registered.
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    @Test
    fun run() {
        val server = System.getProperty("server", "http://127.0.0.1:18080")
        val printer = System.getProperty("printer", "19100").toInt()
        val app = startApp(server)
        println("page:          " + shadowOf(app.web).lastLoadedUrl)
        println("version:       " + app.bridge.version())
        app.bridge.setSession("""{"access_token":"${System.getProperty("token", "secret")}","base":"$server"}""")
        waitFor { "напечатано" in app.bridge.printerStatus() }
        println("printerStatus: " + app.bridge.printerStatus())
        println("probePrinter:  " + app.bridge.probePrinter("127.0.0.1", printer))
        app.bridge.print("""{"host":"127.0.0.1","port":$printer,"blocks":[{"text":"Проверка","align":"center","bold":true}]}""", "printed")
        waitFor { shadowOf(app.web).lastEvaluatedJavascript != null }
        println("callback:      " + shadowOf(app.web).lastEvaluatedJavascript)
        app.destroy()
    }
}
