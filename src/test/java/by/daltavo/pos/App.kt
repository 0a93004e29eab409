package by.daltavo.pos

import android.os.Looper
import android.webkit.WebView
import by.daltavo.pos.bridge.DaltavoBridge
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.PrintServerStub
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/** Starts the app as Android does, with [url] saved as the server address (or none). */
fun startApp(url: String?): ActivityController<MainActivity> {
    if (url != null) Settings.setBaseUrl(RuntimeEnvironment.getApplication(), url)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

val ActivityController<MainActivity>.web: WebView get() = get().requireViewById(R.id.web)

/** The bridge the page sees under the README's name. */
val ActivityController<MainActivity>.bridge: DaltavoBridge
    get() = shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE_NAME) as DaltavoBridge

/** A loopback port that nothing listens on. */
fun closedPort() = ServerSocket(0).use { it.localPort }

/** Runs the UI thread's queue until [done] holds, for 10 s at most. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The next request to [path] that the server stand-in got: "PATH CODE BODY". */
fun PrintServerStub.next(path: String): String {
    while (true) {
        val line = requests.poll(10, TimeUnit.SECONDS) ?: error("no request to $path")
        if (line.startsWith("$path ")) return line
    }
}
