/*
 * Exercises the bridge from the page's side against a loopback print server and a loopback
 * printer. A session starts the agent, which registers, claims a task, prints it and reports the
 * result. probePrinter tests whether a port accepts connections. print hands its outcome to a page
 * callback named by the caller.
 */
package by.daltavo.pos.bridge

import by.daltavo.pos.bridge
import by.daltavo.pos.closedPort
import by.daltavo.pos.next
import by.daltavo.pos.print.Block
import by.daltavo.pos.print.Document
import by.daltavo.pos.print.EscPosPrinter
import by.daltavo.pos.startApp
import by.daltavo.pos.waitFor
import by.daltavo.pos.web
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PrintServerStub
import stubs.PrinterStub

@RunWith(RobolectricTestRunner::class)
class DaltavoBridgeTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Port 0 picks a free port, and false makes the printer report paper present; each printer
     * writes its jobs to its own temporary folder.
     */
    private fun printer() = PrinterStub(0, folder.newFolder().toPath(), false).start()

    @Test
    fun setSessionStartsAgentThatPrintsAndReportsTask() {
        val printer = printer()
        // width and code_page reach the renderer, so the expected bytes below are rendered with 32
        // and 46.
        val printerJson = """{"host":"127.0.0.1","port":${printer.port()},"width":32,"code_page":46}"""
        val task = """{"id":7,"printer":$printerJson,"blocks":[{"type":"text","text":"Заказ 7","bold":true}]}"""
        val server = PrintServerStub(0, "t0ken", listOf(task)).start()
        val app = startApp("http://shop.test/")
        // The agent takes the server from the session's base, not from the saved page address.
        app.bridge.setSession("""{"access_token":"t0ken","venue_id":3,"base":"${server.base()}/"}""")

        assertTrue(server.next("/api/print/register").contains(" 200 "))
        // The task is reported with body {"ok":true} once it has been printed.
        assertEquals("/api/print/tasks/7/result 200 {\"ok\":true}", server.next("/api/print/tasks/7/result"))
        val expected = EscPosPrinter("printer", charsPerLine = 32, codePage = 46)
            .render(Document(listOf(Block.Text("Заказ 7", bold = true))))
        assertArrayEquals(expected, printer.jobs.poll(5, TimeUnit.SECONDS))
        // After the job, the status becomes a JSON object holding the agent's last message.
        waitFor { app.bridge.printerStatus() == """{"agent":"напечатано"}""" }
        app.destroy()
        server.close()
    }

    @Test
    fun probePrinterTellsWhetherThePortAccepts() {
        val bridge = startApp("http://shop.test/").bridge
        assertEquals("""{"ok":true}""", bridge.probePrinter("127.0.0.1", printer().port()))
        // closedPort returns a port that was just released, so the connection is refused and ok is
        // false.
        assertEquals("""{"ok":false}""", bridge.probePrinter("127.0.0.1", closedPort()))
    }

    @Test
    fun printPostsResultToThePageCallback() {
        val printer = printer()
        val app = startApp("http://shop.test/")
        val js = { shadowOf(app.web).lastEvaluatedJavascript }
        // The quote in the callback name checks that the name is escaped as a JSON string before
        // the script is evaluated.
        app.bridge.print("""{"host":"127.0.0.1","port":${printer.port()},"width":32,"blocks":[{"text":"Чек"}]}""", "done\"1")
        waitFor { js() != null }
        assertEquals("""window["done\"1"]({"ok":true})""", js())
        val expected = EscPosPrinter("printer", charsPerLine = 32).render(Document(listOf(Block.Text("Чек"))))
        assertArrayEquals(expected, printer.jobs.poll(5, TimeUnit.SECONDS))

        // With no blocks and a refused port, the failure still reaches the callback with an error
        // message.
        app.bridge.print("""{"host":"127.0.0.1","port":${closedPort()}}""", "failed")
        // Waits for the second callback, because until it runs the first one is still the last
        // evaluated script.
        waitFor { js()!!.startsWith("window[\"failed\"]") }
        // Takes the text between the first opening parenthesis and the final closing one as the
        // response JSON.
        val response = JSONObject(js()!!.substringAfter("(").removeSuffix(")"))
        assertEquals(false, response.getBoolean("ok"))
        assertTrue(response.getString("error").startsWith("Не удалось напечатать: "))
    }
}
