/*
 * Binds fcm, mobile, app, os and id to JSON keys of the same names via Jackson.
 */
package com.example.exporttest

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * All five fields are mutable vars, so they can change after construction.
 */
data class RequestWhoAmI(
    @JsonProperty(value = "fcm")
    var  fcm:String,

    @JsonProperty(value = "mobile")
    var  mobile:String,

    @JsonProperty(value = "app")
    var  app:String,

    @JsonProperty(value = "os")
    var  os:String,

    @JsonProperty(value = "id")
    var  id:String
)
