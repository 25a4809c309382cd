/*
 * Handles the reply to the daily whoami check. On success it parses the body as a login response,
 * stores the refreshed token, mobile, password and key through saveAuthData, and hides the login
 * stage. On failure it hides the main stage and calls showLogin, which clears all preferences and
 * effectively signs the user out.
 */
package com.example.exporttest

import com.fasterxml.jackson.databind.ObjectMapper

class WhoAmIListener(private val mapper: ObjectMapper, private val owner: HelloApplication) :
    Api.OnServerCommunication
{
override fun onStart()
{
    log("onStart ")
}

override fun onSuccess(json: String)
{
    log("onSuccess: $json")
    // Jackson throws if the body does not map to ResponseLogin, and then nothing is saved.
    val responseLogin = mapper.readValue(json, ResponseLogin::class.java)
    owner.saveAuthData(responseLogin)
    // Catching UninitializedPropertyAccessException lets this run even if the login stage has not
    // been created.
    try
    {
        owner.loginStage.hide()
    }
    catch (e: UninitializedPropertyAccessException)
    {
        // The login stage has not been created yet
    }
    log("onSuccess ")
}

override fun onFailed(code: Int, error: String)
{
    log("onFailed: $code-$error")
    log("onFailed ")
    try
    {
        owner.mainStage.hide()
    }
    catch (e: UninitializedPropertyAccessException)
    {
        // The main stage has not been created yet
    }
    // Because showLogin clears all preferences, a failed check also erases the stored token,
    // password and last_check.
    owner.showLogin()
}
}
