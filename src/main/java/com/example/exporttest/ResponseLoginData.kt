/*
 * Holds a login response as Jackson-mapped mutable properties: user identity, session and token
 * data, plus version, changelog and APK link fields.
 */
package com.example.exporttest

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Only key and pass default to empty strings, so a Kotlin caller may omit them; all other
 * parameters are required.
 */
data class ResponseLoginData(
    @JsonProperty("id")
     var id:Int,

    @JsonProperty("name")
     var name:String,

    @JsonProperty("family")
    var family:String,

    @JsonProperty("type")
     var type:String,

    @JsonProperty("mobile")
     var mobile:String,

    @JsonProperty("session")
     var session:String,

    @JsonProperty("expire")
     var expire:String,

    @JsonProperty("token")
     var token:String,

    @JsonProperty("version")
     var version:String,

    @JsonProperty("changelog")
     var changelog:String,

    @JsonProperty("apk_link")
     var apk_link:String,

    @JsonProperty("key")
     var key:String = "",

    @JsonProperty("pass")
     var pass:String = ""

)
