/*
 * Receives the outcome of a PgpHelper load and wraps all UI work in Platform.runLater, so it runs
 * on the JavaFX application thread whatever thread invokes these callbacks. Success hands the
 * stream to the image viewer. An error hides the main screen's progress indicator and shows an
 * error alert.
 */
package com.example.exporttest

import java.io.InputStream

import javafx.application.Platform
import javafx.scene.control.Alert

class OpenFileLoadListener(private val app: HelloApplication) : PgpHelper.onLoad {
    override fun onDone(fileInputStream: InputStream) {
        Platform.runLater {
            app.showImageViewer(fileInputStream)
        }
    }

    override fun onError() {
        log("onError")
        Platform.runLater {
            val controller = app.mainController
            controller.progress.isVisible = false
            val alert = Alert(Alert.AlertType.ERROR)
            alert.title = "خطا در بازگشایی فایل"
            alert.headerText = null
            alert.contentText = "لطفا فایل را مجدد بررسی کرده و در صورت عدم موفقیت با پشتیبانی در تماس باشید."
            alert.showAndWait()
        }
    }
}
