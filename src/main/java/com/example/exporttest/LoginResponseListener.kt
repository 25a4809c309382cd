/*
 * Reacts to each stage of a login request and toggles the login screen's progress indicator around
 * it. A successful reply is parsed into ResponseLogin with the injected mapper, stored through
 * app.saveAuthData and followed by app.auth(). Failures are routed by status code. 201 and 401
 * prompt for a code and post it, with the mobile field, to a confirm endpoint through a nested
 * listener. 420, 403, 415 and 404 each show their own error alert, and any other code falls back
 * to the 403 message.
 */
package com.example.exporttest

import com.fasterxml.jackson.databind.ObjectMapper

import java.util.Optional

import javafx.scene.control.Alert
import javafx.scene.control.TextInputDialog

class LoginResponseListener(private val app: HelloApplication, private val mapper: ObjectMapper) : Api.OnServerCommunication {

    override fun onStart() {
        // onStart shows the indicator, and onSuccess and onFailed both hide it again before doing
        // anything else.
        app.loginController.progress.isVisible = true
    }

    override fun onSuccess(json: String) {
        log("onSuccess: $json")
        app.loginController.progress.isVisible = false
        // If the body does not fit ResponseLogin, readValue throws before anything is saved or
        // auth is called. Saving comes first so the stored data is in place when auth runs.
        val responseLogin = mapper.readValue(json, ResponseLogin::class.java)
        app.saveAuthData(responseLogin)
        app.auth()
    }

    override fun onFailed(code: Int, error: String) {
        log("onFailed: $code-$error")
        app.loginController.progress.isVisible = false
        when (code) {
            // Account not yet activated: ask for the SMS code and send it for confirmation
            201, 401 -> {
                val dialog = TextInputDialog("")
                dialog.title = "تایید شماره"
                dialog.headerText = "کد فعالسازی به شماره موبایل شما پیامک شده است"
                dialog.contentText = "کد دریافتی را وارد کنید "
                val result: Optional<String> = dialog.showAndWait()
                // Cancelling the dialog leaves the Optional empty, so no confirm request is sent.
                // Pressing OK with an empty field still yields a present empty string, and that
                // string is sent.
                result.ifPresent { smsCode: String ->
                    val jsonRequestConfirm = RequestConfirm(app.loginController.edtMobile.text, smsCode)
                    val mapperConfirm = ObjectMapper()
                    val jsonDataConfirm = mapperConfirm.writeValueAsString(jsonRequestConfirm)
                    Api.post("https://store.example/api/v1/user/confirm/", jsonDataConfirm, "", object : Api.OnServerCommunication {
                        override fun onStart() {
                        }

                        // A successful confirmation only tells the user to log in again. Neither
                        // saveAuthData nor auth is called here, so a new login request is needed.
                        override fun onSuccess(json: String) {
                            log("onSuccess: $json")
                            val alert = Alert(Alert.AlertType.INFORMATION)
                            alert.title = "ورود به حساب"
                            alert.headerText = "حساب کاربری شما فعال شد. لطفا با شماره همراه و رمز عبور انتخاب شده وارد شوید."
                            alert.contentText = ""
                            alert.showAndWait()
                        }

                        override fun onFailed(code: Int, error: String) {
                            log("onFailed: $code-$error")
                            val alert = Alert(Alert.AlertType.ERROR)
                            alert.title = "خطا"
                            alert.headerText = "اطلاعات را بررسی و مجددا تلاش کنید."
                            alert.contentText = "خطا: $code-$error"
                            alert.showAndWait()
                        }
                    })
                }
            }

            420 -> {
                val alert = Alert(Alert.AlertType.ERROR)
                alert.title = "خطا در ورود به حساب کاربری"
                alert.headerText = "شما حداکثر تعداد دستگاه های مجاز را استفاده کرده اید. لطفا با مدیریت سیستم در ارتباط باشید."
                alert.showAndWait()
            }

            403 -> {
                val alert = Alert(Alert.AlertType.ERROR)
                alert.title = "خطا در ورود به حساب کاربری"
                alert.headerText = "نام کاربری و رمز عبور خود را مجدد بررسی کنید"
                alert.showAndWait()
            }

            415 -> {
                val alert = Alert(Alert.AlertType.ERROR)
                alert.title = "خطا در ورود به حساب کاربری"
                alert.headerText = "شما هیچ خرید موفقی در سایت ندارید. لطفا شماره همراهی که توسط آن در سایت خرید کردید را وارد نمایید."
                alert.showAndWait()
            }

            404 -> {
                val alert = Alert(Alert.AlertType.ERROR)
                alert.title = "خطا در ورود به حساب کاربری"
                alert.headerText = "حساب شما توسط مدیریت مسدود شده است."
                alert.contentText = "خطا: $code-$error"
                alert.showAndWait()
            }

            else -> {
                val alert = Alert(Alert.AlertType.ERROR)
                alert.title = "خطا در ورود به حساب کاربری"
                alert.headerText = "نام کاربری و رمز عبور خود را مجدد بررسی کنید"
                alert.showAndWait()
            }
        }
    }
}
