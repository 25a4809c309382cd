/*
 * Drives the account screens through the UI against Shop: sign-up and its client-side checks, log
 * in, refused log-ins and the forgotten-password flow. Each test queues Shop answers before the
 * click that sends a request, because any POST without an answer gets a 500. It then reads the
 * recorded request body and the dialog that follows, found by its title. Shop.request removes the
 * request it returns, so a later call for the same name checks the next request to that path.
 */
package com.example.exporttest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AccountTest : AppTest() {

    @Test
    fun `sign up registers, sends the texted code and comes back to login`() {
        launch()
        clickOn(app.loginController.lblSignUp)
        until { app.signupStage.isShowing && !app.loginStage.isShowing }
        val form = app.signUpController
        fill(form.edtName, "Ali")
        fill(form.edtFamily, "Rezaei")
        fill(form.edtMobile, MOBILE)
        fill(form.edtPass, "pass1")
        Shop.answer("register", 200, Shop.ok)
        Shop.answer("confirm", 200, Shop.ok)
        clickOn(form.btnSignUp)

        val register = Shop.request("register").json
        assertEquals(listOf(MOBILE, "pass1", "Ali", "Rezaei", "127.0.0.1"),
            listOf("mobile", "password", "name", "family", "id").map { register[it] })
        val code = dialog("تایید شماره")
        // The code dialog's input is found by its .text-field style class; lookup returns the
        // first match.
        fill(code.lookup(".text-field"), "12345")
        accept(code)
        assertEquals(mapOf("mobile" to MOBILE, "code" to "12345"), Shop.request("confirm").json)
        until { app.loginStage.isShowing && !app.signupStage.isShowing }
    }

    @Test
    fun `sign up refuses a short mobile or password before any request`() {
        launch()
        clickOn(app.loginController.lblSignUp)
        until { app.signupStage.isShowing }
        val form = app.signUpController
        // The first pair has a ten-digit mobile; the second has the eleven-digit MOBILE with a
        // three-letter password. Both must be stopped before sending.
        for ((mobile, pass) in listOf("0912000000" to "pass", MOBILE to "abc")) {
            fill(form.edtMobile, mobile)
            fill(form.edtPass, pass)
            clickOn(form.btnSignUp)
            assertEquals("شماره موبایل 11 رقمی و رمز عبور معتبر وارد کنید.", dialog("خطا").headerText)
            accept(dialog("خطا"))
        }
        // launch cleared Shop.requests, so an empty list means neither attempt reached the server.
        assertTrue(Shop.requests.isEmpty())
    }

    @Test
    fun `log in sends mobile, password and system id, saves the token and key and opens the main window`() {
        launch()
        logIn()
        assertEquals(mapOf("mobile" to MOBILE, "password" to "pass1", "id" to "127.0.0.1"), Shop.request("login").json)
        assertEquals("tok", prefs.get("token", ""))
        assertEquals(MOBILE, prefs.get("mobile", ""))
        assertEquals(KEY, savedKey())
    }

    @Test
    fun `a refused log in shows the message for its code`() {
        launch()
        fill(app.loginController.edtMobile, MOBILE)
        fill(app.loginController.edtPass, "pass1")
        val wrong = "نام کاربری و رمز عبور خود را مجدد بررسی کنید"
        // 403 and 500 share the wrong-credentials message, so a 500 reads to the user like a bad
        // password.
        val messages = mapOf(
            420 to "شما حداکثر تعداد دستگاه های مجاز را استفاده کرده اید. لطفا با مدیریت سیستم در ارتباط باشید.",
            403 to wrong,
            415 to "شما هیچ خرید موفقی در سایت ندارید. لطفا شماره همراهی که توسط آن در سایت خرید کردید را وارد نمایید.",
            404 to "حساب شما توسط مدیریت مسدود شده است.",
            500 to wrong)
        for ((code, message) in messages) {
            // answer replaces the previous entry for login, so each pass of the loop is answered
            // with its own code.
            Shop.answer("login", code, Shop.error("refused"))
            clickOn(app.loginController.btnLogin)
            val alert = dialog("خطا در ورود به حساب کاربری")
            assertEquals(message, alert.headerText, "code $code")
            accept(alert)
        }

        // online only turns GET answers into 503. This message therefore depends on a GET the
        // program makes, not on the login answer left from the loop.
        Shop.online = false
        clickOn(app.loginController.btnLogin)
        assertEquals("اتصال اینترنت وجود ندارد.", dialog("خطا در ورود به حساب کاربری").headerText)
        accept(dialog("خطا در ورود به حساب کاربری"))
        Shop.online = true

        // A 401 opens the code dialog instead of an error, and after the code is confirmed no
        // token is stored.
        Shop.answer("login", 401, Shop.error("not active"))
        Shop.answer("confirm", 200, Shop.ok)
        clickOn(app.loginController.btnLogin)
        val code = dialog("تایید شماره")
        fill(code.lookup(".text-field"), "12345")
        accept(code)
        assertEquals(mapOf("mobile" to MOBILE, "code" to "12345"), Shop.request("confirm").json)
        accept(dialog("ورود به حساب"))
        assertTrue(prefs.get("token", "").isEmpty())
    }

    @Test
    fun `forgotten password sends the code and new password, then comes back to login`() {
        launch()
        Shop.answer("forget", 200, Shop.ok)
        Shop.answer("change_pass", 200, Shop.ok)
        clickOn(app.loginController.lblForget)
        val ask = dialog("فراموشی رمز عبور")
        fill(ask.lookup(".text-field"), MOBILE)
        accept(ask)
        assertEquals(MOBILE, Shop.request("forget").json["mobile"])

        val change = dialog("تغییر رمز عبور")
        // The change dialog's two text fields come in lookup order: code first, new password
        // second.
        val (code, password) = change.lookupAll(".text-field").toList()
        fill(code, "54321")
        fill(password, "newpass")
        accept(change)
        assertEquals(mapOf("mobile" to MOBILE, "code" to "54321", "password" to "newpass", "id" to "127.0.0.1"),
            Shop.request("change_pass").json)
        accept(dialog("انجام شد"))
        until { app.loginStage.isShowing }
    }
}
