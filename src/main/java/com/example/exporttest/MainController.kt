/*
 * Holds the main page controls that FXMLLoader injects into the @FXML fields.
 * HelloApplication.showMain attaches all handlers, and openFile makes the progress bar visible
 * while a file is opened.
 */
package com.example.exporttest

import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar

class MainController {
    @FXML
    lateinit var btnOpenFile: Button

    @FXML
    lateinit var btnContactUs: Button

    @FXML
    lateinit var btnAbout: Button

    @FXML
    lateinit var btnExit: Button

    @FXML
    lateinit var btnChangePass: Button

    @FXML
    lateinit var btnHelp: Button

    @FXML
    lateinit var tvEmail: Label

    @FXML
    lateinit var tvSite: Label

    @FXML
    lateinit var progress: ProgressBar

    @FXML
    private fun initialize() {
        // Minus one makes the bar indeterminate; only its visibility is changed elsewhere.
        progress.progress = -1.0
    }
}
