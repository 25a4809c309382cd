/*
 * Handles the reply to a forgotten-password request for one mobile number. Success opens the
 * confirm-code dialog for that same number, and failure shows an error alert with the server's
 * code and message.
 */
package com.example.exporttest

import javafx.scene.control.Alert

class ForgetResponseListener(private val app: HelloApplication, private val mobile: String) : Api.OnServerCommunication {

    override fun onStart() {
    }

    override fun onSuccess(json: String) {
        log("onSuccess: $json")
        app.showDialogConfirmCode(mobile)
    }

    override fun onFailed(code: Int, error: String) {
        log("onFailed: $code-$error")
        val alert = Alert(Alert.AlertType.ERROR)
        alert.title = "خطا"
        alert.headerText = "شماره موبایل وارد شده وجود ندارد."
        alert.contentText = "خطا: $code-$error"
        alert.showAndWait()
    }
}
