/*
 * Carries mobile, password and id as Jackson-mapped JSON properties with the same names.
 */
package com.example.exporttest

import com.fasterxml.jackson.annotation.JsonProperty

data class RequestLogin(
    @JsonProperty(value = "mobile")
    var mobile: String,

    @JsonProperty(value = "password")
    var password: String,

    @JsonProperty(value = "id")
    var id: String
)
