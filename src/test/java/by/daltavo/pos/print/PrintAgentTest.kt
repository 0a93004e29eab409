/*
 * Tests PrintAgent on its own against a loopback print server and printer. A session starts the
 * agent, which registers, claims tasks and posts one result per task; lastStatus holds its latest
 * message. The cases cover tasks that cannot be printed, a server that rejects the token, and a
 * session without a token stopping the agent.
 */
package by.daltavo.pos.print

import by.daltavo.pos.closedPort
import by.daltavo.pos.next
import by.daltavo.pos.waitFor
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.PrintServerStub
import stubs.PrinterStub

@RunWith(RobolectricTestRunner::class)
class PrintAgentTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Built on the application context, with no activity or WebView behind it.
     */
    private val agent = PrintAgent(RuntimeEnvironment.getApplication())

    /**
     * Stops the agent after every test, including tests that fail early.
     */
    @After fun stop() = agent.stop()

    private fun session(server: PrintServerStub, token: String) =
        agent.onSession("""{"access_token":"$token","base":"${server.base()}"}""")

    /**
     * Waits for that task's report and parses the body that follows the status code.
     */
    private fun report(server: PrintServerStub, id: Int) =
        JSONObject(server.next("/api/print/tasks/$id/result").substringAfter(" 200 "))

    @Test
    fun tasksThatCannotPrintAreReportedFailed() {
        val refused = closedPort()
        val paperEnd = PrinterStub(0, folder.newFolder().toPath(), true).start()
        // Tasks 1 and 2 lack a usable printer address, task 3 points at a refused port, and task 4
        // at a printer that reports paper end.
        val server = PrintServerStub(0, "t", listOf(
            """{"id":1,"blocks":[]}""",
            """{"id":2,"printer":{"host":" "}}""",
            """{"id":3,"printer":{"host":"127.0.0.1","port":$refused}}""",
            """{"id":4,"printer":{"host":"127.0.0.1","port":${paperEnd.port()}}}""",
        )).start()
        session(server, "t")

        for (id in 1..2) {
            assertEquals("""{"ok":false,"error":"В кабинете не указан адрес принтера"}""", report(server, id).toString())
        }
        val refusedReport = report(server, 3)
        assertEquals(false, refusedReport.getBoolean("ok"))
        assertTrue(refusedReport.getString("error").isNotBlank())
        assertEquals("""{"ok":false,"error":"В принтере кончилась бумага"}""", report(server, 4).toString())
        // The paper-end printer gets no job, so the paper check comes before the document is sent.
        assertNull(paperEnd.jobs.poll(100, TimeUnit.MILLISECONDS))
        // The last failure becomes the agent's status.
        waitFor { agent.lastStatus == "В принтере кончилась бумага" }
        server.close()
    }

    @Test
    fun refusedServerMeansNoConnectionAndRegistersAgain() {
        val server = PrintServerStub(0, "right", emptyList()).start()
        session(server, "wrong")
        // A wrong token is rejected with 401 at registration.
        assertTrue(server.next("/api/print/register").contains(" 401 "))
        waitFor { agent.lastStatus == "нет связи с сервером" }
        // The agent keeps trying: a second registration follows the no-connection status.
        assertTrue(server.next("/api/print/register").contains(" 401 "))
        server.close()
    }

    @Test
    fun sessionWithoutTokenStopsTheAgent() {
        val server = PrintServerStub(0, "t", emptyList()).start()
        session(server, "t")
        // Waits for a first claim, so the agent is surely polling before the token is dropped.
        server.next("/api/print/claim")
        agent.onSession("""{"base":"${server.base()}"}""")
        assertEquals("нет входа", agent.lastStatus)
        // Drops the earlier requests; no new request for 3.5 s is taken as proof that polling
        // stopped.
        server.requests.clear()
        assertNull(server.requests.poll(3500, TimeUnit.MILLISECONDS))
        server.close()
    }
}
