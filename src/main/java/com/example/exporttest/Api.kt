/*
 * Sends a JSON body by HTTP POST with an access-token header and reports progress through a
 * callback interface on the JavaFX application thread. The call blocks the calling thread until
 * the response arrives; onStart is queued first, then onSuccess for status 200 or onFailed for any
 * other status.
 */
package com.example.exporttest

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import javafx.application.Platform
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class Api {
    companion object {
        @Throws(IOException::class)
        fun post(url : String, paramJson : String, token: String, delegate: OnServerCommunication) {
            val JSON = "application/json; charset=utf-8".toMediaType()
            val clientBuilder = OkHttpClient.Builder()
            // Content-Type and parameter with json and send it directly to request body
            val body: RequestBody = RequestBody.create(JSON, paramJson)

            val request: Request = Request.Builder()
                .url(server?.let { it.trimEnd('/') + url.substring(url.indexOf("/api/")) } ?: url)
                .post(body)
                .header("access-token", token)
                .build()

            Platform.runLater { delegate.onStart() }

            clientBuilder.build()
                .newCall(request).execute().use { response ->

                if(response.code==200) {
                    // The body is read here, inside use, because the response is closed once the
                    // block ends.
                    val result = response.body!!.string()
                    Platform.runLater { delegate.onSuccess(result) }
                } else {

                    // get errorresponse
                    val output = ObjectMapper()
                        .readValue(response.body!!.charStream().readText(), ResponsePublicError::class.java)
                    // A non-200 reply without a msg field is reported with the text Failed.
                    if (output?.msg != null) {
                        Platform.runLater { delegate.onFailed(response.code, output.msg) }
                    } else {
                        Platform.runLater { delegate.onFailed(response.code,"Failed") }
                    }
                }
            }
        }
    }

    /**
     * Callbacks invoked by post, each on the JavaFX application thread.
     */
    interface OnServerCommunication {
        fun onStart()
        fun onSuccess(json:String)
        fun onFailed(code: Int, error: String)
    }
}
