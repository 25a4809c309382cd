package com.example.exporttest

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.io.FileReader
import java.net.InetAddress
import java.net.URL
import java.util.Properties
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.control.DialogPane
import javafx.scene.control.TextField
import javafx.scene.input.MouseButton
import javafx.stage.Stage
import javafx.stage.Window
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.testfx.api.FxRobot
import org.testfx.api.FxToolkit
import org.testfx.util.WaitForAsyncUtils

const val MOBILE = "09120000000"
const val PASS = "secret1234"
/**
 * Read once from key.asc beside AppTest on the classpath; the !! fails class loading if that
 * resource is absent.
 */
val KEY: String = AppTest::class.java.getResource("key.asc")!!.readText()

/** The shop's server as a test answers it, where the `server` setting that surefire gives points the program. */
object Shop {
    // A copy-on-write list because MockWebServer's threads add to it while the test thread scans
    // and removes.
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val answers = ConcurrentHashMap<String, MockResponse>()
    // Volatile because the dispatcher reads it on server threads while tests flip it.
    @Volatile var online = true
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // GETs are answered only by online, with 200 or 503 and no body, never from
                // answers.
                if (request.method == "GET") return MockResponse().setResponseCode(if (online) 200 else 503)
                // A POST to a path with no queued answer gets a 500 carrying an error body with
                // msg "no answer".
                return answers[request.path] ?: MockResponse().setResponseCode(500).setBody(json(error("no answer")))
            }
        }
        // Binds to the port of the server URL, so the program, configured with the same URL,
        // reaches this server. This runs on first use of Shop.
        server.start(InetAddress.getByName("127.0.0.1"), URL(System.getProperty("server")).port)
    }

    fun url() = server.url("/").toString()
    fun json(body: Any?): String = ObjectMapper().writeValueAsString(body)
    fun error(msg: String) = mapOf("status" to false, "msg" to msg, "redirect" to "", "data" to emptyMap<String, Any>())
    val ok = mapOf("status" to true, "msg" to "", "redirect" to "", "data" to emptyMap<String, Any>())
    val login = mapOf("status" to true, "msg" to "", "redirect" to "", "data" to mapOf(
        "id" to 1, "name" to "Ali", "family" to "Rezaei", "type" to "user", "mobile" to MOBILE, "session" to "s",
        "expire" to "", "token" to "tok", "version" to "", "changelog" to "", "apk_link" to "", "key" to KEY, "pass" to PASS))

    fun answer(name: String, code: Int, body: Any?) {
        // The key is /api/v1/user/<name>/, and the entry keeps answering that path until it is
        // replaced or reset clears it.
        answers["/api/v1/user/$name/"] = MockResponse().setResponseCode(code).setBody(json(body))
    }

    fun reset() {
        requests.clear(); answers.clear(); online = true
    }

    /** The first request, not yet taken, that the program sent to .../user/[name]/. */
    fun request(name: String): RecordedRequest {
        // Polls every 50 ms for up to ten seconds, because the program sends requests
        // asynchronously.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // Removing the match lets a second call with the same name return the following
            // request.
            requests.firstOrNull { it.path == "/api/v1/user/$name/" }?.let { requests.remove(it); return it }
            Thread.sleep(50)
        }
        throw AssertionError("no $name request")
    }
}

/**
 * readUtf8 drains the body buffer, so json can be read only once per request.
 */
val RecordedRequest.json: Map<*, *> get() = ObjectMapper().readValue(body.readUtf8(), Map::class.java)

/** Starts HelloApplication as main() does, against [Shop], with Preferences and bil.prop of the test's own. */
abstract class AppTest : FxRobot() {
    // The node from which tests read token, mobile, pass and last_check, and which launch and stop
    // clear.
    val prefs: Preferences = Preferences.userNodeForPackage(HelloApplication::class.java)
    lateinit var app: HelloApplication

    // lastCheck defaults to now, so a seeded session counts as just checked. null leaves
    // last_check unset. Neither is written unless token is true.
    fun launch(token: Boolean = false, lastCheck: Long? = System.currentTimeMillis()) {
        Shop.requests.clear()
        clear()
        if (token) {
            prefs.put("token", "tok")
            prefs.put("mobile", MOBILE)
            lastCheck?.let { prefs.put("last_check", it.toString()) }
        }
        FxToolkit.registerPrimaryStage()
        // Keeps the JavaFX runtime alive when the app closes all its windows, so later tests can
        // still start.
        Platform.setImplicitExit(false)
        app = FxToolkit.setupApplication { HelloApplication() } as HelloApplication
    }

    @AfterEach
    fun stop() {
        // Skips teardown for tests that never called launch.
        if (::app.isInitialized) {
            FxToolkit.cleanupStages()
            FxToolkit.cleanupApplication(app)
        }
        Shop.reset()
        clear()
    }

    private fun clear() {
        prefs.clear()
        File("bil.prop").delete()
    }

    /** Finds the point on the JavaFX thread: reading bounds from another thread races its layout pass. */
    override fun clickOn(node: Node, vararg buttons: MouseButton): FxRobot =
        apply { clickOn(fx { point(node).query() }, *buttons) }

    // Runs block on the JavaFX thread and waits for it; get() wraps any exception it throws in an
    // ExecutionException.
    fun <T> fx(block: () -> T): T = WaitForAsyncUtils.asyncFx(Callable(block)).get()

    // Re-evaluates condition on the JavaFX thread and throws a TimeoutException if it is still
    // false after ten seconds.
    fun until(condition: () -> Boolean) = WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, Callable { fx(condition) })

    /** The window showing under [title], once it shows. */
    fun stage(title: String): Stage {
        var found: Stage? = null
        until {
            // Takes the first showing Stage whose title matches exactly; found is set inside the
            // lambda so it can be returned afterwards.
            found = Window.getWindows().filterIsInstance<Stage>().firstOrNull { it.isShowing && it.title == title }
            found != null
        }
        return found!!
    }

    fun dialog(title: String) = stage(title).scene.root as DialogPane

    /** The key that login wrote to bil.prop. */
    fun savedKey(): String = Properties().apply { FileReader("bil.prop").use(::load) }.getProperty("gp")

    /** Clicks the dialog's default button and waits for it to close. */
    fun accept(pane: DialogPane) {
        val window = pane.scene.window
        // first throws if the dialog has no default button.
        clickOn(pane.lookupButton(pane.buttonTypes.first { it.buttonData.isDefaultButton }))
        until { !window.isShowing }
    }

    fun fill(field: Node, text: String) {
        // Clearing first makes write replace any earlier text instead of appending to it.
        fx { (field as TextField).clear() }
        clickOn(field).write(text)
    }

    /** Logs in through the login window, the test's server answering login and whoami with 200. */
    fun logIn() {
        Shop.answer("login", 200, Shop.login)
        Shop.answer("whoami", 200, Shop.login)
        fill(app.loginController.edtMobile, MOBILE)
        fill(app.loginController.edtPass, "pass1")
        clickOn(app.loginController.btnLogin)
        until { app.mainStage.isShowing && !app.loginStage.isShowing }
        // The token from Shop.login must come back on whoami in the access-token header.
        assertEquals("tok", Shop.request("whoami").getHeader("access-token"))
    }
}
