/*
 * Backs a JavaFX sign-up form whose controls FXMLLoader injects into the lateinit fields;
 * initialize only starts the progress bar's indeterminate animation.
 */
package com.example.exporttest

import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.ProgressBar
import javafx.scene.control.TextField

class SignUpController {
    @FXML
    lateinit var btnSignUp: Button
    @FXML
    lateinit var progress: ProgressBar

    @FXML
    lateinit var lblLogin: Label
    @FXML
    lateinit var edtMobile: TextField
    @FXML
    lateinit var edtPass: PasswordField
    @FXML
    lateinit var edtName: TextField
    @FXML
    lateinit var edtFamily: TextField
    /**
     * FXMLLoader runs this after injecting the fields, which is why progress can be read here.
     */
    @FXML
    private fun initialize() {
        // Negative value puts the bar into indeterminate mode
        progress.progress = -1.0

    }
}
