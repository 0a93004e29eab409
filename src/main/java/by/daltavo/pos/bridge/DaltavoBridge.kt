/*
 * Exposes print and status calls to the web page through JavascriptInterface methods. For
 * printing, print starts a background thread, and send reads host, port and width from the payload
 * JSON. parseBlocks turns the "blocks" array into a Document, and EscPosPrinter prints it. The
 * outcome, or an error message from explain, goes back to the page via Settings.postToWeb under
 * the caller's callback id. probePrinter instead runs on the calling thread and returns its answer
 * directly.
 */
package by.daltavo.pos.bridge

import android.content.Context
import android.webkit.JavascriptInterface
import by.daltavo.pos.BuildConfig
import by.daltavo.pos.Settings
import by.daltavo.pos.print.Align
import by.daltavo.pos.print.Block
import by.daltavo.pos.print.Document
import by.daltavo.pos.print.EscPosPrinter
import by.daltavo.pos.print.PrintAgent
import by.daltavo.pos.print.TextSize
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JavaScript interface the Daltavo page talks to.
 *
 *   setSession(json)
 *       Hands the page's session payload to the print agent.
 *
 *   printerStatus() -> {agent}
 *
 *   version() -> {app, code, platform}
 *
 *   probePrinter(host, port) -> {ok}
 *
 *   print(payloadJson, callbackId)
 *       Prints on a background thread and posts {ok, error?} back to the
 *       page under callbackId.
 *
 *   server() -> base URL from [Settings.baseUrl]
 */
class DaltavoBridge(
    private val context: Context,
    private val agent: PrintAgent,
) {
    /**
     * Passes the raw string to the agent without parsing it here.
     */
    @JavascriptInterface
    fun setSession(payload: String) = agent.onSession(payload)

    @JavascriptInterface
    fun printerStatus(): String = JSONObject()
        .put("agent", agent.lastStatus)
        .toString()

    @JavascriptInterface
    fun version(): String = JSONObject()
        .put("app", BuildConfig.VERSION_NAME)
        .put("code", BuildConfig.VERSION_CODE)
        .put("platform", "android")
        .toString()

    @JavascriptInterface
    fun probePrinter(host: String, port: Int): String {
        // Any exception from building the printer or probing it turns into ok=false, so the page
        // never sees a thrown error, only a blocked call until the probe ends.
        val ok = runCatching { EscPosPrinter(host, port).probe() }.getOrDefault(false)
        return JSONObject().put("ok", ok).toString()
    }

    @JavascriptInterface
    fun print(payload: String, callback: String) {
        // Returns at once; the page learns the result only from the callback posted when this
        // thread finishes.
        thread(name = "daltavo-print") {
            val result = runCatching { send(payload) }
            val response = JSONObject().put("ok", result.isSuccess)
            // The error key is added only on failure, so a successful reply is just {"ok":true}.
            result.exceptionOrNull()?.let { response.put("error", explain(it)) }
            Settings.postToWeb(context, callback, response.toString())
        }
    }

    @JavascriptInterface
    fun server(): String = Settings.baseUrl(context)

    private fun send(payload: String) {
        // A malformed payload or a missing "host" throws here, and print reports it as a failed
        // job.
        val json = JSONObject(payload)
        // Port falls back to 9100 and line width to 42 characters when the payload omits them.
        val printer = EscPosPrinter(
            host = json.getString("host"),
            port = json.optInt("port", 9100),
            charsPerLine = json.optInt("width", 42),
        )
        // A missing "blocks" array prints an empty document rather than failing.
        printer.print(Document(parseBlocks(json.optJSONArray("blocks") ?: JSONArray())))
    }

    /** Parses the page's document block list; unknown types become text. */
    private fun parseBlocks(array: JSONArray): List<Block> = buildList {
        // Blocks keep the order they have in the array.
        for (i in 0 until array.length()) {
            val block = array.getJSONObject(i)
            // Missing or unrecognised types become Text, so {"type":"image"} prints its "text"
            // field or nothing. An empty "char" on a line block falls back to '-'. Unknown align
            // and size values fall back to LEFT and NORMAL.
            add(
                when (block.optString("type", "text")) {
                    "line" -> Block.Line(block.optString("char", "-").firstOrNull() ?: '-')
                    "columns" -> Block.Columns(
                        left = block.optString("left"),
                        right = block.optString("right"),
                    )
                    "feed" -> Block.Feed(block.optInt("lines", 1))
                    "barcode" -> Block.Barcode(block.optString("data"))
                    else -> Block.Text(
                        text = block.optString("text"),
                        align = when (block.optString("align", "left")) {
                            "center" -> Align.CENTER
                            "right" -> Align.RIGHT
                            else -> Align.LEFT
                        },
                        size = when (block.optString("size", "normal")) {
                            "double" -> TextSize.DOUBLE
                            "tall" -> TextSize.DOUBLE_HEIGHT
                            else -> TextSize.NORMAL
                        },
                        bold = block.optBoolean("bold", false),
                    )
                },
            )
        }
    }

    /**
     * Checks the exception message for known substrings, ignoring case, in this order, and the
     * first match wins. A null message skips to the generic text.
     */
    private fun explain(error: Throwable): String = when {
        error.message?.contains("ECONNREFUSED", true) == true ->
            "Принтер отказал в соединении. Проверьте, что он включён и адрес указан верно."
        error.message?.contains("timed out", true) == true ->
            "Принтер не отвечает. Проверьте кабель и то, что планшет в той же сети."
        error.message?.contains("ENETUNREACH", true) == true ->
            "Сеть недоступна. Планшет потерял Wi-Fi."
        else -> "Не удалось напечатать: ${error.message ?: "неизвестная ошибка"}"
    }
}
