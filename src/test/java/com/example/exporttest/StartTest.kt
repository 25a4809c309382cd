/*
 * Runs the real program in child JVMs to check that a second start is refused. program builds a
 * java command on the test's own classpath, with server pointed at Shop and preferences under a
 * separate root, so children don't share the test's session. The test waits up to 30 seconds for
 * something to accept connections on port 1499. It then expects a second child to print "Already
 * running." and exit with 1.
 */
package com.example.exporttest

import java.io.File
import java.net.Socket
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest : AppTest() {

    private fun program() = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
        "-Dserver=${Shop.url()}", "-Djava.util.prefs.userRoot=child-prefs", "com.example.exporttest.HelloApplicationKt")

    @Test
    fun `with no token the login window opens, and a second start says it is already running`() {
        launch()
        assertTrue(fx { app.loginStage.isShowing && !app.mainStage.isShowing })

        val first = program().redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
        try {
            val end = System.currentTimeMillis() + 30_000
            while (runCatching { Socket("127.0.0.1", 1499).close() }.isFailure && System.currentTimeMillis() < end) {
                Thread.sleep(100)
            }
            val second = program().redirectErrorStream(true).start()
            val output = second.inputStream.bufferedReader().readText()
            assertTrue(second.waitFor(30, TimeUnit.SECONDS))
            assertEquals(1, second.exitValue())
            assertTrue(output.contains("Already running."), output)
        } finally {
            // Forcibly ends the first child even if an assertion failed, so it does not outlive
            // the test.
            first.destroyForcibly()
        }
    }
}
