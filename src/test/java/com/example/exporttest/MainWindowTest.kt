/*
 * UI tests of the main window, most started with a seeded token so the app opens past login. They
 * cover change password, the session check against whoami and its 24-hour window, log out, showing
 * a decrypted picture, and the help, about and contact dialogs.
 */
package com.example.exporttest

import javafx.scene.control.ButtonType
import javafx.scene.control.ScrollPane
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MainWindowTest : AppTest() {

    @Test
    fun `change password clears the token and asks a code for the saved mobile`() {
        // last_check is set to now, so no whoami is sent and the first request seen is forget.
        launch(token = true)
        Shop.answer("forget", 200, Shop.ok)
        clickOn(app.mainController.btnChangePass)
        // The first dialog only confirms; accepting it clears the token before forget is sent.
        accept(dialog("تغییر رمز عبور"))
        assertEquals("", prefs.get("token", ""))
        assertEquals(MOBILE, Shop.request("forget").json["mobile"])
        val change = dialog("تغییر رمز عبور")
        // Cancelling the second dialog ends the flow without a change_pass answer.
        clickOn(change.lookupButton(ButtonType.CANCEL))
    }

    @Test
    fun `the session is checked with the token, and a refused one brings back login`() {
        // Queued before launch because the check runs at start-up.
        Shop.answer("whoami", 401, Shop.error("expired"))
        // With last_check unset, the session is checked at start.
        launch(token = true, lastCheck = null)
        assertEquals("tok", Shop.request("whoami").getHeader("access-token"))
        until { app.loginStage.isShowing && !app.mainStage.isShowing }
    }

    @Test
    fun `a session checked within 24 hours is not checked again`() {
        // 23 hours ago is inside the 24-hour window, so no request of any kind is sent.
        launch(token = true, lastCheck = System.currentTimeMillis() - 23 * 3600_000L)
        assertTrue(fx { app.mainStage.isShowing })
        assertTrue(Shop.requests.isEmpty())
    }

    @Test
    fun `log out clears the token and opens the login window`() {
        launch(token = true)
        clickOn(app.mainController.btnExit)
        accept(dialog("خروج از حساب کاربری"))
        until { app.loginStage.isShowing && !app.mainStage.isShowing }
        assertEquals("", prefs.get("token", ""))
    }

    @Test
    fun `an encrypted picture opens in the image viewer with the key and pass that login saved`() {
        launch()
        logIn()
        // Uses the key and pass that logIn stored from Shop.login. OpenFileLoadListener is
        // expected to show the image in a window titled مشاهده فایل.
        PgpHelper().decryptFile(javaClass.getResourceAsStream("pic.bil")!!, savedKey().byteInputStream(),
            prefs.get("pass", "").toCharArray(), OpenFileLoadListener(app))
        val image = ((stage("مشاهده فایل").scene.root as BorderPane).center as ScrollPane).content as ImageView
        assertEquals(64.0, image.image.width)
    }

    @Test
    fun `help, about and contact open their dialogs`() {
        launch(token = true)
        val controller = app.mainController
        for ((button, title) in listOf(controller.btnHelp to "راهنما", controller.btnAbout to "درباره ما",
                controller.btnContactUs to "تماس با ما")) {
            clickOn(button)
            accept(dialog(title))
        }
    }
}
