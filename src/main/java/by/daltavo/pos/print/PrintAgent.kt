/*
 * Runs a background polling loop that, once it has a session, registers this device with the
 * server, claims print tasks, prints each one on the network printer named in the task, and posts
 * the outcome back. onSession puts the session into a volatile field that the loop reads on every
 * pass, and starts the loop if it is not running. start and stop create and tear down the scope
 * and job together. Every server call goes through post, which throws on HTTP errors, so the loop
 * can drop its registration and retry after the pause.
 */
package by.daltavo.pos.print

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log

import by.daltavo.pos.BuildConfig

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Фоновый агент печати на планшете.
 *
 * Жизненный цикл задания:
 *   1) станция регистрируется;
 *   2) claim                        — забираем задания с сервера;
 *   3) печатаем каждое на принтере из задания (host/port/ширина);
 *   4) result                       — сообщаем, напечатано или упало.
 *
 * Сессию агенту отдают методом [onSession].
 */
class PrintAgent(private val context: Context) {

    /**
     * scope and job are always set and cleared as a pair, and a non-null job is what start and
     * onSession treat as "running".
     */
    private var scope: CoroutineScope? = null
    private var job: Job? = null

    data class Session(val token: String, val venueId: String?, val base: String)

    /**
     * Volatile because onSession writes it from the caller's thread while the loop reads it on an
     * IO thread. A new session takes effect on the next poll without a restart.
     */
    @Volatile private var session: Session? = null

    /** Последний статус работы агента. */
    @Volatile var lastStatus: String = "не запущен"
        private set

    /** Принять сессию (JSON с access_token, venue_id, base). Та же сессия при запущенном опросе ничего не меняет. */
    fun onSession(json: String) {
        // Malformed JSON or a missing base is ignored, and any current session and loop stay as
        // they are.
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return
        val token = obj.optString("access_token").takeIf { it.isNotBlank() }
        // The literal text "null" counts as no venue, so no X-Venue-Id header is sent.
        val venue = obj.optString("venue_id").takeIf { it.isNotBlank() && it != "null" }
        val base = obj.optString("base").takeIf { it.isNotBlank() } ?: return

        if (token == null) {
            // Нет токена — останавливаем опрос.
            stop()
            lastStatus = "нет входа"
            return
        }
        val s = Session(token, venue, base.trimEnd('/'))
        // Session is a data class, so equality compares the token, venue and base. An identical
        // session with a running loop is a no-op.
        if (session == s && job != null) return
        session = s
        if (job == null) start()
    }

    fun start() {
        // Repeated calls while running do nothing.
        if (job != null) return
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        job = scope!!.launch { loop() }
    }

    fun stop() {
        // Cancelling the scope also cancels the loop at its next delay. The session field is not
        // cleared, so a later start polls with the old session.
        job?.cancel(); job = null
        scope?.cancel(); scope = null
    }

    // ---- цикл ----

    private suspend fun CoroutineScope.loop() {
        // Local to each loop, so every fresh start registers before claiming.
        var registered = false
        while (isActive) {
            // The session is read once per pass, so register, claim and every execute in that pass
            // use the same token.
            val s = session
            if (s == null) {
                delay(POLL_MS)
                continue
            }
            try {
                if (!registered) {
                    register(s)
                    registered = true
                    lastStatus = "на связи"
                }
                // Tasks run one after another. Print and report errors are absorbed inside execute
                // and report, so the catch below is reached mainly by register or claim failures.
                val tasks = claim(s)
                if (tasks.isEmpty()) lastStatus = "на связи, заданий нет"
                for (task in tasks) execute(s, task)
            } catch (e: Exception) {
                // Ошибку не пробрасываем: следующий опрос повторит попытку.
                lastStatus = "нет связи с сервером"
                registered = false  // повторим регистрацию на следующем опросе
                Log.w(TAG, "опрос не удался: ${e.message}")
            }
            // The pause also follows a failure, so retries come every POLL_MS (3 s).
            delay(POLL_MS)
        }
    }

    private fun register(s: Session) {
        post(s, "/api/print/register", JSONObject()
            .put("device_id", deviceId())
            .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("app_version", BuildConfig.VERSION_NAME))
    }

    /**
     * A blank response gives no tasks. A "data" element that is not an object throws
     * JSONException, which the loop catches.
     */
    private fun claim(s: Session): List<JSONObject> {
        val resp = post(s, "/api/print/claim", JSONObject().put("device_id", deviceId()))
            ?: return emptyList()
        val arr = resp.optJSONArray("data") ?: JSONArray()
        return List(arr.length()) { arr.getJSONObject(it) }
    }

    private suspend fun execute(s: Session, task: JSONObject) {
        // A missing id reads as 0, so the result would be posted to tasks/0.
        val id = task.optInt("id")
        val p = task.optJSONObject("printer")
        // A missing printer object or a blank host is reported as a failure without trying to
        // connect.
        if (p == null) {
            report(s, id, false, "В кабинете не указан адрес принтера")
            lastStatus = "принтер не настроен"
            return
        }
        if (p.optString("host").isBlank()) {
            report(s, id, false, "В кабинете не указан адрес принтера")
            lastStatus = "принтер не настроен"
            return
        }

        // runCatching turns errors from building the printer, parsing blocks or printing into a
        // failed result, so one bad task does not stop the loop.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                EscPosPrinter(
                    host = p.getString("host"),
                    port = p.optInt("port", 9100),
                    charsPerLine = p.optInt("width", 42),
                    codePage = p.optInt("code_page", 17),
                ).print(Document(parseBlocks(task.optJSONArray("blocks") ?: JSONArray())))
            }
        }
        // A Result is either success or failure, so exactly one of these two branches reports.
        if (result.isSuccess) {
            report(s, id, true, null)
            lastStatus = "напечатано"
        }
        val err = result.exceptionOrNull()
        if (err != null) {
            report(s, id, false, explain(err))
            lastStatus = explain(err)
        }
    }

    /**
     * Failures while reporting are dropped, and the result is not resent later.
     */
    private fun report(s: Session, id: Int, ok: Boolean, error: String?) {
        val body = JSONObject().put("ok", ok)
        if (error != null) body.put("error", error)
        runCatching {
            post(s, "/api/print/tasks/$id/result", body)
        }
    }

    // ---- HTTP ----

    private fun post(s: Session, path: String, body: JSONObject): JSONObject? {
        // Connect waits up to 8 s and read up to 12 s, so a dead server stalls one pass for about
        // 20 s at most.
        val conn = (URL(s.base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 12000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer ${s.token}")
            s.venueId?.let { setRequestProperty("X-Venue-Id", it) }
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // The error body is cut to 200 characters. For example, a 401 becomes "сервер ответил
            // 401: …" and aborts the pass through the loop's catch.
            if (code >= 400) {
                val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
                throw IOException("сервер ответил $code: ${err.take(200)}")
            }
            // An empty body returns null, which claim treats as no tasks. A non-JSON body throws.
            return conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                .takeIf { it.isNotBlank() }?.let { JSONObject(it) }
        } finally {
            // Runs on success and on every throw, so connections are not left open.
            conn.disconnect()
        }
    }

    // ---- разбор blocks → модель ----

    internal fun parseBlocks(arr: JSONArray): List<Block> = List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        // A missing or unknown type falls back to a text block. For "line", an empty "char" gives
        // '-'.
        when (o.optString("type", "text")) {
            "line" -> Block.Line(o.optString("char", "-").firstOrNull() ?: '-')
            "feed" -> Block.Feed(o.optInt("lines", 1))
            "columns" -> Block.Columns(o.optString("left"), o.optString("right"))
            "codepage" -> Block.CodePage(o.optInt("page", 17))
            "barcode" -> Block.Barcode(o.optString("data"))
            "image" -> Block.Image(
                width = o.optInt("width"),
                height = o.optInt("height"),
                bits = runCatching { Base64.decode(o.optString("data"), Base64.DEFAULT) }
                    .getOrDefault(ByteArray(0)),
            )
            else -> Block.Text(
                text = o.optString("text"),
                align = when (o.optString("align", "left")) {
                    "center" -> Align.CENTER
                    "right" -> Align.RIGHT
                    else -> Align.LEFT
                },
                size = when (o.optString("size", "normal")) {
                    "double" -> TextSize.DOUBLE
                    "tall" -> TextSize.DOUBLE_HEIGHT
                    else -> TextSize.NORMAL
                },
                bold = o.optBoolean("bold", false),
            )
        }
    }

    /**
     * Cut to 64 characters. When ANDROID_ID is null, the fixed fallback means such devices share
     * one id.
     */
    private fun deviceId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.take(64) ?: "unknown-device"

    /**
     * Substrings of the exception message are matched case-insensitively to give operator-friendly
     * text. Any other message is passed through, cut to 200 characters.
     */
    private fun explain(e: Throwable): String {
        val m = e.message ?: return "Неизвестная ошибка печати"
        return when {
            m.contains("ECONNREFUSED", true) ->
                "Принтер отказал в соединении. Проверьте адрес и питание."
            m.contains("timed out", true) ->
                "Принтер не отвечает. Планшет и принтер должны быть в одной сети."
            m.contains("ENETUNREACH", true) ->
                "Сеть недоступна: планшет потерял Wi-Fi."
            else -> m.take(200)
        }
    }

    private companion object {
        const val TAG = "DaltavoPrint"
        // Пауза между опросами, мс.
        const val POLL_MS = 3000L
    }
}
