/*
 * Maps seven string fields to JSON keys of the same names through Jackson annotations.
 */
package com.example.exporttest

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * No property has a default value, so Kotlin callers must pass all seven arguments.
 */
data class RequestSignUp(
    @JsonProperty(value = "mobile")
    var mobile:String,

    @JsonProperty(value = "password")
    var password:String,

    @JsonProperty(value = "name")
    var name:String,

    @JsonProperty(value = "family")
    var family:String,

    @JsonProperty(value = "app")
    var app:String,

    @JsonProperty(value = "os")
    var os:String,

    @JsonProperty(value = "id")
    var id:String

)
