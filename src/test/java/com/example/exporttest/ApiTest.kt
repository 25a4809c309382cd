/*
 * Checks how Api.post reports a refused request, with no UI. A blocking queue collects the
 * listener's calls from whatever thread delivers them, and poll waits up to ten seconds for each.
 * A refusal whose body has a msg must report the code with that msg. A body without one must
 * report the code with "Failed".
 */
package com.example.exporttest

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.testfx.api.FxToolkit

class ApiTest {

    @Test
    fun `a refused request reports its code with the server's msg, or Failed without one`() {
        Shop.reset()
        FxToolkit.registerPrimaryStage()
        val got = LinkedBlockingQueue<String>()
        val listener = object : Api.OnServerCommunication {
            override fun onStart() {}
            override fun onSuccess(json: String) { got.add("ok") }
            override fun onFailed(code: Int, error: String) { got.add("$code $error") }
        }
        Shop.answer("login", 403, Shop.error("wrong password"))
        Api.post("https://shop-api.example/api/v1/user/login/", "{}", "", listener)
        assertEquals("403 wrong password", got.poll(10, TimeUnit.SECONDS))

        // Shop.json(null) writes the JSON literal null, so this body carries no msg at all.
        Shop.answer("login", 500, null)
        Api.post("https://shop-api.example/api/v1/user/login/", "{}", "", listener)
        assertEquals("500 Failed", got.poll(10, TimeUnit.SECONDS))
    }
}
