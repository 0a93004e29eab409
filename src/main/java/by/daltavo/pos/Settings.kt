package by.daltavo.pos

import android.app.Activity
import android.content.Context
import android.webkit.WebView
import org.json.JSONObject

/** Адрес сервера (SharedPreferences) и ответы странице. */
object Settings {
    private const val PREFS = "daltavo"
    private const val BASE_URL = "base_url"

    /** Сохранённый адрес сервера; пустая строка, если его ещё не вводили. */
    fun baseUrl(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(BASE_URL, "").orEmpty()

    fun setBaseUrl(context: Context, url: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(BASE_URL, url).apply()
    }

    /** Вызывает на UI-потоке функцию страницы с именем [callback], передавая ей [json]. */
    fun postToWeb(context: Context, callback: String, json: String) {
        val activity = context as Activity
        activity.runOnUiThread {
            activity.requireViewById<WebView>(R.id.web)
                .evaluateJavascript("window[${JSONObject.quote(callback)}]($json)", null)
        }
    }
}
