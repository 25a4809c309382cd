/*
 * Handles the server reply to a registration request and drives the second sign-up step. onStart
 * and onFailed toggle the sign-up page's progress bar and show errors. onSuccess asks for the SMS
 * code and posts a confirm request whose own callbacks close the sign-up window and call auth().
 * Because onSuccess opens a blocking dialog, these callbacks have to arrive on the JavaFX
 * application thread.
 */
package com.example.exporttest

import com.fasterxml.jackson.databind.ObjectMapper

import javafx.scene.control.Alert
import javafx.scene.control.TextInputDialog

/**
 * Reads the sign-up controller and stages from its owner, so it must be used only after showSignup
 * has run.
 */
class SignupListener(private val owner: HelloApplication) : Api.OnServerCommunication
{
    override fun onStart()
    {
        owner.signUpController.progress.isVisible = true;

    }

    // Blocks in showAndWait until the user enters or cancels the code. Cancelling leaves the
    // account unconfirmed and sends nothing.
    override fun onSuccess(json: String)
    {
        log("onSuccess: $json")
        owner.signUpController.progress.isVisible = false;
        val dialog = TextInputDialog("")
        dialog.title = "تایید شماره"
        dialog.headerText = "کد فعالسازی به شماره موبایل شما پیامک شده است"
        dialog.contentText = "کد دریافتی را وارد کنید "
        // Get the response value.
        val result = dialog.showAndWait()
        result.ifPresent{ smsCode: String ->
            val jsonRequestConfirm = RequestConfirm(owner.signUpController.edtMobile.text, smsCode)
            val jsonDataConfirm = ObjectMapper().writeValueAsString(jsonRequestConfirm)
            // Unlike the requests in HelloApplication, this post is issued directly from the
            // callback rather than through an executor, and it goes to a different host from the
            // registration request.
            Api.post("https://api.example/api/v1/user/confirm/", jsonDataConfirm, "", object : Api.OnServerCommunication
            {
                override fun onStart()
                {
                    owner.signUpController.progress.isVisible = true;
                }

                override fun onSuccess(json: String)
                {
                    log("onSuccess: $json")
                    owner.signUpController.progress.isVisible = false;
                    // Hides the sign-up window and then lets auth() decide which page to show
                    // based on the stored token.
                    owner.signupStage.hide()
                    owner.auth()
                }

                // Leaves the sign-up window open so the user can retry with corrected details.
                override fun onFailed(code: Int, error: String)
                {
                    log("onFailed: $code-$error")
                    owner.signUpController.progress.isVisible = false;

                    val alert: Alert = Alert(Alert.AlertType.ERROR);
                    alert.setTitle("خطا");
                    alert.setHeaderText("اطلاعات را بررسی و مجددا تلاش کنید.");
                    alert.setContentText("خطا: $code-$error");
                    alert.showAndWait();
                }

            })

        }


    }

    // Reports a failed registration with the server's code and message; the form stays filled for
    // another attempt.
    override fun onFailed(code: Int, error: String)
    {
        log("onFailed: $code-$error")
        owner.signUpController.progress.isVisible = false;
        val alert: Alert = Alert(Alert.AlertType.ERROR);
        alert.setTitle("خطا");
        alert.setHeaderText("اطلاعات را بررسی و مجددا تلاش کنید.");
        alert.setContentText("خطا: $code-$error");
        alert.showAndWait();
    }

}
