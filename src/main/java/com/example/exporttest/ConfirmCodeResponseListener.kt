/*
 * Handles the server's reply to a confirmation-code request. On success it logs the reply, shows
 * an information alert and then calls app.auth(). On failure it shows an error alert carrying the
 * status code and message.
 */
package com.example.exporttest

import javafx.scene.control.Alert

class ConfirmCodeResponseListener(private val app: HelloApplication) : Api.OnServerCommunication {

    override fun onStart() {
    }

    override fun onSuccess(json: String) {
        log("onSuccess: $json")
        val alert = Alert(Alert.AlertType.INFORMATION)
        alert.title = "انجام شد"
        alert.headerText = "رمز عبور شما با موفقیت تغییر یافت"
        alert.contentText = null
        // showAndWait blocks until the alert is closed, so auth runs only after the user dismisses
        // it.
        alert.showAndWait()
        app.auth()
    }

    override fun onFailed(code: Int, error: String) {
        log("onFailed: $code-$error")
        val alert = Alert(Alert.AlertType.ERROR)
        alert.title = "خطا"
        alert.headerText = null
        alert.contentText = "خطا: $code-$error"
        alert.showAndWait()
    }
}
