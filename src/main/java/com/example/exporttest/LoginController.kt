/*
 * Holds the login page controls that FXMLLoader injects by matching @FXML field names.
 * HelloApplication.showLogin fetches this controller and attaches every button and label handler.
 */
package com.example.exporttest

import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.ProgressBar
import javafx.scene.control.TextField

class LoginController
{
@FXML
lateinit var btnLogin: Button
@FXML
lateinit var edtMobile: TextField
@FXML
lateinit var edtPass: PasswordField
@FXML
lateinit var progress: ProgressBar
@FXML
lateinit var lblForget: Label
@FXML
lateinit var lblSignUp: Label
@FXML
private fun initialize()
{
    // Minus one is JavaFX's indeterminate value, so the bar animates continuously for as long as
    // it is visible.
    progress.setProgress(-1.0)
}
}
